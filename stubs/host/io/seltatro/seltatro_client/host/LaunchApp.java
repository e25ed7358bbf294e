package io.seltatro.seltatro_client.host;

import android.app.NotificationManager;

import io.seltatro.seltatro_client.MainActivity;
import io.seltatro.seltatro_client.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host: Robolectric launches MainActivity as Android would launch the app,
 * with the native-host stand-in in place of the Qt C++ side, then brings it to the front and
 * closes it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launchMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        System.out.println("MainActivity started: " + activity.getComponentName().flattenToShortString()
                + ", resumed=" + !activity.isFinishing());
        notifications.getNotificationChannels().forEach(channel ->
                System.out.println("  notification channel: " + channel.getId() + " (" + channel.getName() + ")"));
        System.out.println("  native calls: " + NativeHost.calls());
        controller.pause().stop().destroy();
        System.out.println("MainActivity closed");
    }
}
