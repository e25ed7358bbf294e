package io.seltatro.seltatro_client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alveza.devkit.audio_kit.AudioDevicesListener;

import io.seltatro.seltatro_client.push_notification_receiver.PushNotificationReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt native side: the C++ app that loads these Java classes, creates
 * NativeCallService, PushNotificationReceiver and AudioDevicesListener with its own handles, and
 * implements their native methods. Under Robolectric the shadows below (and those in
 * call_kit/NativeCallHost) give every native method a body that records the call here, where a
 * run reads it. A run plays the rest of the host's part through the public methods here.
 */
public final class NativeHost {
    /** One call of a native method, with its arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new CopyOnWriteArrayList<>();
    private static final Map<Long, String> userNames = new ConcurrentHashMap<>();
    private static final Map<Long, Bitmap> userImages = new ConcurrentHashMap<>();
    private static PushNotificationReceiver pushNotificationReceiver;

    private NativeHost() {
    }

    public static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    /** Forgets every recorded call, user and object the host created. */
    public static void reset() {
        calls.clear();
        userNames.clear();
        userImages.clear();
        pushNotificationReceiver = null;
        io.seltatro.seltatro_client.call_kit.NativeCallHost.reset();
    }

    /** Tells the host about a user of the chat, as the C++ app knows its users. */
    public static void addUser(long userHandle, String displayName, Bitmap picture) {
        userNames.put(userHandle, displayName);
        if (picture != null) {
            userImages.put(userHandle, picture);
        }
    }

    public static String userDisplayName(long userHandle) {
        return userNames.get(userHandle);
    }

    /** A new copy each time, as the native side builds a new Bitmap for every call. */
    public static Bitmap userImage(long userHandle) {
        Bitmap image = userImages.get(userHandle);
        return image == null ? null : image.copy(image.getConfig(), false);
    }

    /** The C++ app creates one receiver and hands it out through getInstance(). */
    public static PushNotificationReceiver createPushNotificationReceiver(Context context, long handle) {
        pushNotificationReceiver = new PushNotificationReceiver(context, handle);
        return pushNotificationReceiver;
    }

    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected void emitNewIntentReceived(Intent intent) {
            record("emitNewIntentReceived", intent);
        }
    }

    @Implements(AudioDevicesListener.class)
    public static class ShadowAudioDevicesListener {
        @Implementation
        protected void availableAudioDevicesChanged(long nativeContext) {
            record("availableAudioDevicesChanged", nativeContext);
        }
    }

    @Implements(PushNotificationReceiver.class)
    public static class ShadowPushNotificationReceiver {
        @Implementation
        protected static PushNotificationReceiver getInstance() {
            return pushNotificationReceiver;
        }

        @Implementation
        protected void notifyPushNotificationActivated(long handle, Bundle arguments) {
            record("notifyPushNotificationActivated", handle, arguments);
        }

        @Implementation
        protected void notifyDeviceTokenUpdated(long handle, String token) {
            record("notifyDeviceTokenUpdated", handle, token);
        }
    }
}
