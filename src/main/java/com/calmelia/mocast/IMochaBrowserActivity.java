package com.calmelia.mocast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;

import com.brivono.HttpException;
import com.brivono.Logger;
import com.brivono.NetworkHelper;
import com.brivono.SystemUtil;

/**
 * The in-app ad browser. Extras: "url" (the page) and "adViewKey" (handed on to the photo viewer).
 * A bottom bar holds back/forward (left) and refresh/close (right); while a page loads a progress
 * bar slides over it. tel:, mailto:, sms:/smsto: and geo: links open the matching app when the
 * user has just touched the page. Pages talk to it through window.jsinterface.set(key, value) and
 * through "imocha://" addresses:
 * <ul>
 * <li>imocha://close</li>
 * <li>imocha://accelerometer?action=start|stop: iMochaAccelerometer(x,y,z), iMochaDirection(..) and
 * iMochaShake() are called in the page</li>
 * <li>imocha://microphone?action=start|stop&amp;always=1: iMochaMicrophoneCallback(level)</li>
 * <li>imocha://photo?url=..&amp;submit=..&amp;share=..: shows the picture in IMochaPhotoActivity,
 * which saves it and shares it (uploads to submit, then opens share?imochaimg=id). A file:// picture
 * is shown as local (share only); any other is downloaded first.</li>
 * </ul>
 */
public class IMochaBrowserActivity extends Activity implements View.OnClickListener {

	private static final String INTERNAL_PREFIX = "imocha://";
	private static final int ID_BACK = 1;
	private static final int ID_FORWARD = 2;
	private static final int ID_REFRESH = 3;
	private static final int ID_CLOSE = 4;

	WebView webView;
	String currentUrl;
	String adViewKey;
	/** Values the page set through window.jsinterface.set(key, value). */
	Map<String, String> jsValues = Collections.synchronizedMap(new HashMap<String, String>());
	View controlPanel;
	View leftPanel;
	View rightPanel;
	AnimatedLinearLayout progressPanel;
	/** Recent accelerometer values per axis; their averages stand for gravity. */
	AverageFilter filterX = new AverageFilter(10);
	AverageFilter filterY = new AverageFilter(10);
	AverageFilter filterZ = new AverageFilter(10);
	StringBuilder scriptBuilder = new StringBuilder();
	/** Background sound level; -1 until levelCalibrator has measured it. */
	float recordBase = -1.0F;
	LevelCalibrator levelCalibrator = new LevelCalibrator(10);
	AverageFilter levelSmoother = new AverageFilter(5);
	/** Report every sound level, not only loud ones. */
	boolean sendAlways;
	TouchTracker touchTracker = new TouchTracker();
	Handler handler = new Handler();
	private AudioLevelHandler audioHandler = new AudioLevelHandler(this);
	private SensorManager sensorManager;
	private AccelerometerListener accelerometerListener;
	private MicrophoneReader microphoneReader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		adViewKey = intent.getStringExtra("adViewKey");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);

		webView = new TouchAwareWebView(this, this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		webView.addJavascriptInterface(new JsInterface(this), "jsinterface");
		webView.setWebViewClient(new BrowserWebViewClient(this, (byte) 0));
		webView.setWebChromeClient(new BrowserChromeClient(this, (byte) 0));
		webView.setDownloadListener(new DownloadStartListener(this));
		// A height of 0 with weight 1 gives the web view all the height the bottom bar leaves.
		root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

		// A FrameLayout, so the progress panel can lie on top of the button bar in the same space.
		FrameLayout bottom = new FrameLayout(this);
		root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout panel = new RelativeLayout(this);
		panel.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		LinearLayout left = new LinearLayout(this);
		left.addView(createButton(ID_BACK, "后退"));
		left.addView(createButton(ID_FORWARD, "前进"));
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		panel.addView(left, leftParams);
		LinearLayout right = new LinearLayout(this);
		right.addView(createButton(ID_REFRESH, "刷新"));
		right.addView(createButton(ID_CLOSE, "关闭"));
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		panel.addView(right, rightParams);
		bottom.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		controlPanel = panel;
		leftPanel = left;
		rightPanel = right;

		progressPanel = new AnimatedLinearLayout(this);
		progressPanel.setGravity(Gravity.CENTER);
		progressPanel.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
		TextView loadingText = new TextView(this);
		loadingText.setText("正在加载...");
		loadingText.setTextColor(Color.WHITE);
		progressPanel.addView(loadingText);
		progressPanel.callback = new BrowserPanelListener(this);
		bottom.addView(progressPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		webView.loadUrl(url);
	}

	private Button createButton(int id, String text) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_BACK:
			// Back and forward do nothing when there is no history in that direction.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case ID_FORWARD:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case ID_REFRESH:
			webView.reload();
			break;
		case ID_CLOSE:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The sensor listener and the microphone thread are stopped first; otherwise both would
		// keep running after the activity ends.
		setAccelerometer(false);
		setMicrophone(false, false);
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Carries out an "imocha://" address; false for any other address.
	 */
	static boolean isInternalUrl(IMochaBrowserActivity activity, String url) {
		if (!url.startsWith(INTERNAL_PREFIX)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String command = uri.getHost();
		String action = uri.getQueryParameter("action");
		if ("close".equals(command)) {
			activity.finish();
		} else if ("accelerometer".equals(command)) {
			activity.setAccelerometer("start".equals(action));
		} else if ("microphone".equals(command)) {
			activity.setMicrophone("start".equals(action), "1".equals(uri.getQueryParameter("always")));
		} else if ("photo".equals(command)) {
			activity.showPhoto(uri.getQueryParameter("url"), uri.getQueryParameter("submit"),
					uri.getQueryParameter("share"));
		} else {
			Logger.logErrorMessage("unknown internal url:" + url);
		}
		return true;
	}

	/**
	 * Each of these checks returns true for its scheme even when no app is opened because the page
	 * was not touched recently.
	 */
	final boolean isPhoneUrl(String url) {
		if (!url.startsWith("tel:")) {
			return false;
		}
		startIfTouched(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		return true;
	}

	final boolean isMailUrl(String url) {
		if (!url.startsWith("mailto:")) {
			return false;
		}
		startIfTouched(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		return true;
	}

	final boolean isSmsUrl(String url) {
		if (!url.startsWith("sms:") && !url.startsWith("smsto:")) {
			return false;
		}
		startIfTouched(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		return true;
	}

	final boolean isMapUrl(String url) {
		if (!url.startsWith("geo:")) {
			return false;
		}
		startIfTouched(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	/**
	 * These addresses also come from resource loads, so an app is only opened for the page's
	 * address the user has just touched.
	 */
	private void startIfTouched(Intent intent) {
		// Only within 2000 ms of the last touch; a startActivity failure, such as no app for the
		// intent, is logged and ignored.
		if (!touchTracker.touchedRecently()) {
			return;
		}
		try {
			startActivity(intent);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	static void showProgress(IMochaBrowserActivity activity) {
		if (activity.progressPanel.getVisibility() != View.VISIBLE) {
			activity.progressPanel.show();
		}
	}

	/**
	 * The bar can only slide away once it has fully slid in; a page that finished sooner hides it
	 * a moment later.
	 */
	static void hideProgress(final IMochaBrowserActivity activity) {
		// When visibilityState is 1 the panel hides now; a visible panel in any other state is
		// hidden 300 ms later, and an invisible one is left alone.
		if (activity.progressPanel.visibilityState == 1) {
			activity.progressPanel.hide();
		} else if (activity.progressPanel.getVisibility() == View.VISIBLE) {
			activity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.progressPanel.hide();
				}
			}, 300);
		}
	}

	static void handleDownload(IMochaBrowserActivity activity, String url) {
		try {
			// A malformed address is logged and nothing is downloaded; the downloader reports
			// through the activity's handler.
			new FileDownloader(activity, new URL(url), activity.handler).start2();
		} catch (MalformedURLException e) {
			Logger.logError(e);
		}
	}

	private void setAccelerometer(boolean on) {
		// The sensor manager is fetched once; the null checks on the listener keep repeated start
		// or stop commands from registering twice or unregistering nothing.
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
		if (on && accelerometerListener == null) {
			accelerometerListener = new AccelerometerListener(this);
			sensorManager.registerListener(accelerometerListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		} else if (!on && accelerometerListener != null) {
			sensorManager.unregisterListener(accelerometerListener);
			accelerometerListener = null;
		}
	}

	private void setMicrophone(boolean on, boolean always) {
		// always is stored even on a stop, and on a start while already running, so a later
		// command can change it.
		sendAlways = always;
		if (on && microphoneReader == null) {
			// A fresh start clears the baseline and the calibrator, so the background level is
			// measured again.
			recordBase = -1.0F;
			levelCalibrator.reset();
			microphoneReader = new MicrophoneReader(audioHandler);
			new Thread(microphoneReader).start();
		} else if (!on && microphoneReader != null) {
			// The reader checks running after each read, so it stops after its current buffer and
			// releases the recorder itself; clearing the field lets the next start create a new
			// reader.
			microphoneReader.running = false;
			microphoneReader = null;
		}
	}

	private void showPhoto(String url, String submit, String share) {
		if (url.startsWith("file://")) {
			openPhoto(url.substring("file://".length()), "local", submit, share);
		} else {
			new Thread(new PhotoDownload(this, url, submit, share)).start();
		}
	}

	final void openPhoto(String path, String src, String submit, String share) {
		Intent intent = new Intent(this, IMochaPhotoActivity.class);
		intent.putExtra("url", path);
		intent.putExtra("src", src);
		intent.putExtra("submit", submit);
		intent.putExtra("share", share);
		// adViewKey is passed on from this browser's own intent extra.
		intent.putExtra("adViewKey", adViewKey);
		startActivity(intent);
	}

	/**
	 * The last few values and their average.
	 */
	static final class AverageFilter {
		private float[] values;
		private int count;
		private int next;

		AverageFilter(int size) {
			values = new float[size];
		}

		/**
		 * Ring buffer: next wraps to 0 and count stops at the size. With size 3, adding 1, 2, 3
		 * and 4 leaves {4, 2, 3} and an average of 3.
		 */
		void add(float value) {
			values[next] = value;
			next = (next + 1) % values.length;
			if (count < values.length) {
				count++;
			}
		}

		float average() {
			if (count == 0) {
				return 0.0F;
			}
			float sum = 0.0F;
			// Summing only the indexes below count is correct because writes start at 0 after
			// construction or reset; an empty filter averages 0.
			for (int i = 0; i < count; i++) {
				sum += values[i];
			}
			return sum / count;
		}

		void reset() {
			// Old values stay in the array but are ignored, because count is 0 and they are
			// overwritten from index 0 first.
			count = 0;
			next = 0;
		}
	}

	/**
	 * Measures the background sound level from the first few levels.
	 */
	static final class LevelCalibrator {
		private AverageFilter levels;
		private int needed;
		private int seen;

		LevelCalibrator(int needed) {
			this.needed = needed;
			levels = new AverageFilter(needed);
		}

		/**
		 * Adds a level; true once enough levels are in.
		 */
		boolean calibrate(float level) {
			// Returns true from the needed-th call on; later calls keep only the latest needed
			// levels, so baseline follows them.
			levels.add(level);
			seen++;
			return seen >= needed;
		}

		float baseline() {
			return levels.average();
		}

		void reset() {
			levels.reset();
			seen = 0;
		}
	}

	/**
	 * When the user last touched the page.
	 */
	static final class TouchTracker {
		/**
		 * Starts at 0, so touchedRecently is false until the first touch.
		 */
		private long lastTouch = 0L;

		void onTouch() {
			lastTouch = System.currentTimeMillis();
		}

		boolean touchedRecently() {
			return System.currentTimeMillis() - lastTouch < 2000;
		}
	}

	/**
	 * window.jsinterface in the page.
	 */
	static final class JsInterface {
		final IMochaBrowserActivity activity;

		JsInterface(IMochaBrowserActivity activity) {
			this.activity = activity;
		}

		/**
		 * The annotation exposes set to page script, which calls it on the web view's JavaBridge
		 * thread rather than the main thread, hence the synchronized map; a repeated key
		 * overwrites the earlier value.
		 */
		@JavascriptInterface
		public void set(String key, String value) {
			activity.jsValues.put(key, value);
		}
	}

	/**
	 * Records from the microphone and hands each buffer to the level handler (what 1, obj the
	 * bytes, arg1 how many were read) until running is cleared.
	 */
	static final class MicrophoneReader implements Runnable {
		final Handler target;
		volatile boolean running = true;

		MicrophoneReader(Handler target) {
			this.target = target;
		}

		@Override
		public void run() {
			AudioRecord record = null;
			try {
				// 8000 Hz mono 16-bit PCM, with the smallest buffer the device allows for that
				// format.
				int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size);
				record.startRecording();
				while (running) {
					// A new array is made for each read because the message carries it to the
					// handler's thread; reusing one would let the next read overwrite data not yet
					// handled.
					byte[] samples = new byte[size];
					int count = record.read(samples, 0, size);
					// read reports errors as negative counts; those are skipped, as are empty
					// reads.
					if (count > 0) {
						target.sendMessage(target.obtainMessage(1, count, 0, samples));
					}
				}
			} catch (Exception e) {
				// Any failure, such as a recorder that can't be created, is logged and ends the
				// thread; the finally block releases the recorder either way.
				Logger.logError(e);
			} finally {
				if (record != null) {
					record.release();
				}
			}
		}
	}

	/**
	 * Downloads a page's picture into the storage path on its own thread, then (posted back to the
	 * activity's handler) opens it in the photo viewer, or says the download failed.
	 */
	static final class PhotoDownload implements Runnable {
		final IMochaBrowserActivity activity;
		final String url;
		final String submit;
		final String share;
		/**
		 * false for the first run, on the background thread, and true for the second run, posted
		 * to the handler.
		 */
		private boolean fetched = false;
		private String path;

		PhotoDownload(IMochaBrowserActivity activity, String url, String submit, String share) {
			this.activity = activity;
			this.url = url;
			this.submit = submit;
			this.share = share;
		}

		@Override
		public void run() {
			// The same object runs twice: first it fetches, then it posts itself so the result is
			// shown on the activity's handler thread.
			if (!fetched) {
				fetch();
				fetched = true;
				activity.handler.post(this);
			} else if (path == null) {
				SystemUtil.makeToast(activity, "下载失败").show();
			} else {
				activity.openPhoto(path, "remote", submit, share);
			}
		}

		private void fetch() {
			HttpClient client = NetworkHelper.createHttpClient();
			try {
				HttpEntity entity = NetworkHelper.httpGet(client, url);
				InputStream in = entity.getContent();
				// The whole picture is buffered in memory before it is written out.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
				String dir = SystemUtil.getStoragePath(activity) + "/photo";
				// The name carries the current time in milliseconds, as in imocha_<millis>.jpg, so
				// successive downloads normally get separate files.
				String name = "imocha_" + System.currentTimeMillis() + ".jpg";
				// path is set only when saveFile reports success.
				if (SystemUtil.saveFile(activity, dir, name, out.toByteArray())) {
					path = dir + "/" + name;
				}
			} catch (HttpException e) {
				Logger.logError(e);
			} catch (Exception e) {
				Logger.logError(e);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
