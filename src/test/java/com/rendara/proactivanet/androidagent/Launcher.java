/*
 * Runs the app once under Robolectric and reports its first screen. MainActivity is built from a
 * launcher intent or from the link in the link system property, runHost runs, and then the visible
 * texts of the window and of any showing dialog are printed, followed by an attempt to save a PNG.
 * The test asserts nothing, so it passes whatever the screen shows.
 */
package com.rendara.proactivanet.androidagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the agent as a phone would, with Robolectric as the host: the app from its manifest,
 * MainActivity from the launcher or from the enrollment link given as -Dlink, and the EMM server
 * stand-in on 127.0.0.1 (-Demm.port). Prints what the screen shows and writes target/screen.png.
 * Not part of the test run: `mvn -q test -Dtest=Launcher`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AgentTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("EMM server stand-in: " + server.url() + " (invitation INV-1)");
        String link = System.getProperty("link");
        // A missing or empty link starts the app as the launcher would; otherwise the link becomes
        // the data of a VIEW intent, as when a link is opened.
        Intent intent = (link == null || link.isEmpty())
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runHost();

        System.out.println("--- " + activity.getTitle() + " ---");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed; a dismissed latest dialog is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView());
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, and drawing needs native graphics;
        // catching Throwable keeps the text output when no image can be made.
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screen image here: " + e);
        }
    }

    private void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and Buttons are marked so they can be told from labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.Button ? "[button] " : "";
            System.out.println(kind + ((TextView) view).getText());
        }
        // Children are visited depth-first in child order, so the printout follows the layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
