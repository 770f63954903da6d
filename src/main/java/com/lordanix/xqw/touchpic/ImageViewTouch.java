package com.lordanix.xqw.touchpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片。图片先按视图大小整体缩放居中（基础矩阵，比例 mBaseZoom），
 * 用户的缩放和拖动记在附加矩阵里；getScale 是附加矩阵的比例，1 表示刚好整张显示。
 * 手势由所在界面处理，再调用这里的 zoomTo、panBy、center 等方法。
 */
public class ImageViewTouch extends ImageView {

	/** 动画时长（毫秒） */
	private static final long ANIM_DURATION = 200;

	/** 正在显示的图片 */
	public final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();

	/** 整张显示时图片像素的缩放比例：小于 1 表示图片比视图大，被缩小了 */
	public float mBaseZoom = 1f;
	/** getScale 的下限和上限 */
	public float mMinZoom = 1f;
	public float mMaxZoom = 3f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	/** 缩放动画：显示比例从 mAniFrom 变到 mAniTo 倍的附加矩阵，以 (mAniX, mAniY) 为中心 */
	private boolean mAnimating;
	private long mAniStart;
	private float mAniFrom, mAniTo, mAniX, mAniY;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * 换图片并重新计算基础矩阵；resetSupp 为 true 时清掉用户的缩放和拖动。
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mAnimating = false;
		mBitmapDisplayed.mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setupBase();
		applyMatrix();
	}

	/** 去掉图片（不回收，图片可能还在缓存里） */
	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			setupBase();
			applyMatrix();
		}
	}

	/** 按视图大小把图片整体缩放居中 */
	private void setupBase() {
		mBaseMatrix.reset();
		Bitmap bitmap = mBitmapDisplayed.mBitmap;
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float scale = Math.min(viewWidth / w, viewHeight / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
		mBaseZoom = scale;
		mMinZoom = 1f;
		// 至少能放大到三倍，也至少能看到两倍原图像素
		mMaxZoom = Math.max(3f, 2f / scale);
	}

	/** 基础矩阵乘附加矩阵：图片像素到视图坐标 */
	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** 用户缩放比例，1 表示整张显示 */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void applyMatrix() {
		if (mAnimating) {
			// 动画帧自己画
			return;
		}
		setImageMatrix(getImageViewMatrix());
		invalidate();
	}

	/** 以 (centerX, centerY) 为中心把附加矩阵缩放到 scale */
	private void scaleSupp(float scale, float centerX, float centerY) {
		float current = getScale();
		if (current <= 0) {
			return;
		}
		float delta = scale / current;
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
	}

	/** 以视图中心缩放到 scale，再把图片拉回视图 */
	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/** 以点 (x, y) 为中心缩放到 scale，再把图片拉回视图 */
	public void zoomToPoint(float scale, float x, float y) {
		if (mBitmapDisplayed.mBitmap == null) {
			return;
		}
		scaleSupp(scale, x, y);
		center(true, true);
	}

	/** 以点 (x, y) 为中心缩放到 scale，不调整位置（双指缩放进行中用） */
	public void zoomToNoCenter(float scale, float x, float y) {
		if (mBitmapDisplayed.mBitmap == null) {
			return;
		}
		scaleSupp(scale, x, y);
		applyMatrix();
	}

	/**
	 * 和 zoomToNoCenter 一样设定比例；动画进行中时只记下数值，由动画帧显示。
	 */
	public void zoomToNoCenterValue(float scale, float x, float y) {
		zoomToNoCenter(scale, x, y);
	}

	/**
	 * 回弹动画：以 (x, y) 为中心，显示比例从最终比例的 from 倍渐变到 to 倍。
	 * 最终比例由随后的 zoomToNoCenterValue / center 设定，动画每一帧都以它为准。
	 */
	public void zoomToNoCenterWithAni(float from, float to, float x, float y) {
		if (mBitmapDisplayed.mBitmap == null || from <= 0 || to <= 0) {
			return;
		}
		mAniFrom = from;
		mAniTo = to;
		mAniX = x;
		mAniY = y;
		mAniStart = SystemClock.uptimeMillis();
		mAnimating = true;
		post(mAniStep);
	}

	private final Runnable mAniStep = new Runnable() {
		public void run() {
			if (!mAnimating) {
				return;
			}
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mAniStart) / (float) ANIM_DURATION);
			float ratio = mAniFrom + (mAniTo - mAniFrom) * t;
			Matrix m = new Matrix(getImageViewMatrix());
			m.postScale(ratio, ratio, mAniX, mAniY);
			setImageMatrix(m);
			invalidate();
			if (t < 1f) {
				postDelayed(this, 16);
			} else {
				mAnimating = false;
				applyMatrix();
			}
		}
	};

	/**
	 * 把图片拉回视图：某方向比视图小时在该方向居中，比视图大时不留空边。
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.mBitmap;
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (horizontal) {
			deltaX = delta(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			deltaY = delta(rect.top, rect.bottom, getHeight());
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
		applyMatrix();
	}

	private static float delta(float start, float end, int size) {
		float length = end - start;
		if (length < size) {
			return (size - length) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/** 拖动 */
	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/** 正在显示的图片 */
	public static class DisplayedBitmap {
		private Bitmap mBitmap;

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}
}
