/*
 * Shows the user's favorites as a paged list fetched from the server, split into two tabs that
 * send different userStatus values (2 for tab 0, 1 for tab 1). onCreate reads the stored user id,
 * opening the login screen if it is empty, then wires the tab holder, the "load more" footer and
 * the adapter before sending the first request. Each doRequest cancels any pending task, builds a
 * GET URL from curPage, userId and userStatus, and submits it to ConnectionManager.
 * MyFaverateListener.onLoad parses the reply into the shared list field and then appends its rows
 * to the adapter, or replaces them when changeFlag is set. onLoadFail restores the page counter,
 * and both callbacks reopen the footer through isEnabled.
 */
package com.lordanix.xqw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordanix.xqw.adatpter.MyFaverateListAdapter;
import com.lordanix.xqw.controll.vote.NewListViewCheckBoxActivity;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.widget.ClassificationHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFaverateActivity extends BaseActivity {

    private LayoutInflater mInflater;
    private ClassificationHolder holder;

    private List<MyFaverateListAdapter.Data> list;
    private MyFaverateListAdapter listAdapter;

    private ListView listView;

    private View footerView;
    private TextView footTextView;
    private ProgressBar mProgressBar;

    private RelativeLayout cancelrelate;
    private LinearLayout waitLayout;

    private AsyncHttpTask myFaverateTask;

    /**
     * Server-reported totalSize; it is compared with the number of loaded rows to decide whether
     * the footer may fetch another page and which footer text to show.
     */
    private int totalNum = 0;
    /**
     * 1-based page number sent as currentPage. A footer click increments it before the request,
     * and onLoadFail decrements it again.
     */
    private int curPage = 1;
    private int totalPage = 0;
    /**
     * Set by doRequest for every request; true only for tab switches, so onLoad clears the old
     * rows instead of appending to them.
     */
    private boolean changeFlag = false;
    private String userId;


    private boolean isEnabled = true;
    /**
     * Static, so it is shared by every instance. onCreate resets it to 2 and then takes the
     * "userStatus" extra, where Bundle.getInt gives 0 if extras exist but lack that key.
     */
    private static int userStatus = 2;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_faverate_list);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        userStatus = 2;
        if (bundle != null) {
            userStatus = bundle.getInt("userStatus");
        }

        // 获取登录信息
        userId = PreferenceUtil.getValue(this,
                "SZXQWConfig", getText(R.string._userid)
                        .toString(), "");

        // onCreate does not return after launching login; the remaining setup and the first
        // request still run.
        if (StringUtil.isEmpty(userId)) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("newExclusiveUrlStr", "");
            goActivity(bundle2, this, LoginActivity.class);
        }


        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        holder = new ClassificationHolder();

        // 未参与的
        holder.holders[0].label = (TextView) findViewById(R.id.investigation_asked);
        holder.holders[0].line = (ImageView) findViewById(R.id.investigation_asked_line);

        // 已经参与的
        holder.holders[1].label = (TextView) findViewById(R.id.investigation_no_asked);
        holder.holders[1].line = (ImageView) findViewById(R.id.investigation_no_asked_line);
        // Tab 0 is paired with userStatus 2 and tab 1 with userStatus 1, as the two tab click
        // handlers below show.
        holder.setSelected(0);

        footerView = mInflater.inflate(R.layout.common_foot, null);
        waitLayout = (LinearLayout) findViewById(R.id.wait);
        listView = (ListView) findViewById(R.id.mylist);


        footTextView = (TextView) footerView.findViewById(R.id.foottext);
        mProgressBar = (ProgressBar) footerView.findViewById(R.id.positionProgress);
        footerView.setOnClickListener(clickListener);
        // The footer is added here, while the adapter is only attached in onLoad, because older
        // ListView versions require footers to be added before setAdapter.
        listView.addFooterView(footerView);

        listAdapter = new MyFaverateListAdapter(this, listView, R.layout.my_faverate_self_list_item);

        listAdapter.from = "shoucang";
        listAdapter.userId = userId;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The footer sits at position datalist.size(), so this bound ignores footer taps,
                // which clickListener handles instead.
                if (position <= listAdapter.datalist.size() - 1) {

                    MyFaverateListAdapter.Data Data = listAdapter.datalist.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", Data.subjectId);
                    bundle.putString("from", "my_faverate");
                    // A tradeId of "1" or "3" chooses the detail screen. Any other value does
                    // nothing.
                    if ("1".equals(Data.tradeId)) {
                        goActivity(bundle, MyFaverateActivity.this,
                                InvestigationStartActivity.class);
                    } else if ("3".equals(Data.tradeId)) {
                        goActivity(bundle, MyFaverateActivity.this, NewListViewCheckBoxActivity.class);
                    }

                }

            }
        });

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // Hides the list behind the wait layout until the first response calls
        // setWaitVisibility(false).
        setWaitVisibility(true);
        doRequest("");
    }


    public void onUpClicked(View v) {
        finish();
        goActivity(null, this, PersonalCenterActivity.class);
    }

    /**
     * A tab switch restarts at page 1 and passes "change", so onLoad replaces the rows instead of
     * appending them.
     */
    public void onParticipateClicked(View v) {
        holder.setSelected(1);
        userStatus = 1;
        curPage = 1;
        setWaitVisibility(true);
        doRequest("change");
    }

    public void onNoParticipateClicked(View v) {
        holder.setSelected(0);
        userStatus = 2;
        curPage = 1;
        setWaitVisibility(true);
        doRequest("change");
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Loads the next page only when no footer request is pending and the server reported
            // more rows than are shown. For example, totalNum 25 with 20 rows sends page 3.
            if (isEnabled && totalNum > listAdapter.datalist.size()) {
                curPage++;
                footTextView.setText(getText(R.string.info055));
                mProgressBar.setVisibility(View.VISIBLE);
                doRequest("");

                // Blocks repeated footer clicks until the pending page arrives; isEnabled is set
                // back to true at the end of onLoad or in onLoadFail.
                isEnabled = false;
            }
        }
    };

    private void doRequest(String from) {

        // Cancels the previous task first, so at most one list request is outstanding at a time.
        if (myFaverateTask != null) {
            myFaverateTask.cancel(true);
            myFaverateTask = null;
        }
        myFaverateTask = new AsyncHttpTask(getBaseContext(), new MyFaverateListener());

        StringBuilder sb = new StringBuilder();
        // The page size of 10 here must match the 10 used in onLoad for the page-1 trim and the
        // scroll position.
        sb.append(Constants.DOMAIN)
                .append("api/addFavorite?apiKey=" + "YOUR_API_KEY")
                .append("&pageSize=" + 10)
                .append("&currentPage=" + curPage).append("&userId=" + userId)
                .append("&method=get&userStatus=" + userStatus);

        String url = sb.toString();
        Log.d("dddddddddddo=============", "url=" + url);

        if ("change".equals(from)) {
            changeFlag = true;
        } else {
            changeFlag = false;
        }

        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;
        myFaverateTask.setHttpRequsetInfo(requsetInfo);
        // Hands the task to the shared ConnectionManager; the reply arrives in
        // MyFaverateListener.onLoad or onLoadFail.
        ConnectionManager.getInstance().commitSession(myFaverateTask);

    }

    private void setWaitVisibility(boolean isVisib) {
        if (isVisib) {
            waitLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            waitLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Analytics pause and page end, paired with the start calls in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("MyFaverateActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("MyFaverateActivity");
    }

    public class MyFaverateListener implements HttpCallback<String> {

        public void onUnLoad(String info) {

        }

        public String onLoad(byte[] data) {

            // Skips all UI updates when the reply arrives after the activity has begun finishing.
            if (!isFinishing()) {
                try {
                    String jsonString = new String(data);
                    Log.d("ooooooo=============", "jsonString=" + jsonString);
                    try {
                        // On a JSONException only the wait layout is hidden. Processing continues
                        // with whatever rows evalJson added to its fresh list before failing,
                        // which may be none.
                        evalJson(jsonString);
                    } catch (JSONException e) {
                        waitLayout.setVisibility(View.GONE);
                        e.printStackTrace();
                    }

                    if (changeFlag) {
                        listAdapter.datalist.clear();
                    }

                    for (int i = 0; i < list.size(); i++) {

                        MyFaverateListAdapter.Data row = list.get(i);
                        listAdapter.datalist.add(row);
                    }

                    // On page 1 the list is kept to its first 10 rows; for example, 13 rows become
                    // 10. subList returns a view backed by the old list.
                    if (curPage == 1 && listAdapter.datalist.size() > 10) {
                        listAdapter.datalist = listAdapter.datalist.subList(0,
                                10);
                    }

                    // setAdapter is called on every reply and resets the scroll position. For
                    // later pages, setSelection then jumps to the first new row, for example
                    // position 20 for page 3.
                    listView.setAdapter(listAdapter);

                    if (curPage > 1) {
                        listView.setSelection((curPage - 1) * 10);
                    }

                    listAdapter.notifyDataSetChanged();
                    setWaitVisibility(false);

                    // Shows info054 when every row is loaded or there are none, and gengduo while
                    // totalNum exceeds the loaded count.
                    if (totalNum == listAdapter.datalist.size()
                            || listAdapter.datalist.size() == 0) {
                        footTextView.setText(getText(R.string.info054));
                    }

                    if (totalNum > listAdapter.datalist.size()
                            && listAdapter.datalist.size() != 0) {
                        footTextView.setText(getText(R.string.gengduo));
                    }
                    mProgressBar.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);

                    // Lets the footer send requests again. It is reached only if no exception
                    // escaped the steps above.
                    isEnabled = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return "";
        }

        public void onLoadFail() {


            if (!isFinishing()) {
                // Posts message 1 to warnHandler so the failure is reported.
                Message msg = new Message();
                msg.what = 1;
                warnHandler.sendMessage(msg);
                waitLayout.setVisibility(View.GONE);
                // Undoes the increment made by a footer click, so the next click asks for the same
                // page again; for example, curPage 3 goes back to 2.
                if (!changeFlag && curPage > 1) {
                    curPage--;
                    footTextView.setText(getText(R.string.gengduo));
                }
                mProgressBar.setVisibility(View.GONE);
                isEnabled = true;
            }
        }

        private void evalJson(String js) throws JSONException {
            String jsonStr = StringUtil.replaceBlank(js);
            list = new ArrayList<MyFaverateListAdapter.Data>();
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Integer.parseInt throws NumberFormatException, not JSONException, for non-numeric
            // values. A missing key keeps the previous total.
            if (jsonObject.has("totalSize")) {
                totalNum = Integer.parseInt(jsonObject.getString("totalSize"));
            }

            if (jsonObject.has("totalPage")) {
                totalPage = Integer
                        .parseInt(jsonObject.getString("totalPage"));
            }

            // FavoriteList and every field read below are required: getJSONArray and getString
            // throw JSONException if any is missing.
            JSONArray jsonArray = jsonObject.getJSONArray("FavoriteList");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject personJson = jsonArray.getJSONObject(i);
                // Data is a non-static inner class, so an adapter instance is created for each row
                // just to construct it.
                MyFaverateListAdapter dataTemp = new MyFaverateListAdapter();
                MyFaverateListAdapter.Data Data = dataTemp.new Data();
                Data.icon = personJson.getString("img");
                Data.title = personJson.getString("title");
                Data.desc = personJson.getString("desc");
                Data.interest = personJson.getString("attention");
                Data.infoId = personJson.getString("favoriteId");
                Data.tradeId = personJson.getString("tradeId");
                Data.subjectId = personJson.getString("subjectId");
                list.add(Data);
            }
        }
    }
}
