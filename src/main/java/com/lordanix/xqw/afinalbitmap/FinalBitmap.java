/*
 * Loads images from URLs into views. display first checks a shared LRU memory cache. On a miss it
 * shows the loading placeholder, then downloads and decodes the image on a pool thread, caches it,
 * and posts the result to the main thread. A static weak map from each view to the url it last
 * requested lets a finished download skip a view that has since been asked for a different url,
 * which matters for recycled list rows. The cache, thread pool, downloader and that map are shared
 * by all instances; placeholders belong to each instance.
 */
package com.lordanix.xqw.afinalbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络图片加载: 先查内存缓存, 没有则显示加载中图片, 在后台线程下载、解码并放入缓存,
 * 再在主线程上显示(失败时显示加载失败图片)。
 * 所有实例共用一个内存缓存和下载线程池。
 */
public class FinalBitmap {
	/**
	 * The capacity is in bytes: one eighth of the heap limit, e.g. 32 MB when maxMemory is 256 MB.
	 * sizeOf in LruMemoryCache charges each bitmap's byte count against it.
	 */
	private static final IMemoryCache memoryCache = new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));
	private static final Downloader downloader = new HttpDownloader();
	/**
	 * At most three downloads run at once and further requests wait in the queue; daemon threads
	 * do not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FinalBitmap");
			thread.setDaemon(true);
			return thread;
		}
	});
	/** 每个 View 当前要显示的 url, 只在主线程中读写; 列表中复用的 View 只显示最后一次请求的图片 */
	private static final Map<View, String> viewUrls = new WeakHashMap<View, String>();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Displayer displayer = new SimpleDisplayer();
	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();

	private FinalBitmap(Context context) {
		// Keeping the application context rather than the caller's context means the instance does
		// not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	/** 设置加载中显示的图片 */
	public void configLoadingImage(int resId) {
		// The resource is decoded once here, and the same bitmap is reused for every later display
		// call.
		displayConfig.setLoadingBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
	}

	/** 设置加载失败显示的图片 */
	public void configLoadfailImage(int resId) {
		displayConfig.setLoadfailBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
	}

	/** 在 view 上显示 url 的图片; ImageView 设为图片内容, 其他 View 设为背景 */
	public void display(final View view, final String url) {
		// Recorded before any early return, so even an empty or cached url replaces an older
		// pending url for this view, and that older download's result is dropped.
		viewUrls.put(view, url);
		if (TextUtils.isEmpty(url)) {
			// A null or empty url goes straight to the failure placeholder without touching the
			// cache or the network; with no failure image configured, the view keeps whatever it
			// showed before.
			displayer.loadFailDisplay(view, displayConfig.getLoadfailBitmap());
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			displayer.loadCompletedisplay(view, bitmap, displayConfig);
			return;
		}
		if (displayConfig.getLoadingBitmap() != null) {
			// Without a loading image, a recycled view keeps showing its previous item's bitmap
			// until this download finishes.
			SimpleDisplayer.setBitmap(view, displayConfig.getLoadingBitmap());
		}
		executor.execute(new Runnable() {
			public void run() {
				Bitmap loaded = null;
				// Runs on a pool thread; download returns null on any IOException or on a status
				// other than 200.
				byte[] data = downloader.download(url);
				if (data != null && data.length > 0) {
					// decodeByteArray returns null for bytes that are not an image, which then
					// takes the failure path.
					loaded = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				if (loaded != null) {
					// Only successful decodes are cached, so a url that failed is tried again on
					// the next display call.
					memoryCache.put(url, loaded);
				}
				final Bitmap result = loaded;
				// Views may only be changed on the main thread, so the result is posted to the
				// handler bound to the main looper.
				handler.post(new Runnable() {
					public void run() {
						// View 已被复用去显示别的 url 时不再显示
						if (!url.equals(viewUrls.get(view))) {
							return;
						}
						if (result != null) {
							displayer.loadCompletedisplay(view, result, displayConfig);
						} else {
							displayer.loadFailDisplay(view, displayConfig.getLoadfailBitmap());
						}
					}
				});
			}
		});
	}

	/** 显示器: ImageView 设置图片, 其他 View 设置背景; 失败图片为 null 时不改动 View */
	private static class SimpleDisplayer implements Displayer {

		/**
		 * The config argument is not read; the bitmap is set as it is.
		 */
		public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
			setBitmap(imageView, bitmap);
		}

		public void loadFailDisplay(View imageView, Bitmap bitmap) {
			if (bitmap != null) {
				setBitmap(imageView, bitmap);
			}
		}

		/**
		 * display also calls this directly for the loading image. A view that is not an ImageView
		 * gets the bitmap as its background, which fills the view's bounds.
		 */
		static void setBitmap(View view, Bitmap bitmap) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
			}
		}
	}

	/** HTTP 下载器, 失败时返回 null */
	private static class HttpDownloader implements Downloader {

		public byte[] download(String urlString) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(urlString).openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				// Any status other than 200, e.g. 404 or 304, gives null, and display then shows
				// the failure placeholder.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					// The whole body is read into memory before decoding, with no size limit.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					return out.toByteArray();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The error only becomes a null result; the stack trace goes to the log.
				return null;
			} finally {
				if (conn != null) {
					// Runs on every path, including the early null return for a non-200 status.
					conn.disconnect();
				}
			}
		}
	}

	/** 按图片字节数计算大小的 LRU 内存缓存 */
	private static class LruMemoryCache implements IMemoryCache {
		private final LruCache<String, Bitmap> cache;

		LruMemoryCache(int maxBytes) {
			cache = new LruCache<String, Bitmap>(maxBytes) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Sizing by bytes makes the constructor's limit a byte budget; e.g. a 100×100
					// ARGB_8888 bitmap counts as 40,000.
					return bitmap.getByteCount();
				}
			};
		}

		public void put(String key, Bitmap bitmap) {
			cache.put(key, bitmap);
		}

		public Bitmap get(String key) {
			return cache.get(key);
		}

		public void remove(String key) {
			cache.remove(key);
		}

		public void evictAll() {
			cache.evictAll();
		}
	}
}
