/*
 * Shows one prize image and, when it is tapped, sends an exchange request for the award mapped to
 * that image, then reports the result in a toast. newInstance stores the image resource id both in
 * a field and in the arguments bundle, and onCreateView reads it back from the arguments, so the
 * id survives fragment recreation. doRequest builds the URL from the static userId and the
 * MyFragmentAdapter.picMap entry for the image. FeeExchangeListener parses code and errorInfo into
 * the shared data field. On code "0" it asks FeeIntegralExchangeActivity.instance to reload, but
 * only when that instance is the fragment's host activity.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lordanix.xqw.adatpter.MyFragmentAdapter;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyFragment extends Fragment {

    private int imgId;
    /**
     * Static, so it is shared by all instances and must be assigned elsewhere before a tap sends a
     * request.
     */
    public static String userId;

    private AsyncHttpTask feeExchangeTask;

    private Data data;

    public static MyFragment newInstance(int content) {
        MyFragment fragment = new MyFragment();
        fragment.imgId = content;
        Bundle args = new Bundle();
        args.putInt("imgId", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        if (getArguments() != null) {
            // Falls back to the field value when the arguments lack the key.
            imgId = getArguments().getInt("imgId", imgId);
        }
        ImageView img = new ImageView(getActivity());
        img.setBackgroundResource(imgId);
        img.setOnClickListener(imgClickListener);

        LinearLayout wholeLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        wholeLayout.setLayoutParams(layoutParams);
        wholeLayout.setGravity(Gravity.CENTER);
        wholeLayout.addView(img);
        return wholeLayout;
    }


    View.OnClickListener imgClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            doRequest();
        }
    };

    private void doRequest() {
        // Cancels any earlier exchange request, so repeated taps leave only the latest one
        // pending.
        if (feeExchangeTask != null) {
            feeExchangeTask.cancel(true);
            feeExchangeTask = null;
        }
        feeExchangeTask = new AsyncHttpTask(getActivity(),
                new FeeExchangeListener());
        StringBuilder sb = new StringBuilder();
        sb.append(Constants.DOMAIN)
                .append("api/exchangeAndroid?apiKey=" + "YOUR_API_KEY").append("&type=1")
                .append("&userId=" + userId)
                .append("&awardid=" + MyFragmentAdapter.picMap.get(imgId));

        String url = sb.toString();
        Log.d("dddddddddddo=============", "url=" + url);

        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;
        feeExchangeTask.setHttpRequsetInfo(requsetInfo);
        ConnectionManager.getInstance().commitSession(feeExchangeTask);
    }


    /**
     * Holds the most recent exchange reply; evalJson creates it once and then overwrites its
     * fields on later replies.
     */
    public final class Data {
        public String code;
        public String errorInfo;
    }

    /**
     * 话费兑换监听
     */
    public class FeeExchangeListener implements HttpCallback<String> {

        public void onUnLoad(String info) {
        }

        public String onLoad(byte[] data) {
            // the fragment may already be detached when the response arrives
            if (getActivity() == null) {
                return "";
            }
            try {
                String jsonString = new String(data);
                Log.d("ooooooo=============", "jsonString=" + jsonString);
                try {
                    evalJson(jsonString);
                    // A code of "0" is treated as success, and any other code shows the server's
                    // errorInfo text.
                    if ("0".equals(MyFragment.this.data.code)) {
                        Toast.makeText(getActivity(), getActivity().getText(R.string.exchange_success), Toast.LENGTH_SHORT).show();
                        //兑换成功重新获取积分
                        if (getActivity() == FeeIntegralExchangeActivity.instance) {
                        FeeIntegralExchangeActivity.instance.setWaitVisibility(true, 0);
                        FeeIntegralExchangeActivity.instance.newDoRequest();
                        }
                    } else {
                        Toast.makeText(getActivity(), MyFragment.this.data.errorInfo, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), getActivity().getText(R.string.info001), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return "";
        }

        public void onLoadFail() {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.info001).toString(), 2).show();
            }
        }

        private void evalJson(String js) throws JSONException {

            String jsonStr = StringUtil.replaceBlank(js);
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Created lazily on the first reply and reused afterwards.
            if (data == null) {
                data = new Data();
            }
            //返回码
            data.code = jsonObject.getString("code");
            // Both keys are required; getString throws JSONException if either is missing.
            data.errorInfo = jsonObject.getString("errorInfo");
        }
    }

    /**
     * Only calls super; the image id is already kept in the arguments bundle set by newInstance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
