package com.rendara.proactivanet.androidagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.rendara.proactivanet.androidagent.settings.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import emmserver.EmmServer;

/**
 * The host's part for the agent's tests, and no more: the EMM server stand-in, WorkManager set up
 * as its startup provider would, and the services the app asks to start run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestCase {

    protected Application app;
    protected EmmServer server;

    @Before
    public void startHost() throws Exception {
        // Config keeps the first application it saw; each test has a new one.
        ReflectionHelpers.setStaticField(Config.class, "instance", null);
        // FileProvider keeps the storage roots of the first test's process; each test has new ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (System.getenv("AGENT_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // Every phone has one
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2c9a71d04be388");
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new EmmServer(Integer.getInteger("emm.port", 0), "INV-1");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** An enrolled, active agent on the stand-in server, set directly behind the expiry check. */
    protected Config enrolled() {
        Config config = Config.getInstance();
        config.setUrl(server.url());
        config.setPK(server.publicKey());
        config.setFrecuency(24);
        config.setSendMethod("WiFi_3G");
        config.setAgentExpiration("29991231");
        config.setAgentStatus(AppProactivanetInfo.APP_ENROLLMENTFINISHED);
        return config;
    }

    /** The phone's sticky battery broadcast. */
    protected void sendBattery() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200));
    }

    /** Sends the broadcast and lets the main looper deliver it. */
    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected int rows(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Idles the main looper and runs every service the app asked to start, until none is left. */
    protected void runHost() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            runService(next);
        }
    }

    @SuppressWarnings("unchecked")
    protected void runService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        service.onDestroy();
    }
}
