/*
 * Records microphone audio as 16-bit mono PCM into a WAV file on whichever thread runs it. Callers
 * pass the target file to setwaveFileName and call setRecording(true) before starting the thread;
 * otherwise the loop ends at once. Another thread later calls setRecording(false) to stop. The run
 * method writes 44 placeholder bytes, streams samples after them, and then seeks back to fill in
 * the RIFF header once the data length is known.
 */
package org.evnotra.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/* 從麥克風錄音(16-bit PCM 單聲道)，存成 WAV 檔 */
public class myWavRecorder implements Runnable {
	/* 取樣率(Hz)，所有裝置都支援 44100 */
	static final int SAMPLE_RATE = 44100;

	/* 由另一個執行緒設定，所以用 volatile */
	private volatile boolean isRecording = false;
	private File waveFile;

	public void setwaveFileName(File file) {
		waveFile = file;
	}

	public void setRecording(boolean recording) {
		isRecording = recording;
	}

	public void run() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		/* byte[] 讀到的樣本是 little-endian，可直接寫入 */
		byte[] buffer = new byte[bufferSize];
		try {
			RandomAccessFile out = new RandomAccessFile(waveFile, "rw");
			// Truncating a leftover longer file keeps out.length() counting only this recording.
			out.setLength(0);
			out.write(new byte[44]); // 檔頭先留空，錄完再填
			audioRecord.startRecording();
			while (isRecording) {
				int n = audioRecord.read(buffer, 0, buffer.length);
				if (n > 0) {
					out.write(buffer, 0, n);
				}
			}
			audioRecord.stop();
			// The data size is whatever follows the 44 reserved bytes; for example, 2 s at 44100
			// Hz gives 176400 bytes and a RIFF size of 36 + 176400.
			int dataSize = (int) out.length() - 44;
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
			header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
			// The byte rate is the rate times 2 bytes per mono 16-bit sample (88200), and the
			// block align is 2.
			header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
			header.put("data".getBytes()).putInt(dataSize);
			out.seek(0);
			out.write(header.array());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even after an IOException, so the AudioRecord is always released.
			audioRecord.release();
		}
	}
}
