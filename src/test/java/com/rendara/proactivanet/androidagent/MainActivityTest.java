package com.rendara.proactivanet.androidagent;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AgentTestCase {

    @Test
    public void notEnrolledStartShowsStateAndVersion() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.enrollment_not_finished),
                ((TextView) activity.findViewById(R.id.error_msg)).getText().toString());
        assertEquals("Versión: 3.3.0.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }
}
