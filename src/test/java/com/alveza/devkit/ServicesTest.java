/*
 * Checks the foreground services and the audio device listener under Robolectric. Each service
 * test builds a service controller, sends start and stop commands through the services' static
 * helpers, then replays the queued start intents with deliver so onStartCommand runs as it would
 * on a device, and reads foreground notification, foreground type and self-stop state from the
 * shadow. setUp clears the native calls NativeHost reports and any queued start intents, so each
 * test sees only its own commands. The audio test counts the native calls NativeHost reports by
 * name.
 */
package com.alveza.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.alveza.devkit.audio_kit.AudioDevicesListener;
import com.alveza.devkit.audio_kit.AudioKitService;
import com.alveza.devkit.qtaux.core.ForegroundService;

import io.seltatro.seltatro_client.NativeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final int MICROPHONE = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    private static final int MEDIA_PLAYBACK = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeHost.reset();
        // Empties the queue of start intents so deliver only replays commands sent in this test.
        shadowOf(context).clearStartedServices();
    }

    /** Android delivers each startService intent the app sent to the running service. */
    private static <T extends Service> void deliver(ServiceController<T> controller) {
        // Replays start intents in the order they were queued, each as onStartCommand with flags 0
        // and start id 1, until the queue is empty.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * ForegroundService counts starts per type and stops itself only when every count is back to
     * zero: microphone is started twice and media playback once, so the first pair of stops leaves
     * the microphone count at one and only the third stop ends the service.
     */
    @Test
    public void foregroundServiceCountsStartsPerType() {
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();
        ForegroundService service = controller.get();

        ForegroundService.startService(context, MICROPHONE, "Call", "In a call");
        deliver(controller);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("In a call", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MICROPHONE, service.getForegroundServiceType());
        assertTrue(notification.contentIntent.isActivity());

        ForegroundService.startService(context, MICROPHONE, "Again", "Ignored");
        ForegroundService.startService(context, MEDIA_PLAYBACK, "Music", "Playing");
        deliver(controller);
        // The foreground type is the bitmask of all active types.
        assertEquals(MICROPHONE | MEDIA_PLAYBACK, service.getForegroundServiceType());
        assertEquals("Music", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        ForegroundService.stopService(context, MICROPHONE);
        ForegroundService.stopService(context, MEDIA_PLAYBACK);
        deliver(controller);
        assertFalse(shadowOf(service).isStoppedBySelf());

        ForegroundService.stopService(context, MICROPHONE);
        deliver(controller);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A camera start, an intent without a command extra, and a stop for a type that never started
     * all leave the service with no foreground notification and still running.
     */
    @Test
    public void foregroundServiceIgnoresUnsupportedTypesAndCommandlessIntents() {
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();

        ForegroundService.startService(context, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, "Camera", "On");
        deliver(controller);
        // Built by hand, so it carries the service-type extra but no command extra.
        controller.withIntent(new Intent(context, ForegroundService.class)
                .putExtra("service-type", MICROPHONE)).startCommand(0, 1);
        ForegroundService.stopService(context, MICROPHONE);
        deliver(controller);

        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void foregroundServiceEndsOnDestroyAndTaskRemoval() {
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();
        ForegroundService.startService(context, MICROPHONE, "Call", "In a call");
        // The destroy command is queued behind a live microphone start and still stops the
        // service.
        ForegroundService.destroyService(context);
        deliver(controller);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A new controller, since the first service has stopped itself.
        ServiceController<ForegroundService> second = Robolectric.buildService(ForegroundService.class).create();
        ForegroundService.startService(context, MICROPHONE, "Call", "In a call");
        deliver(second);
        second.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
    }

    /**
     * AudioKitService tracks holders by client id: id 0 never puts it in the foreground, ids 1 and
     * 2 do, and it stops itself only after both have been released; notification id 7777 and the
     * microphone type are the values the service is expected to use.
     */
    @Test
    public void audioKitServiceStaysForegroundWhileAnyClientHoldsIt() {
        ServiceController<AudioKitService> controller = Robolectric.buildService(AudioKitService.class).create();
        AudioKitService service = controller.get();

        AudioKitService.startService(context, 0);
        deliver(controller);
        assertNull(shadowOf(service).getLastForegroundNotification());

        AudioKitService.startService(context, 1);
        AudioKitService.startService(context, 2);
        deliver(controller);
        assertEquals(7777, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(MICROPHONE, service.getForegroundServiceType());

        AudioKitService.stopService(context, 1);
        // A client-id extra without a command extra releases nothing, so client 2 still holds the
        // service.
        controller.withIntent(new Intent(context, AudioKitService.class).putExtra("client-id", 2L)).startCommand(0, 1);
        deliver(controller);
        assertFalse(shadowOf(service).isStoppedBySelf());

        AudioKitService.stopService(context, 2);
        deliver(controller);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void audioDeviceChangesReachNativeUntilUnregistered() {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        AudioDevicesListener listener = new AudioDevicesListener(context, 4242L);
        // Runs whatever registering the listener queued, then drops what it recorded, so only the
        // add and remove below are counted.
        ShadowLooper.idleMainLooper();
        NativeHost.reset();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();

        shadowOf(audioManager).addOutputDevice(headset, true);
        ShadowLooper.idleMainLooper();
        shadowOf(audioManager).removeOutputDevice(headset, true);
        ShadowLooper.idleMainLooper();
        // One call for the add and one for the remove, each with the listener's handle as first
        // argument.
        assertEquals(2, NativeHost.calls("availableAudioDevicesChanged").size());
        assertEquals(4242L, NativeHost.calls("availableAudioDevicesChanged").get(0).args.get(0));

        listener.unregister();
        shadowOf(audioManager).addOutputDevice(headset, true);
        ShadowLooper.idleMainLooper();
        // Still two, so unregister stops further reports.
        assertEquals(2, NativeHost.calls("availableAudioDevicesChanged").size());
    }
}
