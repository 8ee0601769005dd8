package com.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into <external storage>/vega/sound/<ref>.wav, as 16-bit PCM mono at
 * 44100 Hz (8000 Hz when the device refuses 44100). AudioRecord is read on a background thread;
 * stopRecording() waits for it and writes the RIFF sizes, so the file is complete on return.
 * An older take with the same ref is overwritten. Failures are logged, never thrown.
 */
public class Recorder {
	private static final String LOG_TAG = "Recorder";

	private final String ref;
	private AudioRecord audioRecord = null;
	private Thread thread = null;
	private volatile boolean recording = false;

	public Recorder(String ref) {
		this.ref = ref;
	}

	public void startRecording() {
		if (thread != null)
			return;

		int sampleRate = 0;
		int bufferSize = 0;
		int[] rates = { 44100, 8000 };
		for (int i = 0; i < rates.length && audioRecord == null; i++) {
			bufferSize = AudioRecord.getMinBufferSize(rates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize <= 0)
				continue;
			try {
				AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, rates[i],
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
				if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord = ar;
					sampleRate = rates[i];
				} else
					ar.release();
			} catch (Exception e) {
				Log.e(LOG_TAG, "AudioRecord " + rates[i] + " Hz : " + e);
			}
		}
		if (audioRecord == null) {
			Log.e(LOG_TAG, "Aucun format d'enregistrement accepté");
			return;
		}

		final RandomAccessFile out;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "vega/sound");
			dir.mkdirs();
			out = new RandomAccessFile(new File(dir, ref + ".wav"), "rw");
			out.setLength(0);
			// RIFF header; the two sizes are written again once the recording stops.
			out.writeBytes("RIFF");
			out.writeInt(0);
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));	// PCM
			out.writeShort(Short.reverseBytes((short) 1));	// mono
			out.writeInt(Integer.reverseBytes(sampleRate));
			out.writeInt(Integer.reverseBytes(sampleRate * 2));	// bytes per second
			out.writeShort(Short.reverseBytes((short) 2));	// bytes per frame
			out.writeShort(Short.reverseBytes((short) 16));	// bits per sample
			out.writeBytes("data");
			out.writeInt(0);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Fichier son : " + e);
			audioRecord.release();
			audioRecord = null;
			return;
		}

		final AudioRecord ar = audioRecord;
		final byte[] buffer = new byte[bufferSize];
		final long byteRate = sampleRate * 2L;
		recording = true;
		ar.startRecording();
		thread = new Thread(new Runnable() {
			public void run() {
				long dataSize = 0;
				long start = System.currentTimeMillis();
				try {
					while (recording) {
						int n = ar.read(buffer, 0, buffer.length);
						if (n < 0)
							break;
						out.write(buffer, 0, n);
						dataSize += n;
						// read() blocks on a device; a source that answers at once (or with nothing)
						// is held back to real time.
						long ahead = dataSize * 1000 / byteRate - (System.currentTimeMillis() - start);
						if (n == 0 || ahead > 0)
							Thread.sleep(Math.max(ahead, 10));
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Enregistrement : " + e);
				} finally {
					try {
						out.seek(4);
						out.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
						out.seek(40);
						out.writeInt(Integer.reverseBytes((int) dataSize));
						out.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Fichier son : " + e);
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Stops the recording and returns once the WAV file is complete. Does nothing when no
	 * recording runs.
	 */
	public void stopRecording() {
		if (thread == null)
			return;
		recording = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
		try {
			audioRecord.stop();
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Arrêt : " + e);
		}
		audioRecord.release();
		audioRecord = null;
	}
}
