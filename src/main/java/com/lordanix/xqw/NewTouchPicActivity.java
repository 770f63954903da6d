/*
 * Shows a single picture, whose URL comes from the "picurl" extra, as a zoomable ImageViewTouch
 * page inside a ViewPager. The inner adapter builds one page per entry in URLS, shows the default
 * picture first, then asks BitmapCache for the real image, either from cache at once or later
 * through a callback. The wait layout is hidden as soon as a real bitmap is shown. Touches are
 * swallowed between onStop and onStart, and the current page's view is cleared in onDestroy.
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.touchpic.ImageViewTouch;
import com.lordanix.xqw.touchpic.PagerAdapter;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.widget.ViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class NewTouchPicActivity extends BaseActivity {

    private static final String TAG = NewTouchPicActivity.class.getSimpleName();

    private LinearLayout wait;

    private ViewPager mViewPager;

    /**
     * Starts as the default picture; the page-change listener overwrites it with the selected
     * page's displayed bitmap.
     */
    private Bitmap currectBitmap;

    private ImagePagerAdapter mPagerAdapter;

    /**
     * Holds just the one URL from the intent, so the pager has a single page.
     */
    private String[] URLS;

    private boolean mOnScale = false;

    private boolean mOnPagerScoll = false;

    private boolean mControlsShow = false;

    /**
     * Set true in onStop and false in onStart; dispatchTouchEvent reads it.
     */
    private boolean mPaused;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_image);

        Bitmap dfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
        currectBitmap = dfBitmap;

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        wait = (LinearLayout) findViewById(R.id.wait);

        wait.setVisibility(View.VISIBLE);

        new Bundle();
        Intent intent = getIntent();

        // Assumes the intent carries extras; the single URL fills URLS, so getCount returns 1.
        String picUrl = intent.getExtras().getString("picurl");
        URLS =new String[]{picUrl};
        mPagerAdapter = new ImagePagerAdapter();

        mViewPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        mPaused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mPaused = true;
    }

    @Override

    public boolean dispatchTouchEvent(MotionEvent m) {

        // While paused, touch events are swallowed
        if (!mPaused) {
            return super.dispatchTouchEvent(m);
        } else {
            // Returning true reports the event as consumed, so no child view receives it.
            return true;
        }

    }

    @Override
    protected void onDestroy() {
        try {
            // Null when the current position has no live page in the adapter's views map.
            ImageViewTouch imageView = getCurrentImageView();
            if (imageView != null) {
                imageView.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
        Log.i("TstxPic", "TstxPic Destory");
    }

    private ImageViewTouch getCurrentImageView() {
        // The views map holds only pages between instantiateItem and destroyItem, so this lookup
        // can return null.
        return mPagerAdapter.views.get(mViewPager.getCurrentItem());
    }

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 triggers a relayout of the pager; other codes are ignored.
                    mViewPager.requestLayout();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Live pages by position, added in instantiateItem and removed in destroyItem.
         */
        public Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();


        @Override

        public int getCount() {
            return URLS.length;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            final ImageViewTouch imageView = new ImageViewTouch(NewTouchPicActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setFocusableInTouchMode(true);

            Bitmap dfBitmap = BitmapFactory.decodeResource(NewTouchPicActivity.this.getResources(), R.drawable.default_pic);
            // The default picture is shown first, so the page is not blank while loading.
            imageView.setImageBitmapResetBase(dfBitmap, true);
            // A non-null, non-recycled bitmap returned here is used at once; otherwise the default
            // stays, and the callback below may replace it when the download finishes.
            Bitmap bitmap = BitmapCache.getBitmapSingleTask(getBaseContext(), URLS[position], Constants.picCachePath, new HttpCallback<Bitmap>() {

                @Override
                public Bitmap onLoad(byte[] result) {
                    Log.d("success", "!!");
                    Bitmap bitmap = null;
                    // After the activity starts finishing, the result is ignored and null is
                    // returned.
                    if (isFinishing()) {
                        return bitmap;
                    }
                    try {
                        if (result != null && result.length > 0)
                            bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            wait.setVisibility(View.GONE);
                            imageView.setImageBitmapResetBase(bitmap, true);
                        } else {
                            // Empty, undecodable or recycled results fall back to the default
                            // picture, and the wait layout stays visible.
                            imageView.setImageBitmapResetBase(dfBitmap, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return bitmap;

                }

                @Override
                public void onUnLoad(Bitmap result) {
                }

                @Override
                public void onLoadFail() {
                    Log.d("exception", "!!");
                    if (isFinishing()) {
                        return;
                    }
                }
            });
            if (bitmap != null && !bitmap.isRecycled()) {
                wait.setVisibility(View.GONE); // 缓存里的图片不再回调
                imageView.setImageBitmapResetBase(bitmap, true);
            } else {
                imageView.setImageBitmapResetBase(dfBitmap, true);
            }
            ((ViewPager) container).addView(imageView);
            views.put(position, imageView);
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ImageViewTouch imageView = (ImageViewTouch) object;
            // Clears the page before removing it from the pager and the map, so
            // getCurrentImageView no longer finds it.
            imageView.clear();
            ((ViewPager) container).removeView(imageView);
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
            return view == ((ImageViewTouch) object);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position, int prePosition) {
            ImageViewTouch imageView = mPagerAdapter.views.get(position);
            if (imageView != null) {
                // Records the selected page's displayed bitmap, if that page is still live, and
                // its position.
                currectBitmap = imageView.mBitmapDisplayed.getBitmap();
            }
            mPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mOnPagerScoll = true;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 1 marks the pager as scrolling; every other state clears the flag.
            if (state == 1) {
                mOnPagerScoll = true;
            } else if (state == 2) {
                mOnPagerScoll = false;
            } else {
                mOnPagerScoll = false;
            }
        }
    };

    private int mPosition = 0;

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("NewTouchPicActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("NewTouchPicActivity");
    }
}
