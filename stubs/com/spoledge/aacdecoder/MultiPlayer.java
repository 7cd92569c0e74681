// Stand-in for the AAC/MP3 stream decoder library com.spoledge.aacdecoder (not served by any registry).
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

// Plays an MP3 stream on a thread of its own: reads it, decodes it with JLayer and writes the PCM to an AudioTrack.
public class MultiPlayer {

	private final PlayerCallback callback;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// the thread that plays now; any other one ends at its next frame
	private volatile Thread playing;

	public MultiPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public void playAsync(final String url) {
		playing = new Thread(() -> play(url), "MultiPlayer");
		playing.start();
	}

	public void stop() {
		playing = null;
	}

	private void play(String url) {
		Thread me = Thread.currentThread();
		AudioTrack track = null;
		long decodeNanos = 0;
		double playedMs = 0;
		try (InputStream in = new URL(url).openStream()) {
			Bitstream bitstream = new Bitstream(in);
			Decoder decoder = new Decoder();
			Header header;
			int rate = 0, capacityMs = 0;
			// Only MP3 is decoded and playerMetadata is never called, unlike the library, which
			// also plays AAC and passes on stream metadata.
			while (playing == me && (header = bitstream.readFrame()) != null) {
				long start = System.nanoTime();
				SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				decodeNanos += System.nanoTime() - start;
				bitstream.closeFrame();
				if (track == null) {
					rate = pcm.getSampleFrequency();
					int channels = pcm.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
					int size = 4 * AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
					capacityMs = (int) (size * 1000L / (2 * pcm.getChannelCount() * rate));
					track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
					AudioTrack created = track;
					mainHandler.post(() -> callback.playerAudioTrackCreated(created));
					track.play();
					mainHandler.post(callback::playerStarted);
				}
				// 16-bit little-endian PCM, written as bytes
				ByteBuffer bytes = ByteBuffer.allocate(2 * pcm.getBufferLength()).order(ByteOrder.LITTLE_ENDIAN);
				bytes.asShortBuffer().put(pcm.getBuffer(), 0, pcm.getBufferLength());
				track.write(bytes.array(), 0, bytes.capacity());
				playedMs += header.ms_per_frame();
				int bufferedMs = (int) Math.min(capacityMs, playedMs - track.getPlaybackHeadPosition() * 1000L / rate);
				int capacity = capacityMs;
				mainHandler.post(() -> callback.playerPCMFeedBuffer(true, bufferedMs, capacity));
			}
			if (track == null && playing == me)
				throw new IOException("No MP3 frame in " + url);
		} catch (Throwable t) {
			if (track != null)
				track.release();
			mainHandler.post(() -> callback.playerException(t));
			return;
		}
		if (track != null) {
			track.stop();
			track.release();
		}
		// decoding time as a percentage of the audio's own time
		int perf = playedMs == 0 ? 0 : (int) (decodeNanos / 1e4 / playedMs);
		mainHandler.post(() -> callback.playerStopped(perf));
	}
}
