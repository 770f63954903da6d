/*
 * Inflates one menu view, wires its buttons so each closes the window before anything else, and
 * wraps the view in a screen-filling PopupWindow. The constructor does all the setup and
 * showAtLocation only displays it; results arrive later in the given activity, which must match
 * request codes 0 and 1 back to the option it opened the menu for.
 */
package com.lordanix.xqw.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lordanix.xqw.R;
import com.lordanix.xqw.utils.AddVoteBean;

import java.io.File;

/**
 * 给选项选图片的底部弹出菜单：拍照、从相册选择、取消。
 * 拍照以请求码 0 启动相机，照片存到 SD卡/xqw/addvote/&lt;position&gt;image.jpg；
 * 从相册选择以请求码 1 启动图片选择，结果在 data.getData()。两者的结果由 activity 的 onActivityResult 处理。
 * 菜单放在一个 PopupWindow 里，只以 View 为锚点显示。
 */
public class SelectPicPopupWindow {

	/** 拍照的请求码 */
	private static final int CAMERA = 0;
	/** 相册的请求码 */
	private static final int TAKE_PICTURE = 1;

	/**
	 * Assigned first in the constructor because every click and touch listener below dismisses
	 * through it.
	 */
	private PopupWindow mPopupWindow;
	private View mMenuView;

	/**
	 * @param activity
	 *            接收结果的界面
	 * @param item
	 *            要配图片的选项
	 * @param position
	 *            选项的位置，拍照的文件名用它
	 */
	public SelectPicPopupWindow(final Activity activity, AddVoteBean item,
			final int position) {
		mPopupWindow = new PopupWindow(activity);
		mMenuView = LayoutInflater.from(activity).inflate(R.layout.alert_dialog,
				null);
		Button btn_take_photo = (Button) mMenuView
				.findViewById(R.id.btn_take_photo);
		Button btn_pick_photo = (Button) mMenuView
				.findViewById(R.id.btn_pick_photo);
		Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

		btn_take_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before launching means the overlay is not left over the activity when
				// the result comes back.
				mPopupWindow.dismiss();
				// The name joins position and "image.jpg", so position 2 gives
				// .../xqw/addvote/2image.jpg and the same option overwrites its previous photo;
				// the directory is not created here.
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/xqw/addvote/" + position + "image.jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the image to that file, so the handler for
				// code 0 reads the file at this same path rather than the result data.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				activity.startActivityForResult(intent, CAMERA);
			}
		});
		btn_pick_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// ACTION_PICK on the external images URI returns the chosen image's content URI in
				// the result data.
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, TAKE_PICTURE);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

		mPopupWindow.setContentView(mMenuView);
		// MATCH_PARENT both ways makes the window cover the anchor's window, so the translucent
		// background dims everything and taps outside the menu land on mMenuView.
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// A focusable window takes key events, so Back closes the menu instead of reaching the
		// activity.
		mPopupWindow.setFocusable(true);
		// 半透明的背景，菜单在底部
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// 点菜单以外的地方关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getTop is relative to pop_layout's parent and event.getY to mMenuView, so the
				// test matches only while pop_layout's parent starts at the top of the menu view.
				int top = mMenuView.findViewById(R.id.pop_layout).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP
						&& event.getY() < top) {
					mPopupWindow.dismiss();
				}
				// Returning true consumes every touch on the backdrop, so nothing beneath the
				// window receives it.
				return true;
			}
		});
	}

	/** 在 parent 所在的窗口中显示，位置同 PopupWindow.showAtLocation */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}
}
