/*
 * Keeps a seek bar in step with the music stream's volume each time the observed content changes;
 * nothing happens until both fields are set.
 */
package com.velvetor;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.SeekBar;

// Moves the volume bar when the system's music volume changes.
public class SettingsContentObserver extends ContentObserver {

	SeekBar volumeSeekbar;

	AudioManager audioManager;

	/**
	 * The context is not kept; only the handler, which picks the thread onChange runs on, reaches
	 * the superclass.
	 */
	public SettingsContentObserver(Context context, Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		if (volumeSeekbar != null && audioManager != null)
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
