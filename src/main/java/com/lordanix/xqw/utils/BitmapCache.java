package com.lordanix.xqw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;

import java.io.File;

/**
 * 网络图片缓存：内存 LRU，其次是 folder 下的文件，都没有时后台下载。
 * 在主线程调用，回调也在主线程（AsyncHttpTask 的 Handler 绑定创建它的线程）。
 * 下载成功后字节先存进 folder，再调用 cb.onLoad(bytes)，由调用者解码并显示；
 * onLoad 返回的图片放进内存缓存（返回 null 则不放，下次从文件读）。失败时调用 cb.onLoadFail()。
 */
public class BitmapCache {

	private static final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	/**
	 * 返回内存或文件里的图片；都没有时返回 null 并开始下载。
	 */
	public static Bitmap getBitmapWithLruCache(Context context, final String url, String folder,
			final HttpCallback<Bitmap> cb) {
		Bitmap bitmap = lruCache.get(url);
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				return bitmap;
			}
			lruCache.remove(url);
		}
		bitmap = readFile(folder, url);
		if (bitmap != null) {
			lruCache.put(url, bitmap);
			return bitmap;
		}
		download(context, url, folder, new HttpCallback<Bitmap>() {
			@Override
			public Bitmap onLoad(byte[] pkg) {
				Bitmap result = cb.onLoad(pkg);
				if (result != null) {
					lruCache.put(url, result);
				}
				return result;
			}

			@Override
			public void onLoadFail() {
				cb.onLoadFail();
			}

			@Override
			public void onUnLoad(Bitmap t) {
			}
		});
		return null;
	}

	/**
	 * 同上，但不用内存缓存：返回文件里的图片；没有时返回 null 并开始下载。
	 */
	public static Bitmap getBitmapSingleTask(Context context, String url, String folder,
			HttpCallback<Bitmap> cb) {
		Bitmap bitmap = readFile(folder, url);
		if (bitmap != null) {
			return bitmap;
		}
		download(context, url, folder, cb);
		return null;
	}

	/**
	 * 同 getBitmapWithLruCache，但图片一律交给 cb.onUnLoad(bitmap)：内存或文件里有时立即调用；
	 * 否则下载后在这里解码再调用（cb.onLoad 不用）。下载失败时调用 cb.onLoadFail()。
	 */
	public static void getBitmapLruCache(Context context, String url, String folder,
			final HttpCallback<Bitmap> cb) {
		Bitmap bitmap = getBitmapWithLruCache(context, url, folder, new HttpCallback<Bitmap>() {
			@Override
			public Bitmap onLoad(byte[] pkg) {
				Bitmap result = BitmapFactory.decodeByteArray(pkg, 0, pkg.length);
				cb.onUnLoad(result);
				return result;
			}

			@Override
			public void onLoadFail() {
				cb.onLoadFail();
			}

			@Override
			public void onUnLoad(Bitmap t) {
			}
		});
		if (bitmap != null) {
			cb.onUnLoad(bitmap);
		}
	}

	/**
	 * 缓存文件名：地址里字母、数字、"."、"-"、"_" 以外的字符换成 "_"。
	 */
	private static File cacheFile(String folder, String url) {
		return new File(folder, url.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	private static Bitmap readFile(String folder, String url) {
		File file = cacheFile(folder, url);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * GET 下载；成功后先把字节存进 folder，再交给 cb。
	 */
	private static void download(Context context, final String url, final String folder,
			final HttpCallback<Bitmap> cb) {
		AsyncHttpTask task = new AsyncHttpTask(context, new HttpCallback<Bitmap>() {
			@Override
			public Bitmap onLoad(byte[] pkg) {
				if (pkg.length > 0) {
					FileTools.fileCopy(cacheFile(folder, url).getPath(), pkg);
				}
				return cb.onLoad(pkg);
			}

			@Override
			public void onLoadFail() {
				cb.onLoadFail();
			}

			@Override
			public void onUnLoad(Bitmap t) {
			}
		});
		task.setHttpAction("GET");
		task.setHttpRequsetInfo(new HttpRequsetInfo(url));
		ConnectionManager.getInstance().commitSession(task);
	}
}
