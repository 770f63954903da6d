/*
 * Backs a list view of picked images, each row built from a map whose "filePath" entry is either
 * an int drawable resource or a file path string. getView inflates each row, shows the image, and
 * shows a delete button only for path entries. Pressing delete removes that entry from the shared
 * list, refreshes the adapter and calls the owner back through RemoveOnClickListener, which is
 * also called whenever the list holds more than four entries.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lordanix.xqw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图片选择适配器
 * 
 */
public class UpWorkPicListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private RemoveOnClickListener removeOnClickListener;

	/**
	 * The same list object the caller passed in, not a copy, so deletions here also change the
	 * caller's list; a null argument becomes an empty list.
	 */
	private List<Map<String, Object>> mList;

	public UpWorkPicListAdapter(Context context, List<Map<String, Object>> list,
			RemoveOnClickListener removeOnClickListener) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.removeOnClickListener = removeOnClickListener;
		if (list != null) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}

	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (getCount() == 0) {
			return null;
		}
		ViewHolder holder = null;
		// the row view is inflated anew on every call, convertView is not reused
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fabu_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imgView);
			holder.delBtn = (ImageView) convertView.findViewById(R.id.delBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mList != null && !mList.isEmpty()) {
			Object filePathObject = mList.get(position).get("filePath");
			if (filePathObject instanceof Integer) {
				holder.imageView.setImageResource((Integer) filePathObject);
				holder.delBtn.setVisibility(View.GONE);
			} else {
				holder.imageView.setImageBitmap(BitmapFactory
						.decodeFile(String.valueOf(filePathObject)));
				holder.delBtn.setVisibility(View.VISIBLE);
			}
			// With five or more entries, every row bind notifies the owner, not only deletions.
			if (mList.size() > 4) {
				removeOnClickListener.removeOnClickListener();
			}
			holder.delBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// position is the index captured when this row was bound; notifyDataSetChanged
					// rebinds the rows, so later rows get listeners with their shifted indices.
					mList.remove(position);
					UpWorkPicListAdapter.this.notifyDataSetChanged();
					removeOnClickListener.removeOnClickListener();
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {

		public ImageView imageView;
		public ImageView delBtn;

	}

	public interface RemoveOnClickListener {
		public void removeOnClickListener();
	}

}
