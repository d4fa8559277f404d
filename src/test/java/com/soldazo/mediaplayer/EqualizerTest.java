/*
 * Robolectric tests of EqualizerActivity against the playback service. Each test launches
 * MainActivity so that MusicUtils.sService is bound, then resets five band levels and the reverb
 * preset. The equalizer is opened with the platform's control-panel action. The first test checks
 * that the screen shows the service's values, that checkbox, spinner and seek bar input writes
 * back to the service, and that the values survive a reopen. The second checks how preset spinner
 * positions map to service presets.
 */
package com.soldazo.mediaplayer;

import static com.soldazo.mediaplayer.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.PresetReverb;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private IMediaPlayerService service;

    @Before
    public void start() throws Exception {
        TestApp.media();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The service is bound by the MainActivity launch and idle above. The tests set and read
        // effect state on it directly.
        service = MusicUtils.sService;
        // Robolectric's audio effects have no default band levels or reverb preset, as a device has
        for (int band = 0; band < 5; band++) {
            service.setBandLevel(band, 0);
        }
        service.setRvPreset(PresetReverb.PRESET_NONE);
    }

    /** The screen as the platform opens an app's equalizer. */
    private EqualizerActivity open() {
        // The assertion checks that the manifest routes the platform's control-panel action to
        // EqualizerActivity. The screen is then launched with that same intent.
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        assertEquals(EqualizerActivity.class.getName(),
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(intent, 0).activityInfo.name);
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** A press and release at that fraction of the upright bar's height. */
    private static void touch(SeekBar bar, float fraction) {
        // Upright bars grow upward, so fraction 0 maps to the bottom padding edge and 1 to the top
        // one. For example, with height 200 and padding 10 at each end, fraction 0.5 gives y = 200
        // - 10 - 0.5 * 180 = 100.
        float y = bar.getHeight() - bar.getPaddingBottom()
                - fraction * (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom());
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point act as a tap that jumps the bar to that spot.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, y, 0));
        idle();
    }

    @Test
    public void screenFillsFromTheServiceAndSetsIt() throws Exception {
        service.setBsEnabled(true);
        service.setStrength(300);
        service.setBandLevel(2, 300);
        service.setRvPreset(PresetReverb.PRESET_MEDIUMROOM);
        EqualizerActivity screen = open();
        LinearLayout bands = (LinearLayout) screen.findViewById(R.id.seekLayout);
        // One row is built per band, five here, and the fifth row's frequency label is checked.
        assertEquals(5, bands.getChildCount());
        assertEquals("0Hz", ((TextView) bands.getChildAt(4).findViewById(R.id.textHz)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.chkBsOn)).isChecked());
        assertEquals("300", ((TextView) screen.findViewById(R.id.textCurBass)).getText().toString());
        Spinner reverb = (Spinner) screen.findViewById(R.id.spinRvPreset);
        assertEquals(7, reverb.getCount());
        assertEquals("Medium room", reverb.getSelectedItem());

        // Each click flips one checkbox. Bass boost, turned on above, goes off, and the other
        // three come on, as the assertions below check.
        for (int id : new int[] { R.id.chkEqOn, R.id.chkBsOn, R.id.chkVrOn, R.id.chkRvOn }) {
            screen.findViewById(id).performClick();
        }
        // Position 5 of the reverb spinner is checked below as PRESET_PLATE, shown as "Plate".
        reverb.setSelection(5);
        idle();
        touch((SeekBar) bands.getChildAt(2).findViewById(R.id.seekHz), 1);
        // The top of the bass bar gives strength 1000, and the middle of the virtualizer bar gives
        // 500, as asserted below.
        touch((SeekBar) screen.findViewById(R.id.seekBsPreset), 1);
        touch((SeekBar) screen.findViewById(R.id.seekVrPreset), 0.5f);

        assertTrue(service.getEqEnabled() && !service.getBsEnabled() && service.getVrEnabled() && service.getRvEnabled());
        assertEquals(PresetReverb.PRESET_PLATE, service.getRvPreset());
        assertEquals(0, service.getBandLevel(2));
        assertEquals(1000, service.getStrength());
        assertEquals(500, service.getVirtual());

        // Reopening builds a fresh screen, so the checks below read only what the service kept.
        screen = open();
        assertTrue(((CheckBox) screen.findViewById(R.id.chkEqOn)).isChecked());
        assertEquals("Plate", ((Spinner) screen.findViewById(R.id.spinRvPreset)).getSelectedItem());
        assertEquals("1000", ((TextView) screen.findViewById(R.id.textCurBass)).getText().toString());
        assertEquals(500, ((SeekBar) screen.findViewById(R.id.seekVrPreset)).getProgress());
    }

    @Test
    public void presetSpinnerPositionZeroIsCustomForTheService() throws Exception {
        Spinner presets = (Spinner) open().findViewById(R.id.spinPreset);
        // A three-entry adapter replaces the screen's own so the positions are known. Position 2
        // leads to service preset 1.
        presets.setAdapter(new ArrayAdapter<String>(presets.getContext(), android.R.layout.simple_list_item_1,
                new String[] { "Customize", "Rock", "Jazz" }));
        presets.setSelection(2);
        idle();
        assertEquals(1, service.getCurrentPreset());
        // Setting a band by hand leaves no preset current, which the service reports as -1.
        service.setBandLevel(1, 200);
        assertEquals(-1, service.getCurrentPreset());
        // A preset is applied just before, yet choosing position 0 still gives -1 and leaves band
        // 1 at 200. Customize applies no preset levels and clears the current preset.
        service.usePreset(0);
        presets.setSelection(0);
        idle();
        assertEquals(-1, service.getCurrentPreset());
        assertEquals(200, service.getBandLevel(1));
    }
}
