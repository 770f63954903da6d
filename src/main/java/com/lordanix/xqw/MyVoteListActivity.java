/*
 * Shows the current user's poll list under two tabs keyed by a status code (3 or 4), with paging,
 * pull-to-refresh and a footer "more" button. doRequest builds the URL and starts one
 * AsyncHttpTask, and the MyFaverateListener callback parses the JSON and merges rows into the
 * adapter. The refresh, change and more flags set before a request tell the callback whether to
 * prepend, replace or append rows. The highest poll id seen is saved to a file so that a later
 * refresh can ask only for newer polls.
 */
package com.lordanix.xqw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.adatpter.MyFaverateListAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.service.FileService;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.widget.AdBarImageView;
import com.lordanix.xqw.widget.ClassificationHolder;
import com.lordanix.xqw.widget.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVoteListActivity extends BaseActivity {
    // 当前的状态：3：”未报名”，4：”已报名”
    private static int userStatus = 3;

    private AsyncHttpTask voteTask;
    private MyFaverateListAdapter listAdapter;
    private LayoutInflater mInflater;
    private ClassificationHolder holder;
    private View footerView;
    private TextView footTextView;
    private ProgressBar mProgressBar;
    private LinearLayout waitLayout;
    private MyListView mListView ;
    private int prevPosition;

    private String userId;

    // 跟据知道的总数算出来的
    private int totalNum = 0;
    //当前页
    private int curPage = 1;
    /**
     * Filled from the response's totalPage field; not read elsewhere in this class.
     */
    private int totalPage = 0;

    // 是否为更多操作
    private boolean isMore;

    /**
     * Rows parsed from the latest response, rebuilt by evalJson on every load.
     */
    private List<MyFaverateListAdapter.Data> list;

    private FileService service = new FileService(this);
    private final String voteIdFileName = "myvote.txt";//保存的id

    /**
     * Highest numeric infoId seen; read from and written to voteIdFileName and sent as
     * maxSubjectId on refresh.
     */
    private int voteSaveId = 0; //问卷最大的id

    /**
     * Set by doRequest before each request; when true, onLoad inserts the new rows at the top
     * instead of appending them.
     */
    private boolean refreshFlag = false;//是否为下拉刷新操作

    // 切换状态时false为不做切换，ture为做切换
    private boolean changeFlag = false;
    /**
     * Gates the footer click. A "more" click sets it to false, and onLoad or onLoadFail sets it
     * back to true.
     */
    private boolean isEnabled = true;

    private String adUrl = null;
    private String desc = "";
    private AdBarImageView topAd;
    private View adContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myvote_list);
        Intent intent = getIntent();
        Bundle hb = intent.getExtras();
        if (hb != null) {
            // Bundle.getInt yields 0 when the key is absent, which selects tab 0 below.
            userStatus = hb.getInt("userStatus");
        }
        // The user id comes from the SZXQWConfig preferences and defaults to an empty string,
        // which is then sent as-is in the request URL.
        userId = PreferenceUtil.getValue(MyVoteListActivity.this, "SZXQWConfig",
                MyVoteListActivity.this.getText(R.string._userid).toString(), "");

        mInflater = (LayoutInflater) MyVoteListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        holder = new ClassificationHolder();
        holder.holders[0].label = (TextView) findViewById(R.id.investigation_asked);
        holder.holders[0].line = (ImageView) findViewById(R.id.investigation_asked_line);
        holder.holders[1].label = (TextView) findViewById(R.id.investigation_no_asked);
        holder.holders[1].line = (ImageView) findViewById(R.id.investigation_no_asked_line);
        // Tab 0 is the tab onNoParticipateClicked selects (status 3), tab 1 goes with status 4.
        holder.setSelected(userStatus == 4 ? 1 : 0);

        footerView = mInflater.inflate(R.layout.common_foot, null);//添加底部的“更多”view
        waitLayout = (LinearLayout) findViewById(R.id.wait);

        mListView = (MyListView) findViewById(R.id.mylist);
        footTextView = (TextView) footerView.findViewById(R.id.foottext);
        mProgressBar = (ProgressBar) footerView.findViewById(R.id.positionProgress);
        footerView.setOnClickListener(clickListener);

        mListView.addFooterView(footerView);



        listAdapter = new MyFaverateListAdapter(MyVoteListActivity.this, mListView, R.layout.my_faverate_list_item);
        // Marks the adapter's data as coming from the poll list.
        listAdapter.from = "toupiao";
        //下拉刷新，当然要刷新当前的第一页了
        mListView.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                // A pull-down always reloads from page 1; the "refresh" tag switches doRequest to
                // the newer-items endpoint.
                curPage = 1;
                doRequest("refresh");
            }
        });

        // 每一条的点击事件，主要是进入二级页面用的
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View v, int position, long arg0) {
                // Row i of datalist is taken to sit at list position i + 1, so the index is
                // position - 1; the bound rejects positions past the last row, such as the
                // footer's.
                if (position < listAdapter.datalist.size()+1) {
                    MyFaverateListAdapter.Data data = listAdapter.datalist.get(position - 1);
                    //按投票类型进入不同的详情页
                    if(data.voteType.equals("1")){
                        Bundle hb = new Bundle();
                        hb.putString("id", data.infoId);
                        hb.putInt("userStatus", userStatus);//是否报名的类型（3：”未报名”，4：”已报名”）
                        goActivity(hb, MyVoteListActivity.this, MyListViewCheckBoxNoImageActivity.class);//进入id为string值的页面
                    }else{
                        Bundle hb = new Bundle();
                        hb.putString("id", data.infoId);
                        hb.putInt("userStatus", userStatus);//是否报名的类型（3：”未报名”，4：”已报名”）
                        goActivity(hb, MyVoteListActivity.this, ShowListViewCheckBoxActivity.class);//进入id为string值的页面
                    }
                }
            }

        });

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The list stays hidden behind the wait layout until the first onLoad calls
        // setWaitVisibility(false).
        setWaitVisibility(true);//开始请求，设置pading为进度条

    }

    @Override
    protected void onResume() {
        super.onResume();
        //进入界面时重新加载列表
        listAdapter.datalist.clear();
        curPage = 1;
        doRequest("");
        //友盟统计
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("MyVoteListActivity");
    }




    public void onAdBarClicked(View view) {
        // Only runs when adUrl is non-blank.
        if (adUrl != null && adUrl.trim().length() > 0) {
            String userId = PreferenceUtil.getValue(this, "SZXQWConfig", getString(R.string._userid), "");
            try {
                // The id is Des3-encoded and then URL-encoded; if either step throws, the value
                // from before that step is used.
                userId = Des3.encode(userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                userId = URLEncoder.encode(userId, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            Bundle hb = new Bundle();
            hb.putInt("type", 0);
            hb.putString("url", adUrl + "?uid=" + userId);
            hb.putString("operType", "4");
            hb.putString("desc", "");
            hb.putString("shareAdd", adUrl);
            hb.putString("title", "");
            goActivity(hb, MyVoteListActivity.this, MyWebView.class);
        }
    }
    public void onAdClosedClicked(View view) {
        adContainer.setVisibility(View.GONE);
    }

    public void onParticipateClicked(View view) {
        // Both tab handlers select the tab, reset to page 1, hide the list and send a "change"
        // request, so onLoad replaces the old rows.
        holder.setSelected(1);
        curPage = 1;
        userStatus = 4;
        setWaitVisibility(true);
        doRequest("change");
    }

    public void onNoParticipateClicked(View view) {
        holder.setSelected(0);
        curPage = 1;
        userStatus = 3;
        setWaitVisibility(true);
        doRequest("change");
    }

    private void doRequest(String tag) {
        // Saves the row at the list's current scroll offset; the "more" path in onLoad scrolls
        // back to it afterwards.
        prevPosition = mListView.pointToPosition(0, mListView.getScrollY());
        if(voteTask != null){
            // Any request still running is cancelled, so only the newest one can reach the
            // callback.
            voteTask.cancel(true);
            voteTask = null;
        }
        //读出问卷最新的id
        if("refresh".equals(tag)){
            refreshFlag = true;
            try {
                String infoId = service.readDateFile(voteIdFileName);
                if(!StringUtil.isEmpty(infoId)){
                    // The saved id becomes the lower bound for the refresh query; a failed read or
                    // parse writes "0" back to the file and keeps the current voteSaveId.
                    voteSaveId = Integer.parseInt(infoId);
                }
            } catch (Exception e) {
                try {
                    //读取失败时将0写入文件的id中
                    service.writeDateFile(voteIdFileName, ("0").getBytes());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }else{
            refreshFlag = false;
        }
        if("change".equals(tag)){
            changeFlag = true;
        }else{
            changeFlag = false;
        }
        voteTask = new AsyncHttpTask(getBaseContext(), new MyFaverateListener());
        // Normal loads ask for page curPage with 10 rows per page, for the current status.
        String url=Constants.DOMAIN+"ios/myVoteList?apiKey="+"YOUR_API_KEY"+
                "&pageSize="+10+
                "&currentPage="+curPage +
                "&userId="+userId+
                "&userStatus="+userStatus+
                "&tradeId=3";
        if("refresh".equals(tag)){
            // A refresh instead asks only for polls newer than voteSaveId, without paging.
            url=Constants.DOMAIN+"api/newMyvote?apiKey="+"YOUR_API_KEY"+
                    "&userId="+userId+
                    "&userStatus="+userStatus+
                    "&tradeId=3"+
                    "&maxSubjectId="+voteSaveId;
        }
        Log.d("dddddddddddo=============","url=" + url);
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;
        voteTask.setHttpRequsetInfo(requsetInfo);
        // The response arrives later through MyFaverateListener.onLoad or onLoadFail.
        ConnectionManager.getInstance().commitSession(voteTask);

    }

    public class MyFaverateListener implements HttpCallback<String> {

        @Override
        public String onLoad(byte[] result) {
            if (isFinishing()) return "";
            try {
                String jsonString = new String(result);
                Log.d("ooooooo=============","jsonString=" + jsonString);
                try {
                    evalJson(jsonString);
                } catch (JSONException e) {
                    // On a parse error, evalJson has already replaced list with a new list, so it
                    // holds only the rows read before the error and the steps below still run.
                    mListView.initState();
                    waitLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
                if (changeFlag) {
                    listAdapter.datalist.clear();
                }

                for (int i = 0; i < list.size(); i++) {
                    MyFaverateListAdapter.Data row = list.get(i);

                    if(!StringUtil.isEmpty(row.infoId)){
                        // Tracks the largest id across all loaded rows, e.g. ids 12, 40 and 31
                        // leave voteSaveId at 40 if it was lower.
                        if(Integer.parseInt(row.infoId) > voteSaveId){
                            voteSaveId = Integer.parseInt(row.infoId) ;
                        }
                    }
                    if(refreshFlag){
                        // Inserting at index i keeps the new rows in server order at the top: rows
                        // A and B go to positions 0 and 1, ahead of the old rows.
                        listAdapter.datalist.add(i, row);
                    }else{
                        listAdapter.datalist.add(row);
                    }

                }
                if(refreshFlag){
                    // On refresh, totalNum becomes the totalSize that evalJson just parsed plus
                    // the count of rows returned.
                    totalNum = list.size() + totalNum;
                }


                if (curPage == 1 && listAdapter.datalist.size() > 10) {
                    // Page 1 is capped at 10 rows; e.g. 3 refreshed rows on top of 10 old ones
                    // leave the first 10 (3 new, 7 old).
                    listAdapter.datalist = listAdapter.datalist.subList(0, 10);
                }

                mListView.setAdapter(listAdapter);
                if (curPage > 1) {
                    // Scrolls to the first row of the page just loaded, e.g. page 3 lands on
                    // position 20.
                    mListView.setSelection((curPage - 1) * 10);
                }
                listAdapter.notifyDataSetChanged();
                setWaitVisibility(false);
                mListView.onRefreshComplete();
                //保存问卷id
                try {
                    // The highest id is written back each time, so the next refresh asks only for
                    // newer polls.
                    service.writeDateFile(voteIdFileName, ("" + voteSaveId).getBytes());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The footer shows the info054 text when every row is loaded or the list is empty,
                // and the "more" text while rows remain.
                if (totalNum == listAdapter.datalist.size() || listAdapter.datalist.size() == 0) {
                    footTextView.setText(getText(R.string.info054));
                }
                if (totalNum > listAdapter.datalist.size() && listAdapter.datalist.size() != 0) {
                    footTextView.setText(MyVoteListActivity.this.getText(R.string.gengduo));
                }
                mProgressBar.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
                // Re-enables the footer click that the "more" handler disabled.
                isEnabled = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if processing throws, so a failed "more" load still clears isMore.
                if (isMore) {
                    isMore = false;
                    mListView.setSelection(prevPosition);
                    prevPosition = 1;
                }
            }

            return "";
        }



        @Override
        public void onLoadFail() {
            if(isFinishing()) return;
            mListView.initState();
            if (isMore) {
                isMore = false;
                // Undoes the page increment made by the footer click, so the next "more" asks for
                // the same page again.
                curPage--;
                footTextView.setText(getText(R.string.gengduo));
            }
            mProgressBar.setVisibility(View.GONE);
            isEnabled = true;
            Message msg = new Message();
            msg.what = 1;
            // Posts message 1 to warnHandler to report the failed load.
            warnHandler.sendMessage(msg);
        }

        @Override
        public void onUnLoad(String result) {

        }

        private void evalJson(String jsonString) throws JSONException {
            // Each surveyList entry becomes one Data row; org.json throws JSONException when a key
            // is missing, which ends parsing at that entry.
            jsonString = StringUtil.replaceBlank(jsonString);
            list = new ArrayList<MyFaverateListAdapter.Data>();
            JSONObject jsonObject = new JSONObject(jsonString);
            totalNum = Integer.parseInt(jsonObject.getString("totalSize"));
            totalPage = Integer.parseInt(jsonObject.getString("totalPage"));
            JSONArray array = jsonObject.getJSONArray("surveyList");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Data is an inner class, so each row is built through a throwaway adapter
                // instance.
                MyFaverateListAdapter.Data data = (new MyFaverateListAdapter()).new Data();
                data.icon = json.getString("img");
                data.title = json.getString("title");
                data.desc = json.getString("desc");
                data.interest = json.getString("attention");
                data.infoId = json.getString("id");
                data.voteType = json.getString("voteType");
                list.add(data);
            }
        }


    }

    /**
     * 底部“更多”点击事件
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // A new page is requested only when totalNum exceeds the loaded row count; isEnabled
            // then stays false until a callback resets it, which stops repeat clicks.
            if (isEnabled) { // totalNum大于已经加载出来的才加载更多
                if (totalNum > listAdapter.datalist.size()) {
                    curPage++;
                    isMore = true;
                    footTextView.setText(MyVoteListActivity.this.getText(R.string.info055));
                    mProgressBar.setVisibility(View.VISIBLE);
                    doRequest("");
                    isEnabled = false;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 切换等待进度与列表的显示
     * @param isVisib
     */
    private void setWaitVisibility(boolean isVisib) {
        // Only one of the wait indicator and the list is visible at a time.
        if (isVisib) {
            waitLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            waitLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 返回按钮
     * @param v
     */
    public void onUpClicked(View v) {
        // Resets the shared status so the next launch without an extra starts on status 3.
        userStatus = 3;
        finish();
    }

    /**
     * 添加一个调查问卷
     */
    public void onAddClicked(View v){
        // Opens the screen for adding a poll, without extras.
        goActivity(null, MyVoteListActivity.this, MyAddVoteActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("MyVoteListActivity");
    }

}
