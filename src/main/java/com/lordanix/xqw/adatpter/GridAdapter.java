/*
 * Shows prize items in a grid, each cell holding an image and a name. setDatas appends items and
 * refreshes the grid, while clearDatas empties the list without a refresh. getView asks
 * BitmapCache for each image using the URL and the picture cache folder from Constants. When the
 * URL is empty or no bitmap comes back, it shows a bundled prize picture. The loading callback
 * decodes downloaded bytes into a bitmap, but returns null once the activity is finishing.
 */
package com.lordanix.xqw.adatpter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordanix.entity.IntegralPrizesInfo;
import com.lordanix.xqw.R;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分奖品gridview的适配器
 */

public class GridAdapter extends BaseAdapter {

	/**
	 * The adapter owns this list; setDatas copies elements in, so the caller's list is not kept.
	 */
	private List<IntegralPrizesInfo> datas = new ArrayList<IntegralPrizesInfo>();
	private Activity context;

	public GridAdapter(Activity context) {
		this.context = context;
	}

	public void setDatas(List<IntegralPrizesInfo> datas) {
		// Appends rather than replaces; call clearDatas first to show a fresh set.
		this.datas.addAll(datas);
		notifyDataSetChanged();
	}

	public List<IntegralPrizesInfo> getDatas() {
		return datas;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 cells.
		return datas != null && datas.size() > 0 ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return datas != null && datas.size() > 0 ? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderIntegral holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.integral_album_gridview_item, null);

			holder = new HolderIntegral();
			holder.album_imageView = (ImageView) convertView
					.findViewById(R.id.album_imageView);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (HolderIntegral) convertView.getTag();
		}

		IntegralPrizesInfo model = datas.get(position);
		String imgStr = model.getImg();

		Bitmap bitmap = null;

		if (!StringUtil.isEmpty(imgStr)) {
			// Uses whatever getBitmapWithLruCache returns right away; a null result falls through
			// to the default picture.
			bitmap = getBitmapByUrl(imgStr);
		}

		if (bitmap != null) {
			holder.album_imageView.setImageBitmap(bitmap);
		} else {
			// 没有图片时显示默认奖品图
			Bitmap bitmapThree = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.prize_picture);
			holder.album_imageView.setImageBitmap(bitmapThree);
		}

		// The name is set for every cell, including cells that show the default picture.
		holder.text.setText(model.getName());

		return convertView;
	}

	public class HolderIntegral {
		public ImageView album_imageView;
		public TextView text;
	}

	/**
	 * Does not call notifyDataSetChanged, so the grid redraws only after the next setDatas call.
	 */
	public void clearDatas() {
		datas.clear();
	}

	public Bitmap getBitmapByUrl(String url) {
		String folder = Constants.picCachePath;

		// The callback's onLoad turns raw bytes into a Bitmap for the cache; the URL is the key
		// and folder gives the cache location.
		return BitmapCache.getBitmapWithLruCache(context, url, folder,
				new HttpCallback<Bitmap>() {
					@Override
					public Bitmap onLoad(byte[] data) {
						Bitmap bitmap = null;
						Log.d("success", "!!");
						// Skips decoding when the activity is closing and returns null instead.
						if (context.isFinishing()) {
							return bitmap;
						}
						try {
							// A null or zero-length byte array leaves bitmap null.
							if (data != null && data.length > 0) {
								bitmap = BitmapFactory.decodeByteArray(data, 0,
										data.length);
							}
						} catch (Exception e) {
							// A decode error is printed and null is returned.
							e.printStackTrace();
						}
						return bitmap;
					}

					@Override
					public void onUnLoad(Bitmap result) {

					}

					@Override
					public void onLoadFail() {
						// A failed load is only logged; the cell keeps showing whatever getView
						// already set.
						Log.d("exception", "!!");
						if (context.isFinishing()) {
							return;
						}
					}
				});
	}
}
