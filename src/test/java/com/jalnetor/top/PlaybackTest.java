/*
 * Checks how the player finds and starts a title against the backend, including which stream and
 * server it picks. It also covers falling back on errors or at the end of an episode, the admin
 * request when nothing plays, and the progress saves it posts. Tests launch with Intent extras and
 * prepare the stream the video view receives. They then read the source, labels and toasts, or the
 * requests the backend recorded. Backend calls run on other threads, so waits poll until the
 * expected state arrives.
 */
package com.jalnetor.top;

import static com.jalnetor.top.Device.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.StreamBackend;

/** Finding and starting a title, the backend's answers and what the player posts back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaStack.class, TrackFormats.class})
public class PlaybackTest {

    // Common prefix of this title's expected stream addresses.
    private static final String MOVIE = "https://cdn.streamapp.example/harbor/";

    @Test
    public void playsTitleOnFirstNon4kStreamAndFollowsTime() throws Exception {
        // Without the VIP flag the first server's 1080p stream is chosen, and the view receives a
        // Referer header naming the player host.
        PlayerActivity a = launch("tmdb", 1001, "type", "movie", "title", "Midnight Harbor").get();
        prepare(a);
        assertEquals(MOVIE + "falcon-1080.m3u8", media(a).source());
        assertEquals("https://player.streamapp.example/", media(a).headers.get("Referer"));
        assertNotNull(find(root(a), "⚡ Falcon"));
        assertNotNull(find(root(a), "⚙️ 1080p · English"));
        // 3.4 s into the 600,000 ms stream, the elapsed label reads 00:03 and the total reads
        // 10:00.
        idle(3400);
        assertNotNull(find(root(a), "00:03"));
        assertNotNull(find(root(a), "10:00"));
    }

    @Test
    public void titleWithoutIdIsFoundBySearch() throws Exception {
        // With no tmdb id, the title with its S01E01 suffix is enough to reach season 1 episode 1.
        PlayerActivity a = launch("type", "tv", "title", "Signal Lost - S01E01").get();
        prepare(a);
        assertEquals("https://cdn.streamapp.example/signal/s1e1-1080.m3u8", media(a).source());
    }

    @Test
    public void streamsFallBackToPlayerHostAndSkipAll4kGroup() throws Exception {
        // The expected stream is an mp4 on the CDN, served by the Lantern server.
        PlayerActivity a = launch("tmdb", 4004, "title", "Paper Lanterns").get();
        prepare(a);
        assertEquals("https://cdn.streamapp.example/lanterns/1080.mp4", media(a).source());
        assertNotNull(find(root(a), "⚡ Lantern"));
    }

    @Test
    public void nothingPlayableOffersRequestToAdmin() throws Exception {
        // With no playable stream a message is shown, and the admin request dialog's first
        // EditText takes the notes.
        PlayerActivity a = launch("tmdb", 3003, "title", "The Quiet Archive", "device_id", "dev-admin").get();
        waitFor(() -> find(root(a), "may not be available") != null);
        click(root(a), "Report / Request to Admin");
        findAll(dialog(), EditText.class).get(0).setText("Please add it");
        click(dialog(), "Submit Request to Admin");
        waitFor(() -> "🎉 Request submitted! Admin will notify you when it's added.".equals(ShadowToast.getTextOfLatestToast()));
        // The last watchlist request carries the title, the tmdb id as a string although it was
        // launched as an int, the notes and the device id.
        List<JSONObject> sent = StreamBackend.start().received("/api/v1/tmdb/watchlist");
        JSONObject body = sent.get(sent.size() - 1).getJSONObject("body");
        assertEquals("The Quiet Archive", body.getString("title"));
        assertEquals("3003", body.getString("tmdb_id"));
        assertEquals("Please add it", body.getString("notes"));
        assertEquals("dev-admin", body.getString("device_id"));
    }

    @Test
    public void failedAdminRequestShowsErrorAndGivesSubmitBack() throws Exception {
        // A base_url on port 1 makes the submit fail; the button then returns, enabled and with
        // its rocket label, and an Error toast is shown.
        PlayerActivity a = launch("tmdb", 3003, "title", "The Quiet Archive", "base_url", "https://localhost:1").get();
        waitFor(() -> find(root(a), "may not be available") != null);
        click(root(a), "Report / Request to Admin");
        click(dialog(), "Submit Request to Admin");
        waitFor(() -> find(dialog(), "🚀 Submit Request to Admin") != null);
        assertTrue(find(dialog(), "🚀 Submit Request to Admin").isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void playsLocalFileWithoutStreams() throws Exception {
        // The local path is played directly; the server button keeps a generic label, and a second
        // of real time for background calls still brings no unavailable message.
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor", "local_file", "/sdcard/Download/harbor.mp4").get();
        prepare(a);
        letThreadsRun(1000);
        assertEquals("/sdcard/Download/harbor.mp4", media(a).source());
        assertNotNull(find(root(a), "⚡ Server"));
        assertNull(find(root(a), "may not be available"));
    }

    @Test
    public void endOfEpisodeLoadsTheNext() throws Exception {
        PlayerActivity a = launch("tmdb", 2002, "type", "tv", "title", "Signal Lost").get();
        prepare(a);
        // Completion is fired by hand with a null player; the next episode is toasted at once, and
        // its stream arrives after the backend answers.
        media(a).getOnCompletionListener().onCompletion(null);
        assertEquals("Next Episode: 2", ShadowToast.getTextOfLatestToast());
        waitFor(() -> media(a).source().endsWith("s1e2-1080.m3u8"));
        assertNotNull(find(root(a), "Season 1 · Episode 2"));
    }

    @Test
    public void failedStreamTriesNextServer() throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        prepare(a);
        // Each error moves to the next server in order: Falcon, then Nimbus, then Orbit. A third
        // error, with no server left, shows the unavailable message.
        media(a).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Falcon stream failed, cycling next...", ShadowToast.getTextOfLatestToast());
        assertEquals(MOVIE + "nimbus-1080.mp4", media(a).source());
        assertNotNull(find(root(a), "⚡ Nimbus"));
        media(a).getOnErrorListener().onError(null, 1, 0);
        assertEquals("https://player.streamapp.example/app/proxy/harbor-orbit-720.m3u8", media(a).source());
        media(a).getOnErrorListener().onError(null, 1, 0);
        assertNotNull(find(root(a), "may not be available"));
    }

    @Test
    public void progressIsPostedWhilePlayingAndOnPause() throws Exception {
        ActivityController<PlayerActivity> c = launch("tmdb", 1001, "title", "Midnight Harbor",
                "device_id", "dev-progress", "token", "tok-9", "poster_url", "https://img.example/p.jpg");
        prepare(c.get());
        StreamBackend backend = StreamBackend.start();
        // Saves come on a timer in real time, so the loop runs for up to 13 s, advancing the
        // looper 350 ms per 300 ms sleep, until this device's first save arrives.
        long end = System.currentTimeMillis() + 13_000;
        while (saves(backend, "dev-progress").isEmpty() && System.currentTimeMillis() < end) {
            idle(350);
            Thread.sleep(300);
        }
        List<JSONObject> saves = saves(backend, "dev-progress");
        // Exactly one timed save is expected, sent with the token as a bearer header over a secure
        // connection; 600 s is the 600,000 ms duration in seconds.
        assertEquals(1, saves.size());
        assertEquals("Bearer tok-9", saves.get(0).getString("auth"));
        assertTrue(saves.get(0).getBoolean("secure"));
        JSONObject body = saves.get(0).getJSONObject("body");
        assertEquals(1001, body.getInt("watchable_id"));
        assertEquals("movie", body.getString("watchable_type"));
        assertEquals(600, body.getInt("duration_seconds"));
        assertTrue(body.getInt("progress_seconds") > 0);
        assertEquals("https://img.example/p.jpg", body.getString("poster_url"));
        // Pausing posts a second save.
        c.pause();
        waitFor(() -> saves(backend, "dev-progress").size() == 2);

        // A plain-http base_url still yields a save recorded as secure.
        ActivityController<PlayerActivity> plain = launch("tmdb", 1001, "title", "Midnight Harbor",
                "device_id", "dev-plain", "token", "tok-9", "base_url", "http://api.streamapp.example");
        prepare(plain.get());
        idle(2000);
        plain.pause();
        waitFor(() -> saves(backend, "dev-plain").size() == 1);
        assertTrue(saves(backend, "dev-plain").get(0).getBoolean("secure"));
    }

    // Keeps only the saves sent with the given device id, since both launches in the test post to
    // the same endpoint.
    private static List<JSONObject> saves(StreamBackend backend, String device) {
        try {
            List<JSONObject> out = backend.received("/api/v2/progress/save");
            out.removeIf(r -> !device.equals(r.optString("device")));
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void vipFromExtraOrPreferenceStartsOn4k() throws Exception {
        // Either the is_vip extra or an is_vip flag in the JalneTorDownloads preferences makes the
        // player start on the 2160p stream.
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor", "is_vip", true).get();
        prepare(a);
        assertEquals(MOVIE + "falcon-2160.m3u8", media(a).source());

        RuntimeEnvironment.getApplication().getSharedPreferences("JalneTorDownloads", 0).edit().putBoolean("is_vip", true).commit();
        PlayerActivity b = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        prepare(b);
        assertEquals(MOVIE + "falcon-2160.m3u8", media(b).source());
        assertNotNull(find(root(b), "⚙️ 2160p · English"));
    }
}
