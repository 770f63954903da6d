/*
 * Shows one image full screen in portrait with save, share and close buttons, reading its texts,
 * source type and image path from the launching intent. The image is decoded downsampled to about
 * the screen width squared in pixels. Saving moves the file into the camera folder on external
 * storage, then connects a media scanner whose scan-complete callback messages the handler.
 * Sharing starts a ShareTask with the same handler and shows a progress dialog. The saving flag
 * and the disabled buttons keep each action from running twice.
 */
package com.calmelia.mocast;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Date;

import com.brivono.Logger;
import com.brivono.SystemUtil;

public class IMochaPhotoActivity extends Activity implements MediaScannerConnectionClient, OnClickListener {

	/**
	 * View ids used to route clicks in onClick and to find views again; ID_GIF marks the image
	 * view.
	 */
	private static final int ID_SAVE = 255;
	private static final int ID_SHARE = 4081;
	private static final int ID_CLOSE = 4082;
	private static final int ID_GIF = 4095;
	/**
	 * Dialog ids shared by showDialog and onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG_SAVE = 1;
	private static final int PROGRESS_DIALOG_SHARE = 2;
	/**
	 * Message the handler receives when the media scan finishes.
	 */
	private static final int HANDLER_SCAN_END = 3;
	private static final String SAVE_IMAGE = "正在保存";
	private static final String SHARE_IMAGE = "正在上传";
	private static final String IMAGE_BASE_PATH = "com/imocha/image/";

	RelativeLayout rootLayout;
	MediaScannerConnection mediaScanner;
	ShareTask shareTask;
	private String submitText;
	String shareText;

	private String imageUrl;
	/**
	 * True unless the intent's src is local; only remote images can be saved.
	 */
	private boolean remoteSource;
	/**
	 * Set once a save succeeds, so a second tap only shows a toast; it is reset if the move fails.
	 */
	private boolean saving = false;
	String adViewKey = "";
	/**
	 * Holds the camera folder path, not the full file path.
	 */
	String savedPath = "";
	/**
	 * Receives both the scan-end message and ShareTask's messages.
	 */
	Handler handler = new PhotoHandler(this);

	// Rounds the sample size up to a power of two, or to a multiple of 8 above 8.
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		final double height = options.outHeight;
		final double width = options.outWidth;
		// Example: a 2000 by 1500 image with reqSize 480 x 480 = 230400 gives ceil(sqrt(13.02)) =
		// 4, and the power-of-two loop keeps 4. An initSize of 10 becomes ((10 + 7) / 8) x 8 = 16.
		// maxSize from the 102400 divisions is 0 for any image under 102400 pixels on a side, so
		// initSize usually decides. reqSize -1 means no reduction.
		int initSize = (reqSize == -1) ? 1 : (int) Math.ceil(Math.sqrt(width * height / reqSize));
		int maxSize = (int) Math.min(Math.floor(width / 102400.0), Math.floor(height / 102400.0));
		if (maxSize < initSize)
			maxSize = initSize;
		int size = 1;
		if (maxSize <= 8) {
			while (size < maxSize) {
				size <<= 1;
			}
		} else {
			size = ((maxSize + 7) / 8) * 8;
		}
		return size;
	}

	private static Bitmap decodeSampledBitmap(String fileName, int reqSize) {
		if (fileName == null || fileName.length() == 0) {
			return null;
		}

		try {
			FileInputStream fis = new FileInputStream(fileName);
			FileDescriptor fd = fis.getFD();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the bounds into options, so the sample size is chosen
			// without allocating the full bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);
			options.inSampleSize = calculateInSampleSize(options, reqSize);
			try {
				options.inJustDecodeBounds = false;
				// The second pass decodes by path with the chosen sample size. Running out of
				// memory, or any read error, returns null instead of throwing.
				Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
				if (bitmap != null) {
					return bitmap;
				}
			} catch (OutOfMemoryError e) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			finish();
		} else {
			rootLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_CLOSE:
			finish();
			break;
		case ID_SAVE:
			try {
				if (saving) {
					SystemUtil.getInstance().makeToast(this, "已经保存过了").show();
					break;
				}
				saving = true;
				Date date = new Date(System.currentTimeMillis());
				// The name joins Date fields without padding: getYear counts from 1900, getMonth
				// is 0-based and getDay is the weekday. The current milliseconds mod 100 (0 to 99)
				// follow.
				String fileName = "IMG_" + date.getYear() + date.getMonth() + date.getDay() + date.getHours() + date.getMinutes()
						+ date.getSeconds() + (System.currentTimeMillis() % 100) + ".jpg";
				String path;
				File cameraDir = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/");
				if (!cameraDir.exists()) {
					cameraDir.mkdirs();
				}
				File from = new File(imageUrl);
				savedPath = cameraDir.getAbsolutePath();
				Logger.logVerbose();
				// renameTo moves the source file. On failure the flag is cleared so the user can
				// try again, and no dialog is shown.
				if (!from.renameTo(new File(cameraDir.getAbsolutePath(), fileName))) {
					saving = false;
					break;
				}
				findViewById(ID_SAVE).setEnabled(false);
				path = cameraDir.getAbsolutePath() + "/" + fileName;
				// imageUrl now points at the new location, which onMediaScannerConnected scans and
				// a later share uses.
				imageUrl = path;
				// Scanning starts only after the connection completes, in onMediaScannerConnected;
				// its end is reported in onScanCompleted.
				mediaScanner = new MediaScannerConnection(this, this);
				mediaScanner.connect();
				showDialog(PROGRESS_DIALOG_SAVE);
			} catch (Exception e) {
			}
			break;
		case ID_SHARE:
			ShareRequest request = new ShareRequest();
			request.imageUrl = imageUrl;
			request.shareText = shareText;
			request.submitText = submitText;
			shareTask = new ShareTask(handler, request);
			shareTask.start();
			// The button is disabled here so a second tap cannot start another upload while this
			// one runs.
			findViewById(ID_SHARE).setEnabled(false);
			showDialog(PROGRESS_DIALOG_SHARE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		saving = false;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent it = getIntent();
		submitText = it.getStringExtra("submit");
		shareText = it.getStringExtra("share");
		String src = it.getStringExtra("src");
		adViewKey = it.getStringExtra("adViewKey");
		// src must be present; any value other than local is treated as remote.
		remoteSource = !src.equals("local");
		imageUrl = it.getStringExtra("url");
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		RelativeLayout contentLayout = new RelativeLayout(this);
		android.widget.RelativeLayout.LayoutParams contentParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// Margins are a tenth of the short side on every edge, for example 48 px on a 480 px short
		// side.
		int padding = SystemUtil.getInstance().getShortSide(this) / 10;
		contentParams.setMargins(padding, padding, padding, padding);
		rootLayout.addView(contentLayout, contentParams);
		LinearLayout savelayout = new LinearLayout(this);
		savelayout.setOrientation(LinearLayout.HORIZONTAL);
		// Id 15 is the target of the image area's ABOVE rule, which keeps the image above this
		// button row.
		savelayout.setId(15);
		android.widget.RelativeLayout.LayoutParams buttonRowParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonRowParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonRowParams.setMargins(0, 20, 0, 0);
		contentLayout.addView(savelayout, buttonRowParams);

		String saveImagePath = IMAGE_BASE_PATH + "imocha_saveimage130x36.png";
		String shareImagePath = IMAGE_BASE_PATH + "imocha_shareimage130x36.png";
		String closeImagePath = IMAGE_BASE_PATH + "close_25x25.png";

		String[] saveimage;
		String shareimage;
		int closeIconSize = 0;

		// Short sides under 300 get the smaller button images and a 40 px close button; larger
		// screens get the bigger set and 52 px.
		if (SystemUtil.getInstance().getShortSide(this) < 300) {
			saveImagePath = IMAGE_BASE_PATH + "imocha_saveimage90x25.png";
			shareImagePath = IMAGE_BASE_PATH + "imocha_shareimage90x25.png";
			closeImagePath = IMAGE_BASE_PATH + "close_20x20.png";
			closeIconSize = 40;
			// ImageButton2 takes three image paths; here all three are the same image.
			saveimage = new String[] { saveImagePath, saveImagePath, saveImagePath };
			shareimage = shareImagePath;
		} else {
			saveImagePath = IMAGE_BASE_PATH + "imocha_saveimage210x59.png";
			shareImagePath = IMAGE_BASE_PATH + "imocha_shareimage210x59.png";
			closeImagePath = IMAGE_BASE_PATH + "close_50x50.png";
			closeIconSize = 52;
			saveimage = new String[] { saveImagePath, saveImagePath, saveImagePath };
			shareimage = shareImagePath;
		}

		ImageButton2 saveLayoutButton = new ImageButton2(this);
		saveLayoutButton.setId(ID_SAVE);
		saveLayoutButton.setImages(saveimage);
		saveLayoutButton.setOnClickListener(this);
		// Local images cannot be saved, so the save button is disabled and removed from the
		// layout.
		saveLayoutButton.setEnabled(remoteSource);
		if (!remoteSource)
			saveLayoutButton.setVisibility(View.GONE);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Equal weight splits the row between the visible buttons.
		buttonParams.weight = 1.0f;
		savelayout.addView(saveLayoutButton, buttonParams);

		ImageButton2 shareLayoutButton = new ImageButton2(this);
		shareLayoutButton.setId(ID_SHARE);
		shareLayoutButton.setImages(new String[] { shareimage, shareimage, shareimage });
		shareLayoutButton.setOnClickListener(this);
		savelayout.addView(shareLayoutButton, buttonParams);

		RelativeLayout borderLayout = new RelativeLayout(this);
		android.widget.RelativeLayout.LayoutParams borderParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		borderParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT);
		borderParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
		borderParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
		// The border area fills the space above the button row.
		borderParams.addRule(android.widget.RelativeLayout.ABOVE, 15);
		borderParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
		borderParams.alignWithParent = true;
		contentLayout.addView(borderLayout, borderParams);
		RelativeLayout shadowLayout = new RelativeLayout(this);
		android.widget.RelativeLayout.LayoutParams shadowParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		shadowParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
		borderLayout.addView(shadowLayout, shadowParams);
		ImageView picLayoutView = new ImageView(this);
		picLayoutView.setId(ID_GIF);
		android.widget.RelativeLayout.LayoutParams picParams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		picParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
		picParams.setMargins(15, 30, 15, 30);
		shadowLayout.addView(picLayoutView, picParams);
		// The frame image is optional; without it the shadow layout gets no background.
		Drawable drawable = SystemUtil.getInstance().loadDrawableFromAssets(this, IMAGE_BASE_PATH + "imochaphone_broder.png");
		if (drawable != null) {
			shadowLayout.setBackgroundDrawable(drawable);
		}
		String[] closeimage = new String[] { closeImagePath, closeImagePath, closeImagePath };
		ImageButton2 closeLayoutButton = new ImageButton2(this);
		closeLayoutButton.setImages(closeimage);
		closeLayoutButton.setOnClickListener(this);
		LayoutParams closeParams = new LayoutParams(closeIconSize, closeIconSize);
		closeParams.setMargins(5, 5, 5, 5);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		rootLayout.addView(closeLayoutButton, closeParams);
		// With no url extra, the image view is left empty.
		if (imageUrl != null)
			setImageView(imageUrl, (ImageView) findViewById(ID_GIF));
		// The id is set only after the button is added; onClick routes it to finish through this
		// ID_CLOSE id.
		closeLayoutButton.setId(ID_CLOSE);
		closeLayoutButton.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than the two progress dialogs give null.
		ProgressDialog progressDialog = null;
		switch (id) {
		case PROGRESS_DIALOG_SAVE:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(SAVE_IMAGE);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			break;
		case PROGRESS_DIALOG_SHARE:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(SHARE_IMAGE);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Only the share dialog gets a dismiss listener.
			progressDialog.setOnDismissListener(new PhotoDismissListener(this));
			break;
		}
		return progressDialog;
	}

	@Override
	public void onMediaScannerConnected() {
		// imageUrl was already switched to the saved path in onClick before the connection was
		// opened.
		mediaScanner.scanFile(imageUrl, null);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		onCreateDialog(id);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Only posts a message; the handler decides what happens when the scan ends.
		handler.sendEmptyMessage(HANDLER_SCAN_END);
	}

	private void setImageView(String imgPath, final ImageView imageView) {
		// reqSize is the screen width squared, so the decoded image keeps roughly that many pixels
		// or fewer, about 230400 on a 480 px wide screen.
		Bitmap bitmap = decodeSampledBitmap(imgPath, SystemUtil.getInstance().getScreenWidth(getApplicationContext()) * SystemUtil.getInstance().getScreenWidth(getApplicationContext()));
		imageView.setImageBitmap(bitmap);
	}
}
