/*
 * Presents a screen of audio effect controls (equalizer bands and presets, preset reverb, bass
 * strength and virtualizer) that show and change the state held by a bound media player service.
 * onCreate binds to the service and wires the listeners. Once the connection callback delivers the
 * service and a session id other than -1, setEqualizer builds one vertical seek bar per band,
 * fills both spinners and reads each control's current value from the service. User changes flow
 * back through the listeners to the matching service setters. Band bars shift the service's signed
 * band level onto a non-negative progress by adding the absolute minimum level.
 */
package com.soldazo.mediaplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	// Audio Effect Session ID
	int mAudioSessionId = -1;
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect and in onDestroy.
	 */
	private IMediaPlayerService mService = null;
	/**
	 * Returned by bindToService and handed back in onDestroy to unbind.
	 */
	private MusicUtils.ServiceToken mToken;

	private CheckBox chkEqOn;
	private CheckBox chkRvOn;
	private CheckBox chkBsOn;
	private CheckBox chkVrOn;
	private Spinner spinPreset;
	private Spinner spinReverb;
	VerticalSeekBar seekBassStrength;
	TextView textCurBass;
	VerticalSeekBar seekVirtualStrength;
	TextView textCurVirtual;

	// Equalizer Setting
	private View trackview[] = null;
	private TextView[] textBands = null;
	private VerticalSeekBar[] seekBands = null;
	/**
	 * Its absolute value is the offset between a band level and a seek bar progress; with a
	 * minimum of -1500, level -300 is shown as progress 1200.
	 */
	private int minEQLevel;
	private int maxEQLevel;
	private LinearLayout seekLayout;

	// Reverb presets in the order of the spinner entries
	short REVERB_PRESET[] = { PresetReverb.PRESET_LARGEHALL,
			PresetReverb.PRESET_LARGEROOM, PresetReverb.PRESET_MEDIUMHALL,
			PresetReverb.PRESET_MEDIUMROOM, PresetReverb.PRESET_NONE,
			PresetReverb.PRESET_PLATE, PresetReverb.PRESET_SMALLROOM };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.equalizer_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		((TextView) findViewById(R.id.titlebarTitle))
				.setText(R.string.audiofx_title);

		mToken = MusicUtils.bindToService(this, mConnection);

		seekLayout = (LinearLayout) findViewById(R.id.seekLayout);
		textCurBass = (TextView) findViewById(R.id.textCurBass);
		textCurVirtual = (TextView) findViewById(R.id.textCurVirtual);
		chkEqOn = (CheckBox) findViewById(R.id.chkEqOn);
		chkRvOn = (CheckBox) findViewById(R.id.chkRvOn);
		chkBsOn = (CheckBox) findViewById(R.id.chkBsOn);
		chkVrOn = (CheckBox) findViewById(R.id.chkVrOn);
		spinPreset = (Spinner) findViewById(R.id.spinPreset);
		spinReverb = (Spinner) findViewById(R.id.spinRvPreset);
		seekBassStrength = (VerticalSeekBar) findViewById(R.id.seekBsPreset);
		seekVirtualStrength = (VerticalSeekBar) findViewById(R.id.seekVrPreset);

		// Spinner position 0 is the "customize" entry that setEqualizer puts first, so position p
		// means service preset p - 1 and position 0 means -1. The band bars are only reloaded when
		// the preset actually changes, so re-selecting the service's current preset does nothing.
		spinPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (mService != null) {
						int oldPreset = mService.getCurrentPreset();
						if (oldPreset != position - 1) {
							mService.usePreset(position - 1);
							reloadBand();
						}
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinReverb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (mService != null) {
						// Position indexes REVERB_PRESET directly, so the listtype_preset_reverb
						// string array must list its names in the same order as that table.
						short newPreset = REVERB_PRESET[position];
						if (mService.getRvPreset() != newPreset) {
							mService.setRvPreset(newPreset);
						}
					}
				} catch (RemoteException e) {

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Each checkbox sends its new checked state to the service; errors are swallowed and the
		// box keeps the user's state.
		chkEqOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mService.setEqEnabled(chkEqOn.isChecked());
				} catch (Exception e) {

				}
			}
		});

		chkRvOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mService.setRvEnabled(chkRvOn.isChecked());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		chkVrOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mService.setVrEnabled(chkVrOn.isChecked());
				} catch (Exception e) {

				}
			}
		});

		chkBsOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mService.setBsEnabled(chkBsOn.isChecked());
				} catch (Exception e) {

				}
			}
		});

		// Bass and virtualizer strengths use a 0 to 1000 range and show 0 until setEqualizer reads
		// the service's real values.
		seekBassStrength.setMax(1000);
		seekBassStrength.setProgress(0);
		textCurBass.setText(Integer.toString(0));
		seekBassStrength.setOnSeekBarChangeListener(this);

		seekVirtualStrength.setMax(1000);
		seekVirtualStrength.setProgress(0);
		textCurVirtual.setText(Integer.toString(0));
		seekVirtualStrength.setOnSeekBarChangeListener(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Clearing the service after unbinding makes the null checks in later callbacks skip their
		// service calls.
		MusicUtils.unbindFromService(mToken);
		mService = null;
		super.onDestroy();
	}

	/**
	 * Moves every band bar to the service's current level after a preset change; it does nothing
	 * until createSeekBar has built the bars.
	 */
	void reloadBand() {
		if (seekBands != null) {
			try {
				int bandNum = mService.getNumberOfBands();
				for (int i = 0; i < bandNum; i++) {
					int pos = mService.getBandLevel(i);
					// Same offset as setEqualizer: with a minimum of -1500, level 600 becomes
					// progress 2100.
					int progress = pos + Math.abs(minEQLevel);
					seekBands[i].setProgressAndThumb(progress);
				}
			} catch (RemoteException e) {

			}
		}
	}

	/**
	 * Integer division truncates, so 3600 gives "3kHz" while 910 gives "910Hz". The caller divides
	 * the service's center frequency by 1000 before calling this.
	 */
	private String getTextHz(int hz) {
		if (hz < 1000)
			return Integer.toString(hz) + "Hz";
		else
			return Integer.toString(hz / 1000) + "kHz";
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			mService = IMediaPlayerService.Stub.asInterface(obj);
			try {
				mAudioSessionId = mService.getAudioSessionId();
				// A session id of -1 means no audio session, and in that case the controls are
				// never filled from the service.
				if (mAudioSessionId != -1) {
					setEqualizer();
					bind();
				}
			} catch (RemoteException e) {
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
			// Losing the service closes the screen, since every control depends on it.
			finish();
		}
	};

	private void bind() {
		if (mAudioSessionId == 0) {
		} else if (mAudioSessionId != -1) {
		}
	}

	/**
	 * createSeekBar runs first because the band loop below indexes seekBands and textBands. All
	 * steps share one catch, so a failing service call stops the remaining steps.
	 */
	private void setEqualizer() {
		if (mService != null) {
			try {
				createSeekBar();
				chkEqOn.setEnabled(true);
				chkBsOn.setEnabled(true);
				chkVrOn.setEnabled(true);
				chkRvOn.setEnabled(true);
				spinPreset.setEnabled(true);
				spinReverb.setEnabled(true);

				// Adapters are built only once, so a later call keeps the existing lists. If the
				// service reports no presets, no adapter is set and the preset spinner stays
				// empty.
				if (spinPreset.getAdapter() == null) {
					int numPreset = mService.getNumberOfPresets();
					List<String> items = new ArrayList<String>();
					if (numPreset > 0) {
						items.add(getString(R.string.lb_preset_custmize));
						for (short i = 0; i < numPreset; i++) {
							items.add(mService.getPresetName(i));
						}
						StringListAdapter adapter = new StringListAdapter(
								this, items);
						spinPreset.setAdapter(adapter);
					}
				}
				if (spinPreset.getAdapter() != null) {
					int curPreset = mService.getCurrentPreset();
					// Adds 1 for the leading "customize" entry; a current preset of -1 selects
					// that entry.
					int position = curPreset + 1;

					spinPreset.setSelection(position);
				}
				if (spinReverb.getAdapter() == null) {
					String[] items = getResources().getStringArray(
							R.array.listtype_preset_reverb);
					List<String> names = new ArrayList<String>();
					for (String item : items) {
						names.add(item);
					}
					StringListAdapter adapter = new StringListAdapter(this,
							names);
					spinReverb.setAdapter(adapter);
				}
				if (spinReverb.getAdapter() != null) {
					int rvPreset = mService.getRvPreset();
					// If the service's reverb preset is not in REVERB_PRESET, the spinner keeps
					// its previous selection.
					for (int i = 0; i < REVERB_PRESET.length; i++) {
						if (REVERB_PRESET[i] == rvPreset) {
							spinReverb.setSelection(i);
							break;
						}
					}
				}

				chkEqOn.setChecked(mService.getEqEnabled());
				chkBsOn.setChecked(mService.getBsEnabled());
				chkVrOn.setChecked(mService.getVrEnabled());
				chkRvOn.setChecked(mService.getRvEnabled());

				// Equalizerバンド
				int numBand = mService.getNumberOfBands();
				if (numBand > 0) {
					minEQLevel = mService.getMinEQLevel();
					maxEQLevel = mService.getMaxEQLevel();

					for (int i = 0; i < numBand; i++) {
						// エリアとレベルの設定
						seekBands[i].setMax(maxEQLevel + Math.abs(minEQLevel));

						int centerFreq = mService.getCenterFreq(i);
						textBands[i].setText(getTextHz(centerFreq / 1000));

						// 現在レベルの取得と設定
						int bandLevel = mService.getBandLevel(i);
						seekBands[i].setProgress(bandLevel
								+ Math.abs(minEQLevel));

						// 操作可否設定
						seekBands[i].setEnabled(true);
					}
				}

				int Level = mService.getStrength();
				seekBassStrength.setProgress(Level);
				textCurBass.setText(Integer.toString(Level));

				Level = mService.getVirtual();
				seekVirtualStrength.setProgress(Level);
				textCurVirtual.setText(Integer.toString(Level));


			} catch (Exception e) {

			}
		}
	}

	/**
	 * Passes -1 as the layout resource because both view methods inflate their own layouts and put
	 * the text into android.R.id.text1. Inflated rows are reused when the spinner passes one back.
	 */
	public class StringListAdapter extends ArrayAdapter<String> {
		List<String> values;
		LayoutInflater inflater;

		public StringListAdapter(Context context, List<String> items) {
			super(context, -1, items);
			values = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.ics_simple_spinner_item, parent, false);
			}

			final String value = values.get(position);
			TextView text1 = (TextView) convertView
					.findViewById(android.R.id.text1);
			text1.setText(value);

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.ics_simple_spinner_dropdown_item, parent,
						false);
			}

			final String value = values.get(position);
			final CheckedTextView text1 = (CheckedTextView) convertView
					.findViewById(android.R.id.text1);
			text1.setText(value);

			return convertView;
		}
	}

	/**
	 * Removes any earlier band rows, then inflates one row per band into seekLayout and registers
	 * this activity as each bar's listener. The three arrays are sized to the service's band
	 * count.
	 */
	private void createSeekBar() {
		LayoutInflater layoutInflater = getLayoutInflater();
		try {
			releaseBar();
			int numBand = mService.getNumberOfBands();
			trackview = new View[numBand];
			textBands = new TextView[numBand];
			seekBands = new VerticalSeekBar[numBand];
			for (int i = 0; i < numBand; i++) {
				trackview[i] = layoutInflater.inflate(
						R.layout.equalizer_seekbar_view, seekLayout, false);
				seekLayout.addView(trackview[i]);

				textBands[i] = (TextView) trackview[i].findViewById(R.id.textHz);
				seekBands[i] = (VerticalSeekBar) trackview[i]
						.findViewById(R.id.seekHz);
				seekBands[i].setOnSeekBarChangeListener(this);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Only the row views are removed; textBands and seekBands keep their references until
	 * createSeekBar replaces them.
	 */
	private void releaseBar() {
		if (trackview != null) {
			for (int i = 0; i < trackview.length; i++) {
				if (trackview[i] != null) {
					seekLayout.removeView(trackview[i]);
				}
			}
			trackview = null;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// During a drag the bass and virtualizer bars only update their labels; the service
		// receives the value in onStopTrackingTouch.
		if (seekBar.getId() == R.id.seekBsPreset) {
			textCurBass.setText(Integer.toString(seekBar.getProgress()));
			return;
		} else if (seekBar.getId() == R.id.seekVrPreset) {
			textCurVirtual.setText(Integer.toString(seekBar.getProgress()));
			return;
		}

		int curBand = -1;
		// Finds the band by comparing object identity against the bars created in createSeekBar.
		for (int i = 0; i < this.seekBands.length; i++) {
			if (seekBar == seekBands[i]) {
				curBand = i;
				break;
			}
		}

		if (curBand != -1) {
			int pos = seekBar.getProgress();
			int newPos = pos - Math.abs(minEQLevel);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends the final value when the drag ends, so the service gets one change per gesture
		// rather than one per progress step.
		if (seekBar.getId() == R.id.seekBsPreset) {
			int pos = seekBar.getProgress();
			try {
				textCurBass.setText(Integer.toString(seekBar.getProgress()));
				mService.setStrength(pos);
			} catch (RemoteException e) {
			}
			return;
		} else if (seekBar.getId() == R.id.seekVrPreset) {
			int pos = seekBar.getProgress();
			try {
				textCurVirtual.setText(Integer.toString(seekBar.getProgress()));
				mService.setVirtual(pos);
			} catch (RemoteException e) {
			}
			return;
		}
		int curBand = -1;
		for (int i = 0; i < this.seekBands.length; i++) {
			if (seekBar == seekBands[i]) {
				curBand = i;
				break;
			}
		}

		if (curBand != -1) {
			int pos = seekBar.getProgress();
			// Undoes the display offset: progress 1200 with a minimum of -1500 becomes band level
			// -300.
			int newPos = pos - Math.abs(minEQLevel);
			// スピナーをカスタマイズに変更
			spinPreset.setSelection(0);
			// 設定を反映
			try {
				mService.setBandLevel(curBand, newPos);
			} catch (RemoteException e) {

			}
		}

	}

}
