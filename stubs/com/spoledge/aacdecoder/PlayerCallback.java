// Stand-in for the AAC/MP3 stream decoder library com.spoledge.aacdecoder (not served by any registry).
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

// What MultiPlayer tells its owner, always on the main thread.
public interface PlayerCallback {
	void playerStarted();

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerStopped(int perf);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);

	void playerAudioTrackCreated(AudioTrack audioTrack);
}
