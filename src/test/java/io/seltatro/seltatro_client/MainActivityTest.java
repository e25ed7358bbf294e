package io.seltatro.seltatro_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeHost.reset();
    }

    @Test
    public void startCreatesDefaultAndNudgeChannels() {
        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel defaultChannel = manager.getNotificationChannel("default");
        assertNotNull(defaultChannel);
        assertEquals("Messages", defaultChannel.getName().toString());
        NotificationChannel nudge = manager.getNotificationChannel("nudge");
        assertEquals("Nudges", nudge.getName().toString());
        assertEquals("android.resource://io.seltatro.seltatro_client/raw/nudge", nudge.getSound().toString());
        assertTrue(nudge.shouldVibrate());
    }
}
