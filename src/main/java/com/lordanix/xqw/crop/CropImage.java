/*
 * Lets the user crop an image chosen through the Intent's data URI and returns the result to the
 * caller. onCreate reads the options and loads the image with loadBitmap, subsampling it to at
 * most 1024 pixels per side. It then hands the image to CropImageView, which stores the crop box
 * in bitmap pixels and changes it through touch. On save, onSaveClicked asks the view for the
 * clipped box, draws that region into a new bitmap no larger than 400 pixels per side, masks it to
 * an oval in circle mode and finishes with RESULT_OK.
 */
package com.lordanix.xqw.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lordanix.xqw.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪图片。Intent 的 data 是图片地址；extras：aspectX、aspectY 是裁剪框的宽高比（没有时不限），
 * circleCrop 为 "true" 时取框内的椭圆。拖动框内移动裁剪框，拖动四角改变大小。
 * 保存时返回 RESULT_OK，extras 的 "data" 是裁剪出的 Bitmap；放弃时返回 RESULT_CANCELED。
 */
public class CropImage extends Activity {

	/** 读入图片的最大边长（像素） */
	private static final int MAX_INPUT_SIDE = 1024;
	/** 返回图片的最大边长：Intent 只能带小图 */
	private static final int MAX_OUTPUT_SIDE = 400;

	/**
	 * The activity and the view hold the same Bitmap, so the crop rectangle from the view indexes
	 * this exact image when saving.
	 */
	private CropImageView mImageView;
	private Bitmap mBitmap;
	/**
	 * Read again in onSaveClicked, so the saved image and the on-screen oval use the same setting.
	 */
	private boolean mCircleCrop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		mImageView = (CropImageView) findViewById(R.id.image);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Bundle.getInt returns 0 for a missing key, so leaving out either extra gives a free
		// aspect ratio, as with no extras at all.
		int aspectX = 0, aspectY = 0;
		if (extras != null) {
			mCircleCrop = "true".equals(extras.getString("circleCrop"));
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
		}

		mBitmap = loadBitmap(intent.getData());
		// A missing URI or an undecodable image ends the activity as cancelled before the view
		// ever gets a bitmap, so the view never draws or handles touch without one.
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mImageView.setImage(mBitmap, aspectX, aspectY, mCircleCrop);

		((Button) findViewById(R.id.discard)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSaveClicked();
			}
		});
	}

	/** 读图片，过大时按 2 的倍数缩小 */
	private Bitmap loadBitmap(Uri uri) {
		// A null URI is treated like an unreadable image: the caller cancels.
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass decodes only the size into outWidth/outHeight and allocates no
			// pixels.
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The bounds pass has consumed the stream, so it is closed here and the URI is opened
			// again for the real decode.
			in.close();
			int sample = 1;
			// Integer division picks the smallest power of two that brings the long side to 1024
			// or less. For example, 3000x2000 tries 3000/1 and 3000/2=1500, both over 1024, then
			// stops at 3000/4=750, giving sample 4.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_INPUT_SIDE) {
				sample *= 2;
			}
			// New options clear inJustDecodeBounds; reusing the old object would again return only
			// the size.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			// decodeStream returns null if the data is not an image, which makes onCreate cancel.
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onSaveClicked() {
		// The rectangle is in bitmap pixels, rounded and clipped to the image by getCropRect.
		Rect r = mImageView.getCropRect();
		int width = r.width();
		int height = r.height();
		// An empty rectangle makes Save do nothing, and the activity stays open.
		if (width <= 0 || height <= 0) {
			return;
		}
		// The scale is capped at 1, so small crops are never enlarged. For example, an 800x600
		// crop gives min(1, 400/800)=0.5 and so 400x300, while a 300x200 crop stays 300x200.
		float scale = Math.min(1f, MAX_OUTPUT_SIDE / (float) Math.max(width, height));
		// The floor of 1 stops a very thin crop from rounding to a zero-sized bitmap, which
		// createBitmap would reject.
		int outWidth = Math.max(1, Math.round(width * scale));
		int outHeight = Math.max(1, Math.round(height * scale));

		Bitmap cropped = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropped);
		Rect dst = new Rect(0, 0, outWidth, outHeight);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (mCircleCrop) {
			// 先画椭圆，再只在椭圆里画图片，椭圆外透明
			canvas.drawOval(new RectF(dst), paint);
			// SRC_IN keeps the bitmap's pixels only where the oval already has alpha, so the
			// corners stay transparent in the ARGB_8888 result.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		// The source rectangle r is scaled into dst, so the subsampling of the image and the
		// downscale of the output happen in this one draw.
		canvas.drawBitmap(mBitmap, r, dst, paint);

		Intent data = new Intent();
		// Callers read the cropped bitmap from the extra named "data".
		data.putExtra("data", cropped);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 显示图片和裁剪框。裁剪框按图片像素记录，显示时换算到视图坐标；框外变暗。
	 */
	public static class CropImageView extends View {

		/** 手指离角多近算按住角（dp） */
		private static final float HANDLE_SLOP_DP = 24;
		/** 裁剪框最小边长（dp，按视图坐标） */
		private static final float MIN_SIZE_DP = 40;

		private Bitmap mBitmap;
		/**
		 * Stored as floats so the ratio math in setImage and dragCorner is not integer division; 0
		 * means no ratio.
		 */
		private float mAspectX, mAspectY;
		private boolean mCircle;
		/** 裁剪框（图片像素坐标） */
		private final RectF mCrop = new RectF();
		/** 图片像素到视图坐标 */
		private final Matrix mMatrix = new Matrix();
		/**
		 * Factor from bitmap pixels to view pixels. onTouchEvent divides drag deltas by it and
		 * dragCorner uses it for the minimum size.
		 */
		private float mScale = 1f;

		private final Paint mDimPaint = new Paint();
		private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		/**
		 * Turns the dp constants into pixels for the slop, the minimum size, the stroke width and
		 * the handle radius.
		 */
		private final float mDensity;

		/** 拖动方式：不动、移动、拖某个角（0 左上 1 右上 2 右下 3 左下） */
		private static final int NONE = -2, MOVE = -1;
		/**
		 * NONE, MOVE or a corner index 0–3 chosen at ACTION_DOWN; it decides how each ACTION_MOVE
		 * changes mCrop.
		 */
		private int mMode = NONE;
		/**
		 * The previous touch point, needed because MOVE applies relative deltas.
		 */
		private float mLastX, mLastY;

		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mDensity = context.getResources().getDisplayMetrics().density;
			// Paints used by onDraw: the dim paint fills the area outside the box, the frame paint
			// strokes the box and the handle paint fills the corner dots.
			mDimPaint.setColor(0x99000000);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(2 * mDensity);
			mFramePaint.setColor(0xFFFF8A00);
			mHandlePaint.setColor(0xFFFF8A00);
		}

		/** aspectX 或 aspectY 为 0 时不限比例 */
		void setImage(Bitmap bitmap, int aspectX, int aspectY, boolean circle) {
			// Sets the image and options and places a starting crop box. For example, a 1000x500
			// bitmap with ratio 1:1 gives 1000*1 > 500*1, so cw=500, ch=500, scaled by 0.8 to
			// 400x400, placed at (300,50)-(700,450).
			mBitmap = bitmap;
			mAspectX = aspectX;
			mAspectY = aspectY;
			mCircle = circle;
			float w = bitmap.getWidth();
			float h = bitmap.getHeight();
			// 初始框：合乎比例、能放进图片的最大框的八成，居中
			float cw = w, ch = h;
			if (hasAspect()) {
				// Compares w/h with aspectX/aspectY by cross-multiplying; the image side that is
				// relatively longer gets shortened to match the ratio.
				if (w * mAspectY > h * mAspectX) {
					cw = h * mAspectX / mAspectY;
				} else {
					ch = w * mAspectY / mAspectX;
				}
			}
			cw *= 0.8f;
			ch *= 0.8f;
			mCrop.set((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
			// The view may already have a size here; if not, onSizeChanged builds the matrix
			// later.
			setupMatrix();
			invalidate();
		}

		private boolean hasAspect() {
			// Both parts must be positive; a single zero turns the ratio off, which also avoids
			// dividing by zero below.
			return mAspectX > 0 && mAspectY > 0;
		}

		/** 裁剪框（图片像素，取整并限制在图片内） */
		Rect getCropRect() {
			Rect r = new Rect();
			// round gives whole pixels; intersect then keeps the edges inside the bitmap even if
			// rounding pushed them out.
			mCrop.round(r);
			r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			return r;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The fit-and-center matrix depends on the view size, so it is rebuilt whenever the
			// size changes.
			setupMatrix();
		}

		/** 图片整体缩放到视图里居中 */
		private void setupMatrix() {
			mMatrix.reset();
			// Without a bitmap or a laid-out size the matrix stays identity and mScale keeps its
			// last value.
			if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
				return;
			}
			float w = mBitmap.getWidth();
			float h = mBitmap.getHeight();
			// The image is scaled to fit and centered. For example, a 1080x1500 view with a
			// 1000x500 bitmap gives scale min(1.08, 3.0)=1.08, so the image is 1080x540 and is
			// shifted down by (1500-540)/2=480.
			mScale = Math.min(getWidth() / w, getHeight() / h);
			mMatrix.postScale(mScale, mScale);
			mMatrix.postTranslate((getWidth() - w * mScale) / 2f, (getHeight() - h * mScale) / 2f);
		}

		private RectF cropOnScreen() {
			// The rectangle is copied so mapRect does not overwrite the crop box stored in bitmap
			// pixels.
			RectF r = new RectF(mCrop);
			mMatrix.mapRect(r);
			return r;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBitmap == null) {
				return;
			}
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

			RectF r = cropOnScreen();
			Path outside = new Path();
			// With even-odd fill the inner shape becomes a hole, so only the area outside the box
			// or oval is dimmed.
			outside.setFillType(Path.FillType.EVEN_ODD);
			outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			if (mCircle) {
				outside.addOval(r, Path.Direction.CW);
			} else {
				outside.addRect(r, Path.Direction.CW);
			}
			canvas.drawPath(outside, mDimPaint);

			// The rectangle frame is always drawn; in circle mode the oval is drawn inside it as
			// well.
			canvas.drawRect(r, mFramePaint);
			if (mCircle) {
				canvas.drawOval(r, mFramePaint);
			}
			// The handles sit exactly on the corners that hit() tests.
			float radius = 6 * mDensity;
			canvas.drawCircle(r.left, r.top, radius, mHandlePaint);
			canvas.drawCircle(r.right, r.top, radius, mHandlePaint);
			canvas.drawCircle(r.right, r.bottom, radius, mHandlePaint);
			canvas.drawCircle(r.left, r.bottom, radius, mHandlePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mBitmap == null) {
				return false;
			}
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false for a touch outside the box tells Android the view does not want
				// the rest of this gesture.
				mMode = hit(x, y);
				mLastX = x;
				mLastY = y;
				return mMode != NONE;
			case MotionEvent.ACTION_MOVE:
				if (mMode == MOVE) {
					// Deltas are divided by mScale because the view moves in screen pixels but
					// mCrop is in bitmap pixels.
					moveBy((x - mLastX) / mScale, (y - mLastY) / mScale);
				} else if (mMode >= 0) {
					// A corner drag uses the absolute finger position rather than a delta, so the
					// corner follows the finger.
					dragCorner(mMode, x, y);
				}
				mLastX = x;
				mLastY = y;
				// Every move redraws, even when mode is NONE.
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clearing the mode means a later stray move changes nothing until a new
				// ACTION_DOWN.
				mMode = NONE;
				return true;
			}
			return true;
		}

		/** 按在哪：角、框内或框外 */
		private int hit(float x, float y) {
			RectF r = cropOnScreen();
			// Corners are tested before the inside, and in order 0–3, so when the box is small and
			// slop squares overlap, the first corner wins over moving.
			float slop = HANDLE_SLOP_DP * mDensity;
			float[][] corners = { { r.left, r.top }, { r.right, r.top }, { r.right, r.bottom },
					{ r.left, r.bottom } };
			for (int i = 0; i < 4; i++) {
				if (Math.abs(x - corners[i][0]) <= slop && Math.abs(y - corners[i][1]) <= slop) {
					return i;
				}
			}
			return r.contains(x, y) ? MOVE : NONE;
		}

		/** 移动裁剪框（图片像素），不出图片 */
		private void moveBy(float dx, float dy) {
			float w = mBitmap.getWidth();
			float h = mBitmap.getHeight();
			// The delta is clamped so the box stops at the image edge without changing size. For
			// example, with left=10 a dx of -30 becomes -10.
			dx = Math.max(-mCrop.left, Math.min(w - mCrop.right, dx));
			dy = Math.max(-mCrop.top, Math.min(h - mCrop.bottom, dy));
			mCrop.offset(dx, dy);
		}

		/** 把角 corner 拖到视图坐标 (x, y)，对角不动，保持比例，不出图片 */
		private void dragCorner(int corner, float x, float y) {
			float[] p = { x, y };
			Matrix inverse = new Matrix();
			mMatrix.invert(inverse);
			// The touch point is mapped back to bitmap pixels through the inverted view matrix.
			inverse.mapPoints(p);
			float w = mBitmap.getWidth();
			float h = mBitmap.getHeight();
			// 对角
			float ax = (corner == 0 || corner == 3) ? mCrop.right : mCrop.left;
			float ay = (corner == 0 || corner == 1) ? mCrop.bottom : mCrop.top;
			float sx = (corner == 0 || corner == 3) ? -1 : 1;
			float sy = (corner == 0 || corner == 1) ? -1 : 1;
			// 向外可用的最大宽高
			float maxW = sx > 0 ? w - ax : ax;
			float maxH = sy > 0 ? h - ay : ay;
			// The minimum is 40dp turned into bitmap pixels. For example, density 2 at scale 0.5
			// gives 40*2/0.5=160 pixels.
			float min = MIN_SIZE_DP * mDensity / mScale;

			// Dragging past the anchor gives a negative size, which is raised to min, so the box
			// never flips over.
			float newW = Math.max(min, Math.min(maxW, (p[0] - ax) * sx));
			float newH = Math.max(min, Math.min(maxH, (p[1] - ay) * sy));
			if (hasAspect()) {
				// 以变化大的一边为准，另一边按比例
				if (newW * mAspectY > newH * mAspectX) {
					newH = newW * mAspectY / mAspectX;
				} else {
					newW = newH * mAspectX / mAspectY;
				}
			}
			// 整体缩到放得下
			float fit = Math.min(1f, Math.min(maxW / newW, maxH / newH));
			newW *= fit;
			newH *= fit;
			// The box is rebuilt from the fixed anchor, so only the dragged corner moves.
			float left = sx > 0 ? ax : ax - newW;
			float top = sy > 0 ? ay : ay - newH;
			mCrop.set(left, top, left + newW, top + newH);
		}
	}
}
