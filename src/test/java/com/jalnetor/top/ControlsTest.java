/*
 * Checks the player's on-screen controls under Robolectric: buttons, the seek bar, single and
 * double taps, drags, the lock, speed and aspect cycling, and picture-in-picture. Positions come
 * from a shadow that advances only with the main looper clock, so each check is paired with an
 * exact idle. Gestures are fed as motion events at fractions of the screen size. Whether the
 * overlay is visible is read from whether its Lock button is shown.
 */
package com.jalnetor.top;

import static com.jalnetor.top.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The on-screen controls, taps, swipes, lock, speed, aspect and picture-in-picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaStack.class, TrackFormats.class})
public class ControlsTest {

    // Launches tmdb 1001 and prepares a default decoder: 1920x1080, no audio tracks, a 600 s
    // stream.
    private PlayerActivity playing() throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        prepare(a);
        return a;
    }

    // The Lock button sits in the control overlay, so its being shown stands for the whole overlay
    // being visible.
    private static boolean controlsShown(PlayerActivity a) {
        return find(root(a), "🔒 Lock") != null;
    }

    @Test
    public void buttonsPlayPauseSkipAndSeekBar() throws Exception {
        PlayerActivity a = playing();
        // Each skip moves the position by 10 s, and since the clock does not advance between
        // clicks, the checks read exactly 10 and 0.
        click(root(a), "10 ↻");
        assertEquals(10, media(a).getCurrentPosition() / 1000);
        click(root(a), "↺ 10");
        assertEquals(0, media(a).getCurrentPosition() / 1000);
        click(root(a), "⏸");
        assertNotNull(find(root(a), "▶"));
        // While paused the position holds across 2 s of clock; after resuming, 1 s of idle gives 1
        // s.
        idle(2000);
        assertEquals(0, media(a).getCurrentPosition() / 1000);
        click(root(a), "▶");
        idle(1000);
        assertEquals(1, media(a).getCurrentPosition() / 1000);

        // The progress bar's range is in milliseconds, so 125,000 shows as 02:05 while dragging;
        // the seek to 125 s is checked once tracking stops.
        SeekBar bar = findAll(root(a), SeekBar.class).get(0);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(125_000);
        l.onProgressChanged(bar, 125_000, true);
        assertNotNull(find(root(a), "02:05"));
        l.onStopTrackingTouch(bar);
        assertEquals(125, media(a).getCurrentPosition() / 1000);
    }

    @Test
    public void tapsToggleControlsAndDoubleTapsSeekOrPause() throws Exception {
        PlayerActivity a = playing();
        // With no touches, the controls are hidden again 4.6 s after prepare.
        idle(4600);
        assertFalse(controlsShown(a));
        // A tap at the horizontal middle toggles the overlay, and each check waits 400 ms after
        // the tap.
        touch(a, .5f, .3f, .5f, .3f);
        idle(400);
        assertTrue(controlsShown(a));
        touch(a, .5f, .3f, .5f, .3f);
        idle(400);
        assertFalse(controlsShown(a));

        // Two taps 80 ms apart seek forward 10 s on the right (60 to 70) and back 10 s on the left
        // (70 to 60, with a HUD naming the target); in the middle they pause.
        media(a).seekTo(60_000);
        touch(a, .8f, .3f, .8f, .3f);
        idle(80);
        touch(a, .8f, .3f, .8f, .3f);
        assertEquals(70, media(a).getCurrentPosition() / 1000);
        idle(400);
        touch(a, .2f, .3f, .2f, .3f);
        idle(80);
        touch(a, .2f, .3f, .2f, .3f);
        assertEquals(60, media(a).getCurrentPosition() / 1000);
        assertNotNull(find(root(a), "-10s (01:00)"));
        idle(400);
        touch(a, .5f, .3f, .5f, .3f);
        idle(80);
        touch(a, .5f, .3f, .5f, .3f);
        assertFalse(video(a).isPlaying());
    }

    @Test
    public void swipesSetBrightnessVolumeAndSeek() throws Exception {
        PlayerActivity a = playing();
        // An upward drag on the left from 42% to 15% of the height raises window brightness above
        // 0.8; the points go out as DOWN, MOVE, MOVE, UP, 20 ms apart.
        touch(a, .2f, .42f, .2f, .35f, .2f, .15f, .2f, .15f);
        assertTrue(a.getWindow().getAttributes().screenBrightness > 0.8f);
        assertTrue(text(root(a), "Brightness").endsWith("%"));

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 2, the same drag on the right reaches 8, which the HUD shows as a
        // percentage of the stream's maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        touch(a, .8f, .42f, .8f, .35f, .8f, .15f, .8f, .15f);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(find(root(a), "Volume: 53%"));

        // A horizontal drag from 20% to 60% of the width seeks the 600 s video to 60 s and labels
        // the target.
        touch(a, .2f, .3f, .3f, .3f, .6f, .3f, .6f, .3f);
        assertEquals(60, media(a).getCurrentPosition() / 1000);
        assertNotNull(find(root(a), "▶ Seeking to 01:00"));
    }

    @Test
    public void lockHidesControlsAndIgnoresGestures() throws Exception {
        PlayerActivity a = playing();
        click(root(a), "🔒 Lock");
        assertFalse(controlsShown(a));
        // While locked, neither the brightness drag nor the tap has any effect: brightness stays
        // at the negative window default and the overlay stays hidden.
        touch(a, .2f, .42f, .2f, .35f, .2f, .15f, .2f, .15f);
        touch(a, .5f, .3f, .5f, .3f);
        idle(400);
        assertFalse(controlsShown(a));
        assertTrue(a.getWindow().getAttributes().screenBrightness < 0);
        click(root(a), "Tap to Unlock");
        assertTrue(controlsShown(a));
    }

    @Test
    public void speedCyclesOncePlaying() throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        // Before any decoder is prepared, the speed button only toasts.
        click(root(a), "Speed (1.0x)");
        assertEquals("Speed control requires Android 6.0+", ShadowToast.getTextOfLatestToast());
        Player p = prepare(a);
        // Each click steps 1.0 to 1.25, 1.5, 2.0 and wraps back to 1.0, and the decoder's params
        // must match the label exactly.
        for (String s : new String[]{"1.25", "1.5", "2.0", "1.0"}) {
            click(root(a), "Speed (");
            assertEquals("Speed (" + s + "x)", text(root(a), "Speed ("));
            assertEquals(Float.parseFloat(s), p.params.getSpeed(), 0f);
        }
    }

    @Test
    public void aspectCyclesAndVideoMeasuresByMode() throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        Player p = new Player();
        // A 2:1 video measured in an exact 1000x1000 box: Fit keeps the ratio inside it
        // (1000x500), Fill covers it (2000x1000), 16:9 gives 1000 by 1000·9/16 = 562.5, truncated
        // to 562, and Stretch fills both sides.
        p.width = 2000;
        p.height = 1000;
        prepare(a, p, 600_000);
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        String[][] modes = {{"Fit", "1000x500"}, {"Fill", "2000x1000"}, {"16:9", "1000x562"}, {"Stretch", "1000x1000"}, {"Fit", "1000x500"}};
        for (int i = 0; i < modes.length; i++) {
            // The button shows the current mode, so clicking the previous mode's label advances to
            // the next one, and Fit follows Stretch.
            if (i > 0) click(root(a), modes[i - 1][0]);
            assertNotNull(find(root(a), modes[i][0]));
            video(a).measure(spec, spec);
            assertEquals(modes[i][1], video(a).getMeasuredWidth() + "x" + video(a).getMeasuredHeight());
        }
    }

    @Test
    public void pictureInPictureFromMiniAndOnLeaving() throws Exception {
        ActivityController<PlayerActivity> c = launch("tmdb", 1001, "title", "Midnight Harbor");
        PlayerActivity a = c.get();
        prepare(a);
        // Leaving the activity during playback puts it into picture-in-picture.
        c.userLeaving();
        assertTrue(a.isInPictureInPictureMode());

        PlayerActivity b = playing();
        // Seeks to 1.5 s until the cue appears, so the subtitle track has loaded before its size
        // is checked.
        subtitleAt(b, 1500, "The harbor lights");
        click(root(b), "🗖 Mini");
        assertTrue(b.isInPictureInPictureMode());
        assertFalse(controlsShown(b));
        // The mode-change callback is called by hand: in picture-in-picture subtitles shrink to
        // 10, and after it they return to 16 along with the controls.
        b.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(10f, find(root(b), "The harbor lights").getTextSize(), 0.01f);
        b.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(controlsShown(b));
        assertEquals(16f, find(root(b), "The harbor lights").getTextSize(), 0.01f);
    }
}
