/*
 * Drives PlayerActivity through the server, quality and audio dialogs by clicking the texts they
 * show. It then checks the stream handed to the video view, the labels on the controls and the
 * toasts. Each test launches tmdb 1001 and prepares a decoder whose audio tracks it defines, then
 * opens a dialog from a control button and picks a row. The VIP gate is checked by choosing a 4K
 * row and following each button of the dialog that opens.
 */
package com.jalnetor.top;

import static com.jalnetor.top.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The server, quality and audio dialogs, and the VIP gate on 4K streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaStack.class, TrackFormats.class})
public class ChoicesTest {

    // Common prefix of the stream addresses expected for this title; each assertion appends the
    // file name.
    private static final String MOVIE = "https://cdn.streamapp.example/harbor/";

    // Launches tmdb 1001 and prepares the given decoder as a 600,000 ms (10 minute) stream, so
    // audio labels and selection come from that decoder's tracks.
    private PlayerActivity playing(Player player) throws Exception {
        PlayerActivity a = launch("tmdb", 1001, "title", "Midnight Harbor").get();
        prepare(a, player, 600_000);
        return a;
    }

    @Test
    public void serverDialogSwitchesProviderAndKeepsPosition() throws Exception {
        PlayerActivity a = playing(new Player());
        // After 20 s of playing the controls have hidden themselves, so a tap in the upper middle
        // brings them back; the 400 ms idle lets the tap take effect before the server button is
        // clicked.
        idle(20_000);
        touch(a, .5f, .3f, .5f, .3f);
        idle(400);
        click(root(a), "⚡ Falcon");
        assertNotNull(find(dialog(), "Falcon  👑 VIP 4K"));
        assertNotNull(find(dialog(), "3 Audio & Quality options (Hindi, Eng...)"));
        assertNotNull(find(dialog(), "2 Qualities (1080p, 720p, 480p)"));
        assertNotNull(find(dialog(), "720p Ultra-Fast Stream"));
        assertNotNull(find(dialog(), "✓ Active"));
        // Picking another server closes the dialog, toasts the switch, hands the view that
        // server's stream and relabels the quality button.
        click(dialog(), "Nimbus");
        assertNull(dialog());
        assertEquals("⚡ Switched to Nimbus", ShadowToast.getTextOfLatestToast());
        assertEquals(MOVIE + "nimbus-1080.mp4", media(a).source());
        assertNotNull(find(root(a), "⚙️ 1080p"));
        // The position is read only after the new stream is prepared, and the 20 s reached before
        // the switch must carry over.
        prepare(a);
        assertEquals(20, media(a).getCurrentPosition() / 1000);

        click(root(a), "⚡ Nimbus");
        click(dialog(), "Orbit");
        // Orbit's stream goes through the player host's proxy path and is labelled 720p Spanish,
        // unlike Falcon's 1080p English.
        assertEquals("https://player.streamapp.example/app/proxy/harbor-orbit-720.m3u8", media(a).source());
        assertNotNull(find(root(a), "⚙️ 720p · Spanish"));
    }

    @Test
    public void qualityDialogSwitchesStreamAndGates4k() throws Exception {
        PlayerActivity a = playing(new Player());
        click(root(a), "⚙️ 1080p · English");
        assertNotNull(find(dialog(), "Falcon — Quality & Audio"));
        // The 4K row is listed but locked for a viewer without VIP.
        assertNotNull(find(dialog(), "🔒 4K VIP"));
        assertNotNull(find(dialog(), "✓ Playing"));
        click(dialog(), "Falcon 720p · Hindi");
        assertEquals(MOVIE + "falcon-720-hi.m3u8", media(a).source());
        assertNotNull(find(root(a), "⚙️ 720p · Hindi"));

        click(root(a), "⚙️ 720p · Hindi");
        // Choosing the UHD row opens the VIP dialog instead of switching, and both of that
        // dialog's buttons leave the 720p Hindi stream playing.
        click(dialog(), "Falcon UHD · English");
        assertNotNull(find(dialog(), "VIP Membership Required"));
        assertNotNull(find(dialog(), "Falcon · 2160p is exclusively"));
        click(dialog(), "Continue in 1080p Full HD");
        assertNull(dialog());
        assertEquals(MOVIE + "falcon-720-hi.m3u8", media(a).source());

        click(root(a), "⚙️ 720p · Hindi");
        click(dialog(), "Falcon UHD · English");
        click(dialog(), "Unlock 4K with VIP Pass");
        // The unlock button starts an activity for the subscription page, read here as the next
        // started Intent.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("https://streamapp.example/subscription", opened.getDataString());
        assertEquals(MOVIE + "falcon-720-hi.m3u8", media(a).source());
    }

    @Test
    public void audioTracksAreLabelledAacChosenAndSwitchable() throws Exception {
        // English AC-3 with six channels first, then Spanish AAC stereo.
        Player p = new Player().audio("eng", "audio/ac3", 6).audio("spa", "audio/mp4a-latm", 2);
        PlayerActivity a = playing(p);
        // Index 1 is selected on prepare because it is the AAC track, even though English comes
        // first.
        assertEquals(1, p.selected);
        assertNotNull(find(root(a), "🎧 Audio (2)"));
        click(root(a), "🎧 Audio (2)");
        assertNotNull(find(dialog(), "🔊 English · Dolby Audio (5.1 Surround)"));
        // The track label is the first child of the row holding the Active marker, which pins the
        // marker to the Spanish row.
        LinearLayout active = (LinearLayout) find(dialog(), "✓ Active").getParent();
        assertEquals("🔊 Spanish · AAC (Stereo)", ((TextView) active.getChildAt(0)).getText().toString());
        click(dialog(), "English");
        assertEquals(0, p.selected);
        assertEquals("Switched to English · Dolby Audio (5.1 Surround)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioRulesKeepFirstAacAndLabelUnknowns() throws Exception {
        // The first track is already AAC, so selectTrack is never called and selected keeps its
        // initial -1; eight channels reads as 7.1 Surround, and the und code is shown upper-cased
        // with no codec name.
        Player p = new Player().audio("hin", "audio/mp4a-latm", 8).audio("und", "audio/opus", 2);
        PlayerActivity a = playing(p);
        assertEquals(-1, p.selected);
        click(root(a), "🎧 Audio (2)");
        assertNotNull(find(dialog(), "🔊 Hindi · AAC (7.1 Surround)"));
        assertNotNull(find(dialog(), "🔊 UND (Stereo)"));

        // A decoder with no tracks gives an Audio button without a count, and clicking it only
        // toasts.
        PlayerActivity b = playing(new Player());
        click(root(b), "🎧 Audio");
        assertEquals("Default Audio Track Active", ShadowToast.getTextOfLatestToast());
    }
}
