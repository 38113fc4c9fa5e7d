package mitetec.sonostube;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;
import standin.SonosSpeakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 7 (J13-J19): a tapped video plays on the speaker with its picture on the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity main;
    private SonosSpeakers.Speaker speaker;

    @Before
    public void setUp() throws Exception {
        Host.start("Living Room");
        main = Host.launch();
        speaker = Host.speakers.speaker(0);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** J13: the trial gate, the streams, the relay, the speaker and the muted picture. */
    @Test
    public void tappedVideoPlaysOnSpeakerWithPictureBehindTrialGate() {
        Utils.autoplay = false;
        assertFalse(Utils.activated);
        tap("stPiano0001");
        MaterialDialog trial = dialog();
        assertEquals(main.getString(R.string.free_trial), trial.getContentView().getText().toString());
        trial.getActionButton(DialogAction.POSITIVE).performClick();
        waitPlaying("stPiano0001");
        // The speaker got the relay's address, and the relay sent it on to the sound stream.
        assertEquals("http://127.0.0.1:" + Utils.Port + "/stPiano0001.mp4", speaker.trackUri());
        assertTrue(speaker.fetchedUrl(), speaker.fetchedUrl().endsWith("/videoplayback?id=stPiano0001&itag=18"));
        assertEquals("Quiet Piano Morning", text(R.id.title_text));
        assertEquals("00:02", text(R.id.duration_text));
        Host.waitFor("position", () -> text(R.id.position_text).equals("00:01")
                && ((SeekBar) main.findViewById(R.id.progress_bar)).getProgress() >= 500);

        // Three days after the trial began, playing is refused.
        Utils.limitDate = new Date(System.currentTimeMillis() - 3 * 86400000L);
        tap("stGuitar001");
        assertEquals(main.getString(R.string.free_trial_over), dialog().getContentView().getText().toString());
        assertEquals("stPiano0001", Utils.curVideo.mediaId);
        assertEquals("01-1-1900 00:00:00 AM", Utils.sharedPref.getString(main.getString(R.string.key_limit_date), null));
    }

    /** Taps the search row of that video. */
    private void tap(String id) {
        RecyclerView list = main.findViewById(R.id.search_list);
        int[] pos = {-1};
        Host.waitFor("row of " + id, () -> {
            for (int i = 0; pos[0] < 0 && i < Utils.searchList.size(); i++) {
                if (Utils.searchList.get(i).mediaId.equals(id)) {
                    pos[0] = i;
                    list.scrollToPosition(i);
                }
            }
            return pos[0] >= 0 && list.findViewHolderForAdapterPosition(pos[0]) != null;
        });
        list.findViewHolderForAdapterPosition(pos[0]).itemView.findViewById(R.id.video_item_select).performClick();
    }

    /** Waits until the speaker plays that video through the relay and the phone shows its picture. */
    private void waitPlaying(String id) {
        Host.waitFor(id + " playing", 20000, () -> SonosSpeakers.PLAYING.equals(speaker.transportState())
                && speaker.trackUri().endsWith("/" + id + ".mp4") && main.player.isPlaying());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MaterialDialog && d.isShowing());
        return (MaterialDialog) d;
    }
}
