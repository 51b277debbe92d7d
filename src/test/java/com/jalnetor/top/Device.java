package com.jalnetor.top;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import backend.StreamBackend;

/**
 * The host's and the device's part, shared by the tests and the start: launches PlayerActivity from an
 * Intent against the stand-in backend, plays what a device's media stack does, and finds views by text.
 */
public final class Device {

    private Device() {}

    /** A device's video playback: the position runs with the clock while playing. */
    @Implements(VideoView.class)
    public static class MediaStack extends ShadowVideoView {
        private int base;
        private long since;
        public Map<String, String> headers;

        @Implementation
        protected void setVideoURI(Uri uri, Map<String, String> headers) {
            super.setVideoURI(uri);
            this.headers = headers;
        }

        @Implementation
        @Override
        protected void start() {
            if (!isPlaying()) since = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        @Override
        protected void pause() {
            base = getCurrentPosition();
            super.pause();
        }

        @Implementation
        @Override
        protected void seekTo(int ms) {
            base = ms;
            since = SystemClock.uptimeMillis();
            super.seekTo(ms);
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            base = 0;
            super.stopPlayback();
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            long at = base + (isPlaying() ? SystemClock.uptimeMillis() - since : 0);
            return (int) (getDuration() > 0 ? Math.min(at, getDuration()) : at);
        }

        public boolean ended() {
            return isPlaying() && getDuration() > 0 && getCurrentPosition() >= getDuration();
        }

        public String source() {
            return getVideoURIString() != null ? getVideoURIString() : getVideoPath();
        }
    }

    /** A device reports each audio track's format, which Android's own TrackInfo keeps to itself. */
    @Implements(MediaPlayer.TrackInfo.class)
    public static class TrackFormats {
        @RealObject MediaPlayer.TrackInfo real;

        @Implementation
        protected MediaFormat getFormat() {
            return ReflectionHelpers.getField(real, "mFormat");
        }
    }

    /** The decoder a device hands to the prepared listener. */
    public static class Player extends MediaPlayer {
        public final List<TrackInfo> tracks = new ArrayList<>();
        public int selected = -1;
        public PlaybackParams params = new PlaybackParams().setSpeed(1f);
        public int width = 1920, height = 1080;

        public Player audio(String lang, String mime, int channels) {
            MediaFormat f = MediaFormat.createAudioFormat(mime, 48000, channels);
            f.setString(MediaFormat.KEY_LANGUAGE, lang);
            tracks.add(ReflectionHelpers.callConstructor(TrackInfo.class,
                    ReflectionHelpers.ClassParameter.from(int.class, TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
                    ReflectionHelpers.ClassParameter.from(MediaFormat.class, f)));
            return this;
        }

        @Override public TrackInfo[] getTrackInfo() { return tracks.toArray(new TrackInfo[0]); }
        @Override public void selectTrack(int index) { selected = index; }
        @Override public PlaybackParams getPlaybackParams() { return params; }
        @Override public void setPlaybackParams(PlaybackParams p) { params = p; }
        @Override public int getVideoWidth() { return width; }
        @Override public int getVideoHeight() { return height; }
    }

    /** Starts the player as the host app does: extras given as name, value pairs. */
    public static ActivityController<PlayerActivity> launch(Object... extras) throws Exception {
        StreamBackend.start();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.jalnetor.top", PlayerActivity.class.getName());
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object v = extras[i + 1];
            if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else intent.putExtra(key, (String) v);
        }
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    public static PlayerActivity.ScalableVideoView video(PlayerActivity activity) {
        return findAll(root(activity), PlayerActivity.ScalableVideoView.class).get(0);
    }

    public static MediaStack media(PlayerActivity activity) {
        return (MediaStack) shadowOf((VideoView) video(activity));
    }

    /** Waits for the stream the player hands the video view, then prepares it on the given decoder. */
    public static Player prepare(PlayerActivity activity, Player player, int durationMs) {
        MediaStack media = media(activity);
        waitFor(() -> media.getOnPreparedListener() != null && media.source() != null);
        media.setDuration(durationMs);
        media.getOnPreparedListener().onPrepared(player);
        idle(0);
        return player;
    }

    public static Player prepare(PlayerActivity activity) {
        return prepare(activity, new Player(), 600_000);
    }

    /** Runs the main looper, letting the clock advance by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background threads (the backend calls) finish until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background threads (the backend calls) run for about ms of real time, running what they post. */
    public static void letThreadsRun(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    public static View root(PlayerActivity activity) {
        return activity.getWindow().getDecorView();
    }

    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** The shown text view whose text is, or else contains, the given words, or null. */
    public static TextView find(View root, String words) {
        TextView found = null;
        for (TextView t : findAll(root, TextView.class)) {
            if (t.isShown() && t.getText().toString().equals(words)) return t;
            if (found == null && t.isShown() && t.getText().toString().contains(words)) found = t;
        }
        return found;
    }

    /** The subtitle shown at the given position, once the track has loaded. */
    public static String subtitleAt(PlayerActivity activity, int ms, String expected) {
        waitFor(() -> {
            media(activity).seekTo(ms);
            idle(400);
            return find(root(activity), expected) != null;
        });
        return text(root(activity), expected);
    }

    public static String text(View root, String words) {
        TextView t = find(root, words);
        if (t == null) throw new AssertionError("no view shows: " + words);
        return t.getText().toString();
    }

    /** Clicks the shown view, or the row around it, that shows the given words. */
    public static void click(View root, String words) {
        View v = find(root, words);
        if (v == null) throw new AssertionError("nothing to click shows: " + words);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }

    /** A touch gesture on the screen: a path of points, fractions of the screen's width and height. */
    public static void touch(PlayerActivity activity, float... xy) {
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i] * w, xy[i + 1] * h, 0));
            idle(20);
        }
    }

    /** Every shown text under the given root (the screen or a dialog), a line each. */
    public static List<String> screen(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : findAll(root, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) out.add(t.getText().toString().replace('\n', ' '));
        }
        return out;
    }
}
