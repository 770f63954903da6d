/*
 * Lists the signed-in user's questionnaires from api/listMySurvey in pages of 10, with
 * pull-to-refresh, a footer that loads the next page, and an action bar per row for edit, share,
 * results and delete. onResume starts every load: it resets to page 1, shows the wait layout and
 * calls doRequest, whose callbacks fill the adapter's datalist, set the footer text from totalNum
 * and re-enable the footer. The footer, the refresh listener and the delete callback share
 * curPage, isMore, isEnabled, totalNum and myQuestionnaireResponseList. Deleting posts
 * api/delMySurvey and rebuilds the rows locally from myQuestionnaireResponseList rather than
 * fetching again.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.entity.CreateQuestionnaireResponse;
import com.lordanix.entity.MyQuestionnaireResponse;
import com.lordanix.entity.QuestionnaireEntity;
import com.lordanix.xqw.adatpter.ListBaseAdapter;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.widget.MyListView;

import java.util.ArrayList;
import java.util.List;

public class MyQuestionnaireActivity extends BaseActivity {

	/**
	 * Sent as the apiKey parameter with every list and delete request.
	 */
	private static final String API_KEY = "YOUR_API_KEY";

	private LinearLayout myquestionnaire_recommand_more;
	private LinearLayout recommand_share;
	private MyListView myquestionnaire_mylist;
	private LinearLayout waitLayout;
	private String userId;
	private MyQuestionnaireAdatpter myQuestionnaireAdatpter;
	/**
	 * After a plain or load-more success this is a copy of every shown row; after a
	 * pull-to-refresh success it is that response's own survey list. deleteQuestionData removes
	 * from it and refills the adapter from it.
	 */
	private List<QuestionnaireEntity> myQuestionnaireResponseList = new ArrayList<QuestionnaireEntity>();
	/**
	 * Set true by the refresh branch of doRequest and false by the other branch; the fill loops,
	 * including the one in deleteQuestionData, read it. Each loop runs on a cleared datalist, so
	 * add(i, data) at i equal to the size places rows in the same order as add(data).
	 */
	private boolean refreshFlag = false;
	private LayoutInflater mInflater;
	private View footerView;
	private TextView footTextView;
	private ProgressBar mProgressBar;
	private boolean changeFlag = false;
	/**
	 * isEnabled gates the footer tap so only one page request runs at a time. isMore marks a
	 * load-more in flight: success then appends instead of clearing and restores the scroll
	 * position, and failure undoes the page increment.
	 */
	private boolean isEnabled = true, isMore;
	/**
	 * Captured at the start of every doRequest and used only after a load-more success to return
	 * the list to where the user was.
	 */
	private int prevPosition;
	/**
	 * Total row count reported by the server; each footer text choice compares it with the
	 * adapter's row count.
	 */
	private int totalNum = 0;
	/**
	 * One-based page sent as currentPage. onResume and pull-to-refresh reset it to 1, the footer
	 * increments it, and a failed load-more decrements it again.
	 */
	private int curPage = 1;
	private int totalPage = 0;
	/**
	 * Shared by the edit and delete dialogs: each dialog clears it when it opens, its checkbox
	 * sets it, and OK acts only while it is true.
	 */
	private boolean checkboxflg = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myquestionnaire);
		// Falls back to an empty string when no user id is stored; the requests send whatever
		// value is read here.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",getText(R.string._userid).toString(), "");

		myquestionnaire_recommand_more = (LinearLayout) findViewById(R.id.myquestionnaire_recommand_more); // 我的问卷跳转箭头image
		recommand_share = (LinearLayout) findViewById(R.id.recommand_share); // 我的问卷跳转箭头image
		myquestionnaire_recommand_more
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		recommand_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goActivity(null, MyQuestionnaireActivity.this,
						CreateQuestionnaireActivity.class);
			}
		});

		myquestionnaire_mylist = (MyListView) findViewById(R.id.myquestionnaire_mylist);
		mInflater = (LayoutInflater) (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		footerView = mInflater.inflate(R.layout.common_foot, null);
		waitLayout = (LinearLayout) findViewById(R.id.wait);
		footTextView = (TextView) footerView.findViewById(R.id.foottext);
		mProgressBar = (ProgressBar) footerView
				.findViewById(R.id.positionProgress);
		myquestionnaire_mylist.addFooterView(footerView);
		// The adapter is only attached to the list inside a successful response, so the list has
		// no adapter until the first load returns.
		myQuestionnaireAdatpter = new MyQuestionnaireAdatpter(this,
				myquestionnaire_mylist, R.layout.myquestionnaire_item);

		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one page request at a time: isEnabled stays false from here until the
				// response or its failure sets it back, and the footer does nothing once every row
				// counted by totalNum is already shown.
				if (isEnabled && totalNum > myQuestionnaireAdatpter.datalist.size()) {
					// The page is advanced before the request is sent; onFailure of the plain
					// branch steps it back while isMore is still true.
					curPage = curPage + 1;
					isMore = true;
					footTextView.setText(getText(R.string.info055));
					mProgressBar.setVisibility(View.VISIBLE);
					doRequest("");
					isEnabled = false;
				}
			}
		});
		// Pull-to-refresh restarts at page 1 through the refresh branch, which always replaces the
		// rows. It leaves isMore and isEnabled as they are.
		myquestionnaire_mylist
				.setonRefreshListener(new MyListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						curPage = 1;
						doRequest("refresh");
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setWaitVisibility(true);
		curPage = 1;
		isMore = false;
		doRequest("");
	}

	/**
	 * "refresh" selects the pull-to-refresh branch; any other value, including the empty string
	 * the footer and onResume pass, selects the plain branch. Both branches send the same
	 * parameters; they differ only in how their callbacks update the rows, the wait layout and the
	 * scroll position.
	 */
	private void doRequest(String str) {
		// Taken before the request so that a load-more can scroll back to this row once the
		// enlarged list is re-attached.
		prevPosition = myquestionnaire_mylist.pointToPosition(0, myquestionnaire_mylist.getScrollY());
		// 0代表x轴，ScrollY代表y轴，这句代码就是获得当前的Position
		if (str.equals("refresh")) {
			refreshFlag = true;
			AjaxParams params = new AjaxParams();
			params.put("userId", userId);
			params.put("apiKey", API_KEY);
			// The page size is fixed here; the footer logic does not use it and compares totalNum
			// with the rows actually shown.
			params.put("pageSize", "10");// 每页显示条数
			params.put("currentPage", curPage + "");// 当前页，从1开始
			new FinalHttp().post(Constants.DOMAIN + "api/listMySurvey", params,
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String str) {
							super.onSuccess(str);
							String pathResultBack = str;
							MyQuestionnaireResponse myQuestionnaireResponse = JsonController
									.getInstance()
									.getMyQuestionnaireResponse(
											pathResultBack);
							// When parsing yields null or an empty code, neither the rows nor the
							// footer change, and onRefreshComplete is not called on this path.
							if (myQuestionnaireResponse != null
									&& myQuestionnaireResponse.getCode() != null
									&& myQuestionnaireResponse.getCode()
											.length() > 0) {
								// Only code "1" is treated as success; any other code shows the
								// server's errorInfo in a toast and leaves the list untouched.
								if (myQuestionnaireResponse.getCode()
										.equals("1")) {
									myQuestionnaireResponseList = myQuestionnaireResponse
											.getSurveyList();
									// A refresh always starts from an empty list, so after a
									// refresh the list shows only the first page again.
									if (myQuestionnaireAdatpter.datalist.size() > 0) {
										myQuestionnaireAdatpter.datalist
												.clear();
									}

									for (int i = 0; i < myQuestionnaireResponseList
											.size(); i++) {
										QuestionnaireEntity data = myQuestionnaireResponseList
												.get(i);
										if (refreshFlag) {
											myQuestionnaireAdatpter.datalist
													.add(i, data);
										} else {
											myQuestionnaireAdatpter.datalist
													.add(data);
										}
									}
									// The adapter is attached again on every success. The plain
									// branch follows this with setSelection after a load-more, so
									// the user returns to the row that was in view.
									myquestionnaire_mylist
											.setAdapter(myQuestionnaireAdatpter);
									myQuestionnaireAdatpter
											.notifyDataSetChanged();

									// 显示当前总条数totalNum
									totalNum = Integer
											.valueOf(myQuestionnaireResponse
													.getTotalSize());
									
									// The two conditions choose the footer text. For example, with
									// a total of 23: after 10 rows the second condition holds and
									// the "more" text shows; after 23 rows the first holds and the
									// end text shows. If the rows ever outnumber the total,
									// neither holds and the previous text stays.
									if (totalNum == 0
											|| totalNum == myQuestionnaireAdatpter.datalist
													.size() || myQuestionnaireAdatpter.datalist.size() == 0) {
											footTextView.setText(getText(R.string.info054));
									}
									if (totalNum != 0
											&& totalNum > myQuestionnaireAdatpter.datalist
													.size() && myQuestionnaireAdatpter.datalist.size() != 0) {
										footTextView.setText(getText(R.string.gengduo));
									}

									// Ends the pull indicator and re-enables the footer; these are
									// reached only when the response code is "1".
									myquestionnaire_mylist.onRefreshComplete();
									mProgressBar.setVisibility(View.GONE);
									footerView.setVisibility(View.VISIBLE);
									isEnabled = true;
								} else {
									showShortToast(myQuestionnaireResponse
											.getErrorInfo());
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// A failed refresh stops the pull indicator and shows a toast; curPage
							// is already 1, so there is nothing to roll back.
							myquestionnaire_mylist.onRefreshComplete();
							showShortToast(R.string.info001);
						}
					});
		} else {
			refreshFlag = false;
			AjaxParams params = new AjaxParams();
			params.put("userId", userId);
			params.put("apiKey", API_KEY);
			params.put("pageSize", "10");// 每页显示条数
			params.put("currentPage", curPage + "");// 当前页，从1开始
			new FinalHttp().post(Constants.DOMAIN + "api/listMySurvey", params,
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String str) {
							super.onSuccess(str);
							String pathResultBack = str;
							MyQuestionnaireResponse myQuestionnaireResponse = JsonController
									.getInstance()
									.getMyQuestionnaireResponse(
											pathResultBack);
							if (myQuestionnaireResponse != null
									&& myQuestionnaireResponse.getCode() != null
									&& myQuestionnaireResponse.getCode()
											.length() > 0) {
								if (myQuestionnaireResponse.getCode()
										.equals("1")) {
									// The adapter list is cleared and refilled from this
									// response's survey list, or extended by it after load-more,
									// and this field keeps the shown rows so a later delete can
									// rebuild from them.
									myQuestionnaireResponseList = myQuestionnaireResponse
											.getSurveyList();
									// Rows are kept only for a load-more; for example, page 2 with
									// 10 rows is appended after the 10 already shown, making 20.
									if (!isMore && myQuestionnaireAdatpter.datalist.size() > 0) {
										myQuestionnaireAdatpter.datalist
												.clear();
									}

									for (int i = 0; i < myQuestionnaireResponseList
											.size(); i++) {
										QuestionnaireEntity data = myQuestionnaireResponseList
												.get(i);
										// refreshFlag is false on this path, so the rows are
										// appended after those already shown.
										if (refreshFlag) {
											myQuestionnaireAdatpter.datalist
													.add(i, data);
										} else {
											myQuestionnaireAdatpter.datalist
													.add(data);
										}
									}
									// A separate ArrayList, so the removals in deleteQuestionData
									// change only this copy until the adapter's rows are rebuilt
									// from it.
									myQuestionnaireResponseList = new ArrayList<QuestionnaireEntity>(myQuestionnaireAdatpter.datalist);
									myquestionnaire_mylist
											.setAdapter(myQuestionnaireAdatpter);
									myQuestionnaireAdatpter
											.notifyDataSetChanged();

									// 显示当前总条数totalNum
									totalNum = Integer
											.valueOf(myQuestionnaireResponse
													.getTotalSize());
									
									if (totalNum == 0
											|| totalNum == myQuestionnaireAdatpter.datalist
													.size() || myQuestionnaireAdatpter.datalist.size() == 0) {
											footTextView.setText(getText(R.string.info054));
									}
									if (totalNum != 0
											&& totalNum > myQuestionnaireAdatpter.datalist
													.size() && myQuestionnaireAdatpter.datalist.size() != 0) {
										footTextView.setText(getText(R.string.gengduo));
									}

									// Only this branch hides the wait layout, which onResume and
									// the delete confirmation show.
									setWaitVisibility(false);
									mProgressBar.setVisibility(View.GONE);
									footerView.setVisibility(View.VISIBLE);
									isEnabled = true;

									// isMore is cleared here so that the next onResume or plain
									// load replaces the rows instead of appending.
									if (isMore) {
										isMore = false;
										myquestionnaire_mylist
												.setSelection(prevPosition);
										prevPosition = 1;
									}
								} else {
									showShortToast(myQuestionnaireResponse
											.getErrorInfo());
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// The list is shown again even when the load failed. For a load-more,
							// the page goes back one, for example from 3 to 2, so the next footer
							// tap asks for page 3 again, and the footer text returns to "more".
							super.onFailure(t, errorNo, strMsg);
							setWaitVisibility(false);
							if (isMore) {
								isMore = false;
								curPage = curPage - 1;
								footTextView.setText(getText(R.string.gengduo));
							}
							mProgressBar.setVisibility(View.GONE);
							isEnabled = true;
							showShortToast(R.string.info001);
						}
					});
		}
	}

	/**
	 * Keeps exactly one of the wait layout and the list visible.
	 */
	private void setWaitVisibility(boolean isVisible) {
		if (isVisible) {
			waitLayout.setVisibility(View.VISIBLE);
			myquestionnaire_mylist.setVisibility(View.GONE);
		} else {
			waitLayout.setVisibility(View.GONE);
			myquestionnaire_mylist.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Supplies ListBaseAdapter with a holder type, the holder's view lookups and the per-row
	 * content. It records the single row whose action bar is open, both by position and by view,
	 * so recycled rows show the bar only for that row.
	 */
	class MyQuestionnaireAdatpter extends
			ListBaseAdapter<QuestionnaireEntity, MyQuestionnaireAdatpter.MyViewHolder> {
		private Context context;
		/**
		 * -1 means no row's action bar is open; ItemClickListener sets it, and setViewContent
		 * compares each row's position against it.
		 */
		private int mLastShowBottomBarPos = -1;
		/**
		 * The bar view opened last, which is hidden when a different row is tapped.
		 */
		private View mLastShowBottomBar;
		/**
		 * Set by the three-argument constructor; the no-argument constructor leaves it 0 and
		 * context null, and setViewContent applies a divider only when it is non-zero.
		 */
		protected int dividerRes;

		public MyQuestionnaireAdatpter() {
			super();
		}

		public MyQuestionnaireAdatpter(Context context, ListView list,
				int layoutID) {
			super(context, list, layoutID, 0);
			this.context = context;
			dividerRes = R.drawable.my_faverate_list_line;
		}

		public final class MyViewHolder {
			public LinearLayout myquestionnaire_ll;
			public TextView myquestionnaire_title;
			public TextView myquestionnaire_count;
			public TextView myquestionnaire_status;
			public LinearLayout ll_bottom_bar;
			public LinearLayout myquestionnaire_edit_ll;
			public LinearLayout myquestionnaire_share_ll;
			public LinearLayout myquestionnaire_result_ll;
			public LinearLayout myquestionnaire_delete_ll;
			public LinearLayout dividerResid;
		}

		@Override
		public MyViewHolder getViewHolder() {
			return new MyViewHolder();
		}

		@Override
		public void bindView(MyViewHolder holder, View convertView) {
			holder.myquestionnaire_ll = (LinearLayout) convertView
					.findViewById(R.id.myquestionnaire_ll);
			holder.myquestionnaire_ll
					.setBackgroundResource(R.drawable.my_faverate_list_item_sel_bg);
			holder.myquestionnaire_title = (TextView) convertView
					.findViewById(R.id.myquestionnaire_title);
			holder.myquestionnaire_status = (TextView) convertView
					.findViewById(R.id.myquestionnaire_status);
			holder.myquestionnaire_title
					.setTextAppearance(context, R.style.firstLevTitle);
			holder.myquestionnaire_count = (TextView) convertView
					.findViewById(R.id.myquestionnaire_count);
			holder.ll_bottom_bar = (LinearLayout) convertView
					.findViewById(R.id.ll_bottom_bar);
			holder.myquestionnaire_edit_ll = (LinearLayout) convertView
					.findViewById(R.id.myquestionnaire_edit_ll);
			holder.myquestionnaire_share_ll = (LinearLayout) convertView
					.findViewById(R.id.myquestionnaire_share_ll);
			holder.myquestionnaire_result_ll = (LinearLayout) convertView
					.findViewById(R.id.myquestionnaire_result_ll);
			holder.myquestionnaire_delete_ll = (LinearLayout) convertView
					.findViewById(R.id.myquestionnaire_delete_ll);
			holder.dividerResid = (LinearLayout) convertView
					.findViewById(R.id.dividerResid);
		}

		@Override
		public void setViewContent(MyViewHolder holder,
				final QuestionnaireEntity data, View parentView, int position) {
			holder.myquestionnaire_title.setText(data.getTitle());
			holder.myquestionnaire_count.setText(data.getAttendNum());
			// The status must be non-null because equals is called on it. "6" and "1" both get the
			// red label, "3" gets the green one, and any other value gets the black fallback.
			if (data.getStatus().equals("6")) {
				holder.myquestionnaire_status.setText("未发布");
				holder.myquestionnaire_status.setTextColor(Color.RED);
			} else if (data.getStatus().equals("1")) {
				holder.myquestionnaire_status.setText("未发布");
				holder.myquestionnaire_status.setTextColor(Color.RED);
			} else if (data.getStatus().equals("3")) {
				holder.myquestionnaire_status.setText("发布中");
				holder.myquestionnaire_status.setTextColor(Color.GREEN);
			} else {
				holder.myquestionnaire_status.setText("未知");
				holder.myquestionnaire_status.setTextColor(Color.BLACK);
			}
			// Visibility is taken from the position on every bind because row views are recycled;
			// otherwise a reused view would keep another row's open bar.
			if (mLastShowBottomBarPos == position) {
				holder.ll_bottom_bar.setVisibility(View.VISIBLE);
			} else {
				holder.ll_bottom_bar.setVisibility(View.GONE);
			}

			// A new listener is made on each bind so that it captures the holder and position this
			// view currently shows.
			ItemClickListener itemClickListener = new ItemClickListener(holder,
					position);
			parentView.setOnClickListener(itemClickListener);
			// 编辑问卷
			holder.myquestionnaire_edit_ll
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Editing needs a non-empty id. The bundle passes the id, title and
							// overview under the keys subjectId, wenjuanName and huanyingci.
							if (data.getId() != null
									&& data.getId().length() > 0) {
								// 问卷发布中时弹框提示，勾选复选框后再编辑
								if ("3".equals(data.getStatus())) {
									final Dialog dialog = new Dialog(
											MyQuestionnaireActivity.this,
											R.style.theme_dialog);
									dialog.setContentView(R.layout.alldialog);
									// Cleared when the dialog opens, so a tick left over from an
									// earlier edit or delete dialog cannot confirm this one.
									checkboxflg = false;
									CheckBox checkBox = (CheckBox) dialog
											.findViewById(R.id.checkBox1);
									TextView title = (TextView) dialog
											.findViewById(R.id.title);
									TextView textView1 = (TextView) dialog
											.findViewById(R.id.textView1);

									title.setText("提示");
									textView1
											.setText("是否确定先暂停此问卷再编辑？");

									checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {
											checkboxflg = isChecked;
										}
									});
									Button ok_btn = (Button) dialog
											.findViewById(R.id.ok_btn);
									ok_btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Pressing OK without ticking the box only dismisses
											// the dialog.
											if (checkboxflg) {
												checkboxflg = false;
												Bundle mBundle = new Bundle();
												mBundle.putString("subjectId", data.getId());
												mBundle.putString("wenjuanName", data.getTitle());
												mBundle.putString("huanyingci", data.getOverview());
												goActivity(mBundle, MyQuestionnaireActivity.this,AddQuestionnaireActivity.class);
											}
											dialog.dismiss();
										}
									});
									Button cel_btn = (Button) dialog
											.findViewById(R.id.cel_btn);
									cel_btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});

									dialog.show();
								} else {
									Bundle mBundle = new Bundle();
									mBundle.putString("subjectId", data.getId());
									mBundle.putString("wenjuanName",
											data.getTitle());
									mBundle.putString("huanyingci",
											data.getOverview());
									goActivity(mBundle,
											MyQuestionnaireActivity.this,
											AddQuestionnaireActivity.class);
								}
							}
						}
					});
			// 分享
			holder.myquestionnaire_share_ll
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sharing is offered only for status "3"; for any other status a
							// one-button notice is shown instead.
							if ("3".equals(data.getStatus())) {
								String targetUrl = data.getShareUrl(); // 分享跳转url
								String title = data.getTitle();
								String mesg = data.getOverview();
								// An empty title or overview is replaced by a fixed default text,
								// so the share screen always receives non-empty title and content.
								if (TextUtils.isEmpty(title)) {
									title = "来139答应，发掘新乐趣";
								}
								if (TextUtils.isEmpty(mesg)) {
									mesg = "来139答应，发掘新乐趣";
								}

								Bundle pBundle = new Bundle();
								pBundle.putString("title", title);
								pBundle.putString("targetUrl", targetUrl);
								pBundle.putString("imagePath",
										Constants.SHARE_IMG_PATH);
								// The content is the message followed directly by the share URL,
								// with no separator.
								pBundle.putString("content", mesg + targetUrl);

								goActivity(pBundle,
										MyQuestionnaireActivity.this,
										ShareActivity.class);
							} else {
								final Dialog dialog = new Dialog(
										MyQuestionnaireActivity.this,
										R.style.theme_dialog);
								dialog.setContentView(R.layout.alldialog);
								CheckBox checkBox = (CheckBox) dialog
										.findViewById(R.id.checkBox1);
								TextView title = (TextView) dialog
										.findViewById(R.id.title);
								TextView textView1 = (TextView) dialog
										.findViewById(R.id.textView1);
								// The checkbox and the cancel button are hidden, which turns the
								// shared dialog layout into a single-button notice.
								checkBox.setVisibility(View.GONE);
								title.setText("提示");
								textView1.setText("该问卷尚未发布，请发布后再进行分享操作！");
								Button ok_btn = (Button) dialog
										.findViewById(R.id.ok_btn);
								ok_btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								Button cel_btn = (Button) dialog
										.findViewById(R.id.cel_btn);
								cel_btn.setVisibility(View.GONE);
								cel_btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.show();
							}
						}
					});
			// 查看结果
			holder.myquestionnaire_result_ll
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the result page by passing the id, title and result URL, with
							// urltype "2", to QuestionsWebView.
							if (data.getId() != null
									&& data.getId().length() > 0) {
								Bundle mBundle = new Bundle();
								mBundle.putString("subjectId", data.getId());
								mBundle.putString("wenjuanName", data.getTitle()); // 问卷标题
								mBundle.putString("nextUrl", data.getResultUrl());
								mBundle.putString("urltype", "2");
								goActivity(mBundle,
										MyQuestionnaireActivity.this,
										QuestionsWebView.class);
							}
						}
					});
			// 删除
			holder.myquestionnaire_delete_ll
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletion requires the same tick-then-OK confirmation as editing a
							// published questionnaire.
							final Dialog dialog = new Dialog(MyQuestionnaireActivity.this, R.style.theme_dialog);
							dialog.setContentView(R.layout.alldialog);
							checkboxflg = false;
							CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox1);
							TextView title = (TextView) dialog.findViewById(R.id.title);
							title.setText("删除");
							
							checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									checkboxflg = isChecked;
								}
							});
							
							Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);
							ok_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (checkboxflg) {
										checkboxflg = false;
										// The wait layout hides the list until the delete
										// request's success or failure callback shows it again.
										setWaitVisibility(true);
										deleteQuestionData(data.getId());
									}
									dialog.dismiss();
								}
							});
							
							Button cel_btn = (Button) dialog.findViewById(R.id.cel_btn);
							cel_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					});

			if (dividerRes != 0) {
				holder.dividerResid.setBackgroundResource(dividerRes);
			}
		}

		/**
		 * Posts subjectId, apiKey and userId to api/delMySurvey. On code "1", it removes rows from
		 * myQuestionnaireResponseList whose id equals the deleted id and refills the adapter from
		 * what remains, without reloading from the server.
		 */
		private void deleteQuestionData(final String id) {
			AjaxParams params = new AjaxParams();
			params.put("subjectId", id);
			params.put("apiKey", API_KEY);
			params.put("userId", userId);
			new FinalHttp().post(Constants.DOMAIN + "api/delMySurvey", params,
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String str) {
							super.onSuccess(str);
							String pathResultBack = str;
							// The list becomes visible again before parsing, so it reappears even
							// when the response cannot be read.
							setWaitVisibility(false);

							CreateQuestionnaireResponse questionnaireResponse = JsonController
									.getInstance()
									.getCreateQuestionnaireResponse(
											pathResultBack);
							if (questionnaireResponse != null
									&& questionnaireResponse.getCode() != null
									&& questionnaireResponse.getCode()
											.length() > 0) {
								if (questionnaireResponse.getCode()
										.equals("1")) {
									for (int i = 0; i < myQuestionnaireResponseList
											.size(); i++) {
										// getId() is called on every remaining row, so each row
										// kept from the last load must have a non-null id.
										if (myQuestionnaireResponseList.get(i)
												.getId().equals(id)) {
											myQuestionnaireResponseList
													.remove(i);
										}
									}
									if (myQuestionnaireAdatpter.datalist != null
											&& myQuestionnaireAdatpter.datalist
													.size() > 0) {
										myQuestionnaireAdatpter.datalist
												.clear();
									}

									for (int i = 0; i < myQuestionnaireResponseList
											.size(); i++) {
										QuestionnaireEntity data = myQuestionnaireResponseList
												.get(i);
										if (refreshFlag) {
											myQuestionnaireAdatpter.datalist
													.add(i, data);
										} else {
											myQuestionnaireAdatpter.datalist
													.add(data);
										}
									}
									myquestionnaire_mylist
											.setAdapter(myQuestionnaireAdatpter);
									myQuestionnaireAdatpter
											.notifyDataSetChanged();

									// totalNum is not reduced after a delete. For example, with a
									// total of 11 and 10 rows shown, deleting one leaves 9 rows,
									// and the footer still shows the "more" text.
									if (totalNum == 0
											|| totalNum == myQuestionnaireAdatpter.datalist
													.size() || myQuestionnaireAdatpter.datalist.size() == 0) {
										footTextView.setText(getText(R.string.info054));
									}
									if (totalNum != 0
											&& totalNum > myQuestionnaireAdatpter.datalist
													.size() && myQuestionnaireAdatpter.datalist.size() != 0) {
										footTextView.setText(getText(R.string.gengduo));
									}

									// A successful delete also shows the server's errorInfo text
									// in a toast.
									showShortToast(questionnaireResponse
											.getErrorInfo());
								} else {
									showShortToast(questionnaireResponse
											.getErrorInfo());
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							setWaitVisibility(false);
							showShortToast(R.string.info001);
						}
					});
		}

		/**
		 * Toggles one row's action bar and closes the one opened before. notifyDataSetChanged then
		 * rebinds the rows, so each recycled view follows mLastShowBottomBarPos. For example,
		 * tapping row 2 opens it; tapping row 5 closes 2 and opens 5; tapping row 5 again closes
		 * it and sets the position to -1.
		 */
		private class ItemClickListener implements View.OnClickListener {
			private MyViewHolder holder;
			private int position;

			public ItemClickListener(MyViewHolder holder, int position) {
				this.holder = holder;
				this.position = position;
			}

			@Override
			public void onClick(View v) {

				// The earlier bar is hidden only when it belongs to a different view; a second tap
				// on the same row falls through to the toggle below.
				if (mLastShowBottomBar != null
						&& mLastShowBottomBar != holder.ll_bottom_bar) { // 隐藏上次显示的操作栏
					mLastShowBottomBar.setVisibility(View.GONE);
				}

				if (holder.ll_bottom_bar.getVisibility() == View.VISIBLE) {
					holder.ll_bottom_bar.setVisibility(View.GONE);
					mLastShowBottomBarPos = -1;
				} else {
					holder.ll_bottom_bar.setVisibility(View.VISIBLE);
					mLastShowBottomBarPos = position;
					mLastShowBottomBar = holder.ll_bottom_bar;
				}
				notifyDataSetChanged();
			}
		}
	}
}
