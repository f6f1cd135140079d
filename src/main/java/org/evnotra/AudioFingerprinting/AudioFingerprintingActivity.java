/*
 * Records a fixed-length clip from the microphone into a WAV file on external storage, posts it as
 * a Base64 form field to a server, shows the server's reply page in the WebView, and can play the
 * clip back. Button clicks start worker threads, and those threads report progress by sending
 * message codes to myMessageHandler, which runs on the UI thread and updates the progress bar,
 * status text and buttons. The record thread writes progressCount and the handler reads it. When
 * the handler receives REC_FINISH it starts the upload thread. Both buttons stay disabled while
 * recording or playing, so only one of those runs at a time.
 */
package org.evnotra.AudioFingerprinting;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.evnotra.record.myWavRecorder;

public class AudioFingerprintingActivity extends Activity {
	/* URL Query */
	String queryURL = "http://203.0.113.10:8080/demo/afpCuda/saveWav_for_android.php";
	/* SDCard路徑 */
	String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	/* 檔案資料夾路徑 */
	String projectPath = sdDir + "/evnotra/AudioFingerprinting";
	/* 錄音檔路徑 */
	String wavFilePath = projectPath + "/rec.wav";

	/* 錄製時間(秒) */
	int recordDuration = 8;

	/* 用來計算錄音進度 */
	int progressCount = 0;

	/* 要宣吿一個 myWavRecorder類別 */
	myWavRecorder recorderInstance;

	/* wavFile對象 */
	File wavFile;

	/* Wave view */
	WebView wv;
	/* Message 文字顯示 */
	TextView tv;
	/* Progress Bar */
	ProgressBar pgb;
	/* 按鈕 **/
	Button recordBtn, playBtn;

	/* 狀態訊號 */
	protected static final int RECORDING = 101;
	/**
	 * Codes sent by the worker threads and dispatched in myMessageHandler's switch. Each value
	 * must be distinct, or two states would take the same branch.
	 */
	protected static final int REC_FINISH = 102;
	protected static final int RECOG = 103;
	protected static final int RECOG_FINISH = 104;
	protected static final int PLAY = 105;
	protected static final int PLAY_FINISH = 106;

	/* 宣告三個執行緒 */
	Thread recordThread;
	Thread recogThread;
	Thread playThread;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landscape);
		// The folders are created one level at a time, parent first, because mkdir makes only a
		// single level. Any exception here is swallowed.
		try {
			if (!new File(sdDir + "/evnotra").exists()) {
				new File(sdDir + "/evnotra").mkdir(); // mkdir()建立單層資料夾
				Log.i("AudioFingerprinting", "Create " + sdDir);
			}
			if (!new File(sdDir + "/evnotra/AudioFingerprinting").exists()) {
				new File(sdDir + "/evnotra/AudioFingerprinting").mkdir();
				Log.i("AudioFingerprinting", "create AudioFingerprinting DIR");
			}
		} catch (Exception e) {
		}

		// 與layout進行連結
		wv = (WebView) findViewById(R.id.wv);
		tv = (TextView) findViewById(R.id.tv);
		pgb = (ProgressBar) findViewById(R.id.pgb);
		recordBtn = (Button) findViewById(R.id.record);
		playBtn = (Button) findViewById(R.id.play);

		// 設定按鈕的點擊監聽
		recordBtn.setOnClickListener(btnListener);
		playBtn.setOnClickListener(btnListener);

		// 初始化progressBar的參數
		pgb.setMax(recordDuration * 10); // setMax()設定最大值為 recordDuration*10 (每格100 ms)
		pgb.setProgress(0); // setProgress()設定目前的值為0

		// Any earlier recording is deleted at startup, so Play reports that nothing is recorded
		// until a new clip exists.
		wavFile = new File(wavFilePath);
		if (wavFile.exists()) {
			wavFile.delete();
		}

	}

	// 處理按鈕點擊的監聽器
	Button.OnClickListener btnListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.record) {
				pgb.setMax(recordDuration * 10); // setMax()設定最大值為 recordDuration*10 (每格100 ms)
				pgb.setProgress(0); // setProgress()設定目前的值為0
				// Disabling both buttons keeps a second recording or playback from starting on the
				// same file while this one runs.
				recordBtn.setEnabled(false);
				playBtn.setEnabled(false);
				recordThread = new Thread(new RecordThread());
				recordThread.start();
			}
			if (v.getId() == R.id.play) {
				if (wavFile.exists()) {
					// handler
					Message m = new Message();
					m.what = AudioFingerprintingActivity.PLAY;
					myMessageHandler.sendMessage(m);
					// Disable buttons
					recordBtn.setEnabled(false);
					playBtn.setEnabled(false);

					playThread = new Thread(new PlayThread());
					playThread.start();
				} else {
					tv.setText("尚未錄音");
				}
			}
		}
	};

	class RecordThread implements Runnable {/* 實作介面Runnable */
		public void run() {
			// Clears the previous result page before a new recording, on the UI thread that owns the WebView.
			runOnUiThread(new Runnable() {
				public void run() {
					wv.loadUrl(null);
				}
			});
			// The recorder runs on its own thread th. This thread only times the clip and sends
			// the UI messages.
			recorderInstance = new myWavRecorder();
			Thread th = new Thread(recorderInstance);
			recorderInstance.setwaveFileName(wavFile);
			recorderInstance.setRecording(true);/* setRecording(ture)開始錄音 */
			th.start(); /* 開啟執行緒th */
			/*
			 * 用for迴圈來控制錄音時間， 將執行緒的睡眠時間評分，兩次送出畫面
			 * 更新訊號的時間相差一個執行緒的睡眠時間
			 */
			for (int i = 0; i < recordDuration * 10; i++) {
				try {
					// With recordDuration 8, the loop runs 80 ticks of 100 ms. progressCount is
					// set before each sleep, so the bar reaches 79 of its maximum of 80 on the
					// last RECORDING tick. At i = 79 REC_FINISH is sent instead, and the handler
					// resets the bar to 0.
					progressCount = i + 1;
					Thread.sleep(100);
					if (i == recordDuration * 10 - 1) {
						Message m = new Message();
						m.what = AudioFingerprintingActivity.REC_FINISH;
						myMessageHandler.sendMessage(m);
					} else {
						Message m = new Message();
						m.what = AudioFingerprintingActivity.RECORDING;
						myMessageHandler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The recorder is stopped only after the loop ends, about recordDuration seconds after
			// it started.
			recorderInstance.setRecording(false);
		}
	}

	class RecogThread implements Runnable {
		public void run() {
			goRecog();
			Message m = new Message();
			m.what = RECOG_FINISH;
			myMessageHandler.sendMessage(m);
		}
	}

	class PlayThread implements Runnable {
		public void run() {
			try {
				MediaPlayer mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(wavFilePath);
				// prepare must finish before start is called. If setDataSource or prepare throws,
				// the catch below still lets PLAY_FINISH be sent, which re-enables the buttons.
				mMediaPlayer.prepare();
				// The player is released once it has played the whole file.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mMediaPlayer.start();
				// The thread blocks on its own monitor for up to recordDuration × 1000 ms (8000
				// ms) and then sends PLAY_FINISH, whatever the clip's real length.
				synchronized (this) {
					try {
						wait(recordDuration * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			Message m = new Message();
			m.what = PLAY_FINISH;
			myMessageHandler.sendMessage(m);
		}
	}

	// Handler類別 
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 錄音中 */
			case RECORDING:
				// The RECORDING messages queued before REC_FINISH reach the handler ahead of it,
				// so recordThread is still non-null when they are handled.
				if (!recordThread.isInterrupted()) {
					pgb.setProgress(progressCount);
					tv.setText("錄音中...");
				}
				break;
			/* 錄完 */
			case REC_FINISH:

				recordThread.interrupt();
				recordThread = null;
				pgb.setProgress(0);
				tv.setText("錄音完畢...");
				recordBtn.setEnabled(true);
				playBtn.setEnabled(true);
				// The RECOG message is queued before recogThread is assigned. This works because
				// the handler runs on this same UI thread, so RECOG is processed only after this
				// case returns and recogThread is set.
				Message m = new Message();
				m.what = AudioFingerprintingActivity.RECOG;
				myMessageHandler.sendMessage(m);
				recogThread = new Thread(new RecogThread());
				recogThread.start();
				break;
			case RECOG:
				if(!recogThread.isInterrupted()) {
					tv.setText("辨識中...");
				}
				break;
			case RECOG_FINISH:
				tv.setText("辨識完畢！");
				recogThread.interrupt();
				recogThread = null;
				break;
			case PLAY:
				if(!playThread.isInterrupted()) {
					tv.setText("播放中...");
				}
				break;
			case PLAY_FINISH:
				playThread.interrupt();
				playThread = null;
				recordBtn.setEnabled(true);
				playBtn.setEnabled(true);
				tv.setText("播放完畢！");
				break;
			}
			super.handleMessage(msg);
		}
	};
	

	public void goRecog() {
		try {
			// The 3 s pause happens after REC_FINISH. The loop then waits until the WAV file
			// exists before reading it.
			Thread.sleep(3000);
			while(!wavFile.exists()) {
				wavFile = new File(wavFilePath);
			}
			InputStream is = new FileInputStream(wavFile);
			// The buffer is sized from available() and filled by a single read, so the posted data
			// covers only the bytes that call returned.
			byte[] buf = new byte[is.available()];
			is.read(buf);
			Log.i("AudioFingerprint", "" + is.available());
			// Base64.DEFAULT adds line breaks; URL-encoding keeps them and '+',
			// '/', '=' intact in the form field.
			String postData = "waveBase64=" + URLEncoder.encode(Base64.encodeToString(buf, Base64.DEFAULT)); 
			is.close();
			// The server's reply page is shown in the WebView, which is called on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// postUrl sends the bytes as the body of a POST to queryURL and shows the
					// response in the WebView.
					wv.postUrl(queryURL, postData.getBytes());
				}
			});
			Log.i("AudioFingerprint", "Send data");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
