package com.jalnetor.top;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part under Robolectric. Starts the stand-in backend, starts PlayerActivity with
 * an Intent built from -Dtitle, -Dtype, -Dtmdb, -Dseason, -Depisode, -Dlocal_file, -Ddevice_id, -Dtoken,
 * -Dposter_url, plays the device's media part for -Dseconds (each stream -Dduration seconds long), taps the
 * views that show each text of -Dtaps (separated by '|'), and prints what the screen shows.
 * Not run by the plain test command (its name ends not in Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.MediaStack.class, Device.TrackFormats.class})
public class PlayerLauncher {

    /** The stream the device last opened. */
    private static String prepared;

    @Test
    public void start() throws Exception {
        List<Object> extras = new ArrayList<>();
        for (String key : new String[]{"title", "type", "local_file", "device_id", "token", "poster_url"}) {
            if (System.getProperty(key) != null) {
                extras.add(key);
                extras.add(System.getProperty(key));
            }
        }
        for (String key : new String[]{"tmdb", "season", "episode"}) {
            if (System.getProperty(key) != null) {
                extras.add(key);
                extras.add(Integer.parseInt(System.getProperty(key)));
            }
        }
        ActivityController<PlayerActivity> controller = Device.launch(extras.toArray());
        PlayerActivity activity = controller.get();
        int duration = Integer.getInteger("duration", 1800) * 1000;
        Device.MediaStack media = Device.media(activity);

        settle(activity, media, duration);
        print("started", activity);
        String taps = System.getProperty("taps", "");
        for (String words : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            View dialog = Device.dialog();
            Device.click(dialog != null ? dialog : Device.root(activity), words);
            settle(activity, media, duration);
            print("tapped \"" + words + "\"", activity);
        }

        int toasts = ShadowToast.shownToastCount();
        String shown = "";
        for (int ms = 0; ms < Integer.getInteger("seconds", 8) * 1000; ms += 250) {
            Device.idle(250);
            if (media.ended()) {
                Device.video(activity).pause();
                media.getOnCompletionListener().onCompletion(null);
            }
            settle(activity, media, duration);
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            String now = onVideo(activity);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("on the video at " + media.getCurrentPosition() / 1000 + " s: " + (now.isEmpty() ? "(nothing)" : now));
            }
        }
        print("after " + Integer.getInteger("seconds", 8) + " s", activity);
        controller.pause().stop().destroy();
        Thread.sleep(1500);
    }

    /** The subtitle and the gesture HUD: the texts that lie on the video itself. */
    private static String onVideo(PlayerActivity activity) {
        View video = Device.video(activity);
        StringBuilder out = new StringBuilder();
        for (TextView t : Device.findAll(Device.root(activity), TextView.class)) {
            if (t.isShown() && t.getParent() == video.getParent()) out.append(out.length() > 0 ? " | " : "").append(t.getText());
        }
        return out.toString().replace('\n', ' ');
    }

    /** Lets the backend answer; when the video view is handed a new stream, the device prepares it. */
    private static void settle(PlayerActivity activity, Device.MediaStack media, int duration) throws Exception {
        Device.letThreadsRun(250);
        if (media.getOnPreparedListener() != null && media.source() != null && !media.source().equals(prepared)) {
            prepared = media.source();
            System.out.println("device opens " + prepared + (media.headers != null ? " " + media.headers : ""));
            Device.prepare(activity, new Device.Player(), duration);
        }
    }

    private static void print(String when, PlayerActivity activity) {
        System.out.println("--- screen, " + when + " ---");
        for (String line : Device.screen(Device.root(activity))) System.out.println("  " + line);
        View dialog = Device.dialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            for (String line : Device.screen(dialog)) System.out.println("    " + line);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
    }
}
