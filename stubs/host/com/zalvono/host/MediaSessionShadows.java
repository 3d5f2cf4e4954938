/*
 * The host's part (README): the device's media session service, which Robolectric does not run.
 * A session's controllers in the app (its activity's MediaController) see the state and the
 * metadata the session sets, and their transport controls (play, pause, next, ...) reach the
 * session's callback on its handler, as the service would pass them; the media keys go to the
 * app's media button receiver (MediaButtons), and a volume key changes the music stream's volume.
 * A test class that plays through a session gives itself these shadows in its @Config, as HostRun does.
 */
package com.zalvono.host;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public final class MediaSessionShadows {

    /** The sessions by their tokens. */
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new IdentityHashMap<>();

    private MediaSessionShadows() {
    }

    /** A session: what it sets goes to its controllers. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;
        private final List<MediaController> controllers = new ArrayList<>();

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            reflector(SessionReflector.class, session).setPlaybackState(state);
            for (MediaController controller : controllers) {
                ((ShadowMediaController) Shadow.extract(controller)).executeOnPlaybackStateChanged(state);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            for (MediaController controller : controllers) {
                ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void release() {
            reflector(SessionReflector.class, session).release();
            SESSIONS.remove(session.getSessionToken());
        }
    }

    /**
     * The session service's volume keys: one that no window takes (no session of the app is in
     * front) changes the music stream's volume, which the system keeps in its settings, so their
     * observers hear of it.
     */
    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @Implementation
        protected void dispatchVolumeKeyEventAsSystemService(KeyEvent event, int streamType) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            Context app = RuntimeEnvironment.getApplication();
            app.getSystemService(AudioManager.class).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        }
    }

    /** A controller of a session in this process. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            MediaSession session = SESSIONS.get(token);
            if (session != null) {
                ((Session) Shadow.extract(session)).controllers.add(controller);
            }
        }
    }

    /**
     * The media button receiver that the app registered last (AudioManager), which gets the media
     * keys that no window takes, as the service sends them: an ACTION_MEDIA_BUTTON broadcast.
     */
    @Implements(AudioManager.class)
    public static class MediaButtons extends ShadowAudioManager {
        static ComponentName receiver;

        @Implementation
        protected void registerMediaButtonEventReceiver(ComponentName eventReceiver) {
            receiver = eventReceiver;
        }

        @Implementation
        protected void unregisterMediaButtonEventReceiver(ComponentName eventReceiver) {
            if (eventReceiver.equals(receiver)) {
                receiver = null;
            }
        }

        /** Sends the key to the registered receiver, if there is one. */
        static void send(Context context, KeyEvent event) {
            if (receiver == null) {
                return;
            }
            try { // to that receiver alone (the host's broadcasts go to every matching filter)
                ((BroadcastReceiver) Class.forName(receiver.getClassName()).getConstructor().newInstance())
                        .onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                                .putExtra(Intent.EXTRA_KEY_EVENT, event));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A controller's transport controls: each is dispatched to its session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void fastForward() {
            dispatch("dispatchFastForward");
        }

        @Implementation
        protected void rewind() {
            dispatch("dispatchRewind");
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch("dispatchSeekTo", ClassParameter.from(long.class, position));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId),
                    ClassParameter.from(Bundle.class, extras));
        }

        private void dispatch(String method, ClassParameter<?>... args) {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession session = SESSIONS.get(controller.getSessionToken());
            if (session == null) {
                return;
            }
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(
                    controller.getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(session, method, all);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void release();
    }
}
