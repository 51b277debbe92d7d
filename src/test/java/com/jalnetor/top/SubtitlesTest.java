/*
 * Robolectric tests that start PlayerActivity with launch extras, prepare its media and then drive
 * it through the static helpers from Device. They check the subtitle text shown at given playback
 * positions, the subtitle dialog's check mark and toasts, and the episodes panel of a series. Each
 * test prepares the activity before it reads subtitles, and the episodes test prepares again after
 * it switches episodes.
 */
package com.jalnetor.top;

import static com.jalnetor.top.Device.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Subtitle tracks and their VTT cues, and the episodes panel of a series. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaStack.class, TrackFormats.class})
public class SubtitlesTest {

    // Touches the screen only when the lock button is not found, so a call made while the controls
    // are already up adds no touch; the 400 idle runs either way before the next click.
    private static void showControls(PlayerActivity a) {
        if (find(root(a), "🔒 Lock") == null) touch(a, .5f, .3f, .5f, .3f);
        idle(400);
    }

    @Test
    public void englishCuesShowAndDialogPicksLanguageOrOff() throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        prepare(a);
        assertEquals("The harbor lights are out.", subtitleAt(a, 1500, "harbor lights"));
        showControls(a);
        click(root(a), "💬 Subtitles");
        // The check mark is the second child of the English row's parent, so English starts as the
        // chosen track.
        assertEquals("✓", ((TextView) ((ViewGroup) find(dialog(), "📝 English (EN)").getParent()).getChildAt(1)).getText());
        click(dialog(), "📝 Español (ES)");
        assertEquals("Subtitles: Español", ShadowToast.getTextOfLatestToast());
        assertEquals("Las luces del puerto se apagaron.", subtitleAt(a, 1500, "Las luces"));
        assertEquals("Tom & Ana esperan.", subtitleAt(a, 6000, "esperan"));

        showControls(a);
        click(root(a), "💬 Subtitles");
        click(dialog(), "Off (Disable Subtitles)");
        assertEquals("Subtitles Disabled", ShadowToast.getTextOfLatestToast());
        // Seeking back to 1500, where the Spanish cue was just shown, proves that turning
        // subtitles off hides it.
        media(a).seekTo(1500);
        idle(400);
        assertNull(find(root(a), "Las luces"));
    }

    @Test
    public void vttCuesParseTimesTagsEntitiesAndCueNumbers() throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        prepare(a, new Player(), 7_200_000);
        assertEquals("Tom & Ana wait \"here\".\nSecond line.", subtitleAt(a, 6000, "Tom & Ana"));
        // 3_600_500 is one hour and half a second, so this cue's time must be read with an hours
        // field.
        assertEquals("An hour in.", subtitleAt(a, 3_600_500, "An hour in."));
        // At 4500 neither the first cue nor the "Tom & Ana" cue may show, so 4500 falls between
        // their time ranges.
        media(a).seekTo(4500);
        idle(400);
        assertNull(find(root(a), "harbor lights"));
        assertNull(find(root(a), "Tom & Ana"));
    }

    @Test
    public void episodesPanelListsSeasonAndPlaysChosenEpisode() throws Exception {
        PlayerActivity a = launch("tmdb", 2002, "type", "tv", "season", 1, "episode", 1, "title", "Signal Lost").get();
        prepare(a);
        click(root(a), "📑 Episodes");
        waitFor(() -> find(root(a), "Carrier Wave") != null);
        // The third child of an episode row holds the playing mark.
        assertEquals("▶ Playing", ((TextView) ((ViewGroup) find(root(a), "E01").getParent()).getChildAt(2)).getText());
        assertNotNull(find(root(a), "44 min"));
        click(root(a), "Dead Air");
        assertEquals("Loading Episode 2...", ShadowToast.getTextOfLatestToast());
        assertEquals("▶ Playing", ((TextView) ((ViewGroup) find(root(a), "E02").getParent()).getChildAt(2)).getText());
        assertNotNull(find(root(a), "Season 1 · Episode 2"));
        // Waits for the new episode's source before preparing, so the subtitles read next belong
        // to episode 2.
        waitFor(() -> media(a).source().endsWith("s1e2-1080.m3u8"));
        prepare(a);
        assertEquals("The line went dead.", subtitleAt(a, 1500, "The line went dead."));

        // Season 2 is launched without an episode number, and its panel must show the empty
        // message.
        PlayerActivity none = launch("tmdb", 2002, "type", "tv", "season", 2, "title", "Signal Lost").get();
        click(root(none), "📑 Episodes");
        waitFor(() -> find(root(none), "No episodes found") != null);
    }
}
