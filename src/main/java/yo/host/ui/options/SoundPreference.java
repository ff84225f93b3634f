/*
 * A settings row whose seek bar previews a looping rain sound while the user drags it, with the
 * drag position setting the sound volume. The sound objects are created on the first touch,
 * switched on and off as dragging starts and stops, and freed by releaseSound. The seek bar view
 * can be replaced on each bind, so savedProgress carries the value across views and covers the
 * time before any view exists.
 */
package yo.host.ui.options;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.sound.SoundContext;
import rs.lib.sound.SoundEffect;

import yo.app.R;

public class SoundPreference extends Preference {
	private SeekBar seekBar;
	private TextView titleView;
	private SoundContext soundPlayer;
	private SoundEffect rainSound;
	/**
	 * Start creates the sound context and effect if needed and enables the effect; stop only
	 * disables it, so the same objects are reused on the next drag.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (rainSound != null) {
				rainSound.setEnabled(false);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (soundPlayer == null) {
				soundPlayer = new SoundContext(getContext(), "sound");
				applyVolume();
			}
			if (rainSound == null) {
				rainSound = new SoundEffect(soundPlayer, "yolib/rain_universal1.ogg");
				rainSound.setVolume(0.6f);
			}
			rainSound.setEnabled(true);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			applyVolume();
		}

		private void applyVolume() {
			if (rainSound == null) return;
			// Progress is scaled by 100 and set on the whole context, so progress 40 gives volume
			// 0.4; the effect's own volume stays at 0.6.
			float soundVolume = seekBar.getProgress() / 100f;
			soundPlayer.setVolume(soundVolume);
		}
	};
	private int savedProgress = 0;

	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoundPreference(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		releaseSound();
	}

	/**
	 * Frees the effect before the context it was made from, then nulls both so the next touch
	 * creates them again.
	 */
	public void releaseSound() {
		if (rainSound != null) {
			rainSound.release();
			rainSound = null;
		}
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View view = holder.itemView;
		// When rebinding, the old bar's progress is kept and its listener removed, so the old view
		// can no longer start or change sound.
		if (seekBar != null) {
			savedProgress = seekBar.getProgress();
			seekBar.setOnSeekBarChangeListener(null);
		}
		seekBar = (SeekBar)view.findViewById(R.id.seekBar);
		// Progress is restored before the listener is attached, so this setProgress does not reach
		// applyVolume.
		seekBar.setProgress(savedProgress);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		titleView = (TextView)view.findViewById(R.id.soundName);
		titleView.setText(getTitle());
	}

	public void setSavedProgress(int progress) {
		savedProgress = progress;
	}

	public int getCurrentProgress() {
		// Before the first bind this returns the value from setSavedProgress, or 0.
		return seekBar == null ? savedProgress : seekBar.getProgress();
	}
}
