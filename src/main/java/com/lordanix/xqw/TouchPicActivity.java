/*
 * Shows one picture, named by the "picurl" extra, in a pager where it can be zoomed, panned and
 * double-tapped. onCreate either decodes a bundled drawable or asks BitmapCache for the bitmap,
 * and passes a LoadListener that appends a late download to mImageList. mImageList is the
 * adapter's only data, and message 0 makes the pager lay out again to show it. The adapter records
 * each page's ImageViewTouch in views, and getCurrentImageView reads that map. One touch listener
 * on the pager feeds both gesture detectors and the pager itself, gated by the mOnScale and
 * mOnPagerScoll flags. mPaused, set in onStop, makes dispatchTouchEvent drop every event.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.touchpic.ImageViewTouch;
import com.lordanix.xqw.touchpic.PagerAdapter;
import com.lordanix.xqw.touchpic.ScaleGestureDetector;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.widget.ViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TouchPicActivity extends BaseActivity {

	private static final String TAG = TouchPicActivity.class.getSimpleName();
	/**
	 * Gap between pages, in dp; onCreate turns it into pixels for the current screen density.
	 */
	private static final int PAGER_MARGIN_DP = 40;
	private ViewPager mViewPager;
	private ImagePagerAdapter mPagerAdapter;
	private int mPosition;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	/**
	 * True from onScaleBegin until 300 ms after onScaleEnd; while set, scroll gestures and pager
	 * paging are not fed.
	 */
	private boolean mOnScale = false;
	/**
	 * Set while the pager is being dragged or reports a scroll; while set, neither detector
	 * receives events.
	 */
	private boolean mOnPagerScoll = false;
	private boolean mControlsShow=false;
	private AsyncHttpTask asyncHttpTask;
	private LinearLayout wait;
	/**
	 * Backing list for ImagePagerAdapter.getCount, so the pager has no page until a bitmap is
	 * added here.
	 */
	private List<Bitmap> mImageList;
	private boolean mPaused;
	private String _URL = "";
	private String from;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touch_image);

		Intent it = getIntent();

		Bundle bundle = it.getExtras();
		_URL = bundle.getString("picurl");
		from = bundle.getString("from");

		mViewPager = (ViewPager) this.findViewById(R.id.viewPager);
		wait = (LinearLayout) this.findViewById(R.id.wait);

		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. density 1.5 gives 40 *
		// 1.5 + 0.5 = 60.5, cast to 60.
		int pagerMarginPixels = (int) (PAGER_MARGIN_DP * density + 0.5f);
		mViewPager.setPageMargin(pagerMarginPixels);
		mViewPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));

		mPagerAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		setupOnTouchListeners(mViewPager);

		mImageList = new ArrayList<Bitmap>();
		try {
			Bitmap bt;
			// When the URL is exactly the domain constant, the bundled drawable is shown instead
			// of fetching anything.
			if (_URL.equals(Constants.PIC_DOMAIN)) {
				bt = BitmapFactory.decodeResource(getResources(),
						R.drawable.touxiang);

			} else {
				bt = BitmapCache.getBitmapSingleTask(getBaseContext(), _URL,
						Constants.sdCachePath, new LoadListener());
			}
			// The loading view stays up while the bitmap is still null; LoadListener.onLoad hides
			// it once a download decodes.
			if (bt != null) wait.setVisibility(View.GONE);

			Message msg = new Message();
			if (bt != null) mImageList.add(bt); // 未缓存时由 LoadListener 在下载后加入
			msg.what = 0;
			// Message 0 requests a layout so the pager sees the list's new size.
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Page 0 is the only page this activity ever fills.
		mPosition = 0;
		mViewPager.setCurrentItem(mPosition, false);

	}

	/**
	 * Requests the activity's _URL through doRequest; any exception is printed and not rethrown.
	 */
	private void loadImage(String imgurl) throws FileNotFoundException {

		try {
			doRequest(_URL);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Cancels a pending task first so only one request is live, shows the loading view, and
	 * commits a GET for the URL; the result arrives in a new LoadListener.
	 */
	private void doRequest(String _URL) {

		if (asyncHttpTask != null) {
			asyncHttpTask.cancel(true);
			asyncHttpTask = null;
		}
		wait.setVisibility(View.VISIBLE);
		asyncHttpTask = new AsyncHttpTask(getBaseContext(), new LoadListener());
		HttpRequsetInfo url = new HttpRequsetInfo();
		url.url = _URL;
		asyncHttpTask.setHttpAction("GET");
		asyncHttpTask.setHttpRequsetInfo(url);
		ConnectionManager.getInstance().commitSession(asyncHttpTask);
	}

	/**
	 * Created on the thread that builds the activity, so requestLayout runs on the UI thread even
	 * when the message is sent from a download callback.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				mViewPager.requestLayout();
				break;
			}

		}
	};

	/**
	 * Callback shared by BitmapCache and AsyncHttpTask; the returned bitmap goes back to the
	 * caller.
	 */
	public class LoadListener implements HttpCallback<Bitmap> {

		@Override
		public void onUnLoad(Bitmap result) {

		}

		@Override
		public Bitmap onLoad(byte[] body) {

			Log.d("success", "!!");
			Bitmap bitmap = null;
			if (!isFinishing()) {
				try {
					if (body != null && body.length > 0) {
						bitmap = BitmapFactory.decodeByteArray(body, 0,
								body.length);
					}

					if (bitmap == null) {

					} else {
						wait.setVisibility(View.GONE);

						Message msg = new Message();
						mImageList.add(bitmap);
						msg.what = 0;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return bitmap;
		}

		@Override
		public void onLoadFail() {
			if (!isFinishing()) {
				Message msg = new Message();
				msg.what = 1;
				warnHandler.sendMessage(msg);
				wait.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns the text after the last "/", e.g. "a/b/c.jpg" gives "c.jpg". String.split drops
	 * trailing empty parts, so "a/b/" gives "b" and "/" gives an empty array, which the length
	 * check turns into "".
	 */
	private String getPositionFileName(String fileUrl) {

		String[] tarr;
		if (StringUtil.isEmpty(fileUrl))
			return "";

		String absFileName = "";
		tarr = fileUrl.split("/");

		if (tarr.length > 0) {
			absFileName = tarr[tarr.length - 1];
		}

		return absFileName;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Holds only the pages currently instantiated; destroyItem removes entries, so lookups can
		 * return null.
		 */
		public Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();

		@Override
		public int getCount() {

			return mImageList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final ImageViewTouch imageView = new ImageViewTouch(
					TouchPicActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			imageView.setBackgroundColor(0xFF000000);
			imageView.setFocusableInTouchMode(true);
			imageView.setImageBitmapResetBase(mImageList.get(position), true);
			((ViewPager) container).addView(imageView);
			views.put(position, imageView);

			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageViewTouch view = (ImageViewTouch) object;
			// The view is cleared before it leaves the pager, so it does not keep its bitmap.
			view.clear();
			((ViewPager) container).removeView(view);
			views.remove(position);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check, because instantiateItem returns the page view itself as the key
			// object.
			return view == (ImageViewTouch) object;
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position, int prePosition) {
			// Re-sets the page being left with its own bitmap and the reset flag, so a zoom or pan
			// there does not persist when the user returns.
			ImageViewTouch preView = mPagerAdapter.views.get(prePosition);
			if (preView != null) {
				preView.setImageBitmapResetBase(
						preView.mBitmapDisplayed.getBitmap(), true);
			}
			mPosition = position;

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Any scroll report marks paging; only onPageScrollStateChanged clears the flag.
			mOnPagerScoll = true;

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// 1: dragging, 2: settling
			if (state == 1) {
				mOnPagerScoll = true;
			} else if (state == 2) {
				mOnPagerScoll = false;
			} else {
				mOnPagerScoll = false;
			}
		}
	};

	private void setupOnTouchListeners(View view) {
		// The scale detector exists only on SDK 7 and later, which is why its use below repeats
		// the version check.
		if (Build.VERSION.SDK_INT >= 7) {
			mScaleGestureDetector = new ScaleGestureDetector(
					TouchPicActivity.this, new MyOnScaleGestureListener());
		}

		mGestureDetector = new GestureDetector(TouchPicActivity.this,
				new MyGestureListener());

		final View.OnTouchListener listener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Touches are ignored until an image is in the list and the loading view is gone.
				if (mImageList.size() > 0) {

					if (wait.getVisibility() == View.GONE) {
						if (!mOnScale && !mOnPagerScoll) {
							mGestureDetector.onTouchEvent(event);
						}
						if (Build.VERSION.SDK_INT >= 7 && !mOnPagerScoll) {
							mScaleGestureDetector.onTouchEvent(event);
						}

						final ImageViewTouch imageView = getCurrentImageView();
						if (!mOnScale
								&& imageView.mBitmapDisplayed.getBitmap() != null) {
							Matrix m = imageView.getImageViewMatrix();
							RectF rect = new RectF(0, 0, imageView.mBitmapDisplayed.getBitmap().getWidth(), imageView.mBitmapDisplayed.getBitmap().getHeight());
							m.mapRect(rect);
							// Let the pager page only when the image does not overflow on both sides
							if (!(rect.right > (imageView.getWidth() + 0.1)
									&& rect.left < -0.1)) {
								try {
									mViewPager.onTouchEvent(event);
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				// The event is always consumed, even when ignored.
				return true;
			}
		};
		view.setOnTouchListener(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// While the activity is stopped, every touch is dropped before any view sees it.
		if (mPaused)
			return true;
		return super.dispatchTouchEvent(m);
	}

	private class MyOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {


		/**
		 * Last scale and focus point from onScale, kept so onScaleEnd can clamp them.
		 */
		float currentScale;
		float currentMiddleX;
		float currentMiddleY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			final ImageViewTouch imageView = getCurrentImageView();
			 Log.d(TAG, "currentScale: " + currentScale + ", maxZoom: " + imageView.mMaxZoom);
			// Clamps into the view's zoom range. Example: max 3 and currentScale 4.5 pass the
			// ratio 4.5 / 3 = 1.5 and 1 to the animated zoom, then record 3 as the scale.
			if (currentScale > imageView.mMaxZoom) {
				imageView.zoomToNoCenterWithAni(currentScale/imageView.mMaxZoom, 1, currentMiddleX, currentMiddleY);
				currentScale = imageView.mMaxZoom;
				imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
			}else if (currentScale < imageView.mMinZoom) {
				imageView.zoomToNoCenterWithAni(currentScale, imageView.mMinZoom, currentMiddleX, currentMiddleY);
				currentScale = imageView.mMinZoom;
				imageView.zoomToNoCenterValue(currentScale, currentMiddleX, currentMiddleY);
			}else {
				imageView.zoomToNoCenter(currentScale, currentMiddleX, currentMiddleY);
			}
			imageView.center(true, true);
			// Clear the scaling flag after a short delay
			imageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mOnScale = false;
				}
			}, 300);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {
			final ImageViewTouch imageView = getCurrentImageView();
			
			// The factor is relative to the current scale, e.g. 2.0 * 1.1 = 2.2.
			float scale = imageView.getScale() * detector.getScaleFactor();
			currentScale = scale;
			currentMiddleX = mx;
			currentMiddleY = my;

			if (detector.isInProgress()) {
				imageView.zoomToNoCenter(scale, mx, my);
			}
			return true;
		}
	}
	
	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (!mOnScale) {
				if (mPaused) {
					return false;
				}
				final ImageViewTouch imageView = getCurrentImageView();
				// GestureDetector reports distance as previous position minus current, so the
				// values are negated to move the image with the finger.
				imageView.panBy(-distanceX, -distanceY);
				imageView.center(true, true);
				imageView.center(true, true);

			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused) {
				return false;
			}
			final ImageViewTouch imageView = getCurrentImageView();
			// Below base zoom 1, a double tap toggles between 1 and 3x at the tap point, using 2
			// as the threshold. Otherwise the threshold is the midpoint of min and max: with 1 and
			// 3, a scale of 2.5 goes to 1 and a scale of 1.2 zooms to 3 at the tap.
			if (imageView.mBaseZoom < 1f) {
				if (imageView.getScale() > 2f) {
					imageView.zoomTo(1f);
				} else {
					imageView.zoomToPoint(3f, e.getX(), e.getY());
				}
			} else {
				if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2f) {
					imageView.zoomTo(imageView.mMinZoom);
				} else {
					imageView.zoomToPoint(imageView.mMaxZoom, e.getX(),
							e.getY());
				}
			}
			return true;
		}

	}

	protected void onDestroy() {
		// Only the current page is cleared here; it is null when that page is not instantiated.
		final ImageViewTouch view = getCurrentImageView();
		if (view != null) {
			view.clear();
		}
		super.onDestroy();
	}

	private ImageViewTouch getCurrentImageView() {

		// Null when the pager's current item has no entry in views.
		return mPagerAdapter.views.get(mViewPager.getCurrentItem());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return false;
	}

	protected void onPause() {

		super.onPause();
		// Ends the analytics session and page timing that onResume started.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("TouchPicActivity"); 
	}

	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("TouchPicActivity"); 
	}

	@Override
	public void onStart() {
		super.onStart();
		// Lets dispatchTouchEvent pass touches again.
		mPaused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// From here until onStart, dispatchTouchEvent drops all touches.
		mPaused = true;
	}

}
