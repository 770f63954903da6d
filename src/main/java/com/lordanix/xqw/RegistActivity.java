/*
 * Implements a registration form that checks four fields, sends them as query parameters in one
 * request and, on success, stores the returned account data in the "SZXQWConfig" preferences. The
 * register button runs isValidity on each field in order, then isEqual on the two passwords, then
 * shows a progress dialog, disables itself and calls doRequest. RegistListener parses the reply
 * through evalJson. On code "0" it saves the profile and offers two choices: open the profile
 * screen or go to the main screen. Every outcome re-enables the button and dismisses the dialog.
 */
package com.lordanix.xqw;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.Des3;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity {

    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText passwordConfirmEdit;
    private EditText emailEdit;
    private ImageView regist;
    private ImageView cancel;

    private AsyncHttpTask registTask;

    /**
     * The message "what" passed to baseWarnNotice when the request fails.
     */
    private static final int REGIST_SETVICE = 1;

    /**
     * Both values are trimmed. password is written by isEqual and again by doRequest, and on
     * success it is stored after Des3 encryption.
     */
    private String username;
    private String password;
    private String passwordConfirm;
    private ProgressDialog myDialog;
    private String email;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist);
        // Analytics is configured before the views are bound.
        this.init();
        usernameEdit = (EditText) findViewById(R.id.username);
        passwordEdit = (EditText) findViewById(R.id.password);
        passwordConfirmEdit = (EditText) findViewById(R.id.passwordConfirm);
        emailEdit = (EditText) findViewById(R.id.email);

        // Each tag tells isValidity which field it is checking: 0 is the username, 1 the password,
        // 2 the confirmation and 3 the email. The tag picks both the message and the rule.
        usernameEdit.setTag("0");
        passwordEdit.setTag("1");
        passwordConfirmEdit.setTag("2");
        emailEdit.setTag("3");

        regist = (ImageView) findViewById(R.id.regist);
        cancel = (ImageView) findViewById(R.id.cancel);

        regist.setOnClickListener(registClickListener);
        cancel.setOnClickListener(cancelListener);
    }

    private void init() {
        Log.LOG = true;
        //debug模式
        MobclickAgent.setDebugMode(true);
        //获取服务器配置信息
        MobclickAgent.updateOnlineConfig(this);
        //错误异常信息
        MobclickAgent.onError(this);

        //session interval time
        StatService.setSessionTimeOut(30);
        StatService.setOn(this, 1);
        //发送日志时间间隔设置
        StatService.setLogSenderDelayed(10);

        //发送策略设置
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1, false);



    }

    public void onUpClicked(View v) {
        this.finish();
    }

    View.OnClickListener registClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // The && chain stops at the first failing field, so only one toast appears. The
            // passwords are compared only once all four fields pass.
            if (isValidity(usernameEdit) && isValidity(passwordEdit)
                    && isValidity(passwordConfirmEdit) && isValidity(emailEdit)) {
                if(isEqual(passwordEdit,passwordConfirmEdit)){
                    myDialog = ProgressDialog.show(RegistActivity.this, "",
                            getText(R.string.info013), true);
                    myDialog.setProgressStyle(-2);
                    myDialog.show();
                    // Stays disabled until RegistListener's onLoad or onLoadFail enables it again,
                    // which blocks a second submission while one is pending.
                    regist.setClickable(false);
                    doRequest();
                }

            }
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {

        public void onClick(View v) {
            Bundle bundle = new Bundle();

            bundle.putString("newExclusiveUrlStr", "");
            RegistActivity.this.goActivity(bundle, RegistActivity.this, LoginActivity.class);

        }
    };

    private void doRequest() {
        // A previous registration request still running is cancelled before a new one starts.
        if (registTask != null) {
            registTask.cancel(true);
            registTask = null;
        }

        username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        email = emailEdit.getText().toString().trim();

        registTask = new AsyncHttpTask(getBaseContext(), new RegistListener());

        // Each value goes through Uri.encode so that characters such as "&" or spaces stay inside
        // their own parameter. For example, "a&b" is sent as "a%26b".
        String loginUrl = Constants.DOMAIN + "api/register?" + "apiKey="
                + "YOUR_API_KEY" + "&username=" + Uri.encode(username) + "&password="
                + Uri.encode(password) + "&email=" + Uri.encode(email);

        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = loginUrl;

        registTask.setHttpRequsetInfo(requsetInfo);
        ConnectionManager.getInstance().commitSession(registTask);
    }

    private boolean isValidity(EditText v) {
        // Returns true only when the field is non-empty and passes its rule. Tags 1 and 2 need 6
        // to 20 ASCII letters or digits, tag 3 must match the email pattern, and tag 0 only needs
        // to be non-empty. The text is checked untrimmed here, although doRequest trims it.
        String errorMsg = "";
        boolean res = false;
        int tag = Integer.parseInt((String) v.getTag());
        if (StringUtil.isEmpty(v.getText().toString())) {
            switch (tag) {
                case 0:
                    errorMsg = getText(R.string.info005).toString();
                    break;
                case 1:
                    errorMsg = getText(R.string.info006).toString();
                    break;
                case 2:
                    errorMsg = getText(R.string.info015).toString();
                    break;
                case 3:
                    errorMsg = getText(R.string.info016).toString();
                    break;
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            if (tag == 1 || tag == 2) {
                // For example, "abc123" passes, while "abc12" (too short) and "abc_123"
                // (underscore) fail.
                if (!v.getText().toString().matches("[a-zA-Z0-9]{6,20}")) {
                    errorMsg = getText(R.string.info007).toString();
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    res = true;
                }
            } else {
                if (tag == 3) {
                    Pattern p;
                    Matcher m;
                    String s = v.getText().toString();
                    String emailPattern = "^[a-zA-Z0-9._-]+@[a-zA-Z0-9_-]+([\\.][a-zA-Z0-9_-]+)*[\\.][A-Za-z]{2,}$";
                    p = Pattern.compile(emailPattern);
                    m = p.matcher(s);
                    if (!m.matches()) {
                        errorMsg = getText(R.string.info012).toString();
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        res = true;
                    }
                } else {
                    res = true;
                }
            }
        }
        return res;
    }

    private boolean isEqual(EditText editText1, EditText editText2) {
        boolean result = false;
        // Compares trimmed values, so "abc123 " matches "abc123". On a mismatch the error is shown
        // on the second field and as a toast.
        password = editText1.getText().toString().trim();
        passwordConfirm = editText2.getText().toString().trim();
        if (password.equals(passwordConfirm)) {
            result = true;
        } else {
            editText2.setError(getText(R.string.info017).toString());
            Toast.makeText(this, getText(R.string.info017).toString(), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("RegistActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("RegistActivity");
    }

    public class RegistListener implements HttpCallback<String> {

        @Override
        public String onLoad(byte[] result) {
            // Skips all handling once the screen is finishing.
            if (isFinishing()) {
                return "";
            }

            try {
                String jsonString = new String(result);
                android.util.Log.d("jsonString-------------", jsonString);
                RegistData data = evalJson(jsonString);

                // Code "0" means success. Each value is saved under the key named by a string
                // resource, and the password is saved encrypted. If Des3.encode throws, the catch
                // skips the remaining saves, the dialog and the events.
                if ("0".equals(data.code)) {
                    PreferenceUtil.saveValue(RegistActivity.this,
                            "SZXQWConfig", getText(R.string._username).toString(),
                            username);
                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._password).toString(), Des3.encode(password));
                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._nickName).toString(), data.userName);

                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._userid).toString(), data.id);
                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._useraward).toString(), data.award);
                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._usercall).toString(), data.calls);
                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._userimg).toString(), data.pic);
                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._userpoint).toString(), data.jf);


                    PreferenceUtil.saveValue(RegistActivity.this, "SZXQWConfig",
                            getText(R.string._userterminalid).toString(), data.terminalid);

                    String[] buttonText = {getText(R.string.info018).toString(),
                            getText(R.string.info019).toString()};
                    // The first button opens the profile screen with from=1. The second finishes
                    // any existing main and login screens before opening a new main screen, so
                    // older instances are not left beneath it; both buttons then close this
                    // screen.
                    ClickInterface[] ci = new ClickInterface[]{new ClickInterface() {

                        @Override
                        public void clickCallback(Object result) {
                        }

                        @Override
                        public void clickCallback() {
                            Bundle bundle = new Bundle();
                            bundle.putInt("from", 1);
                            goActivity(bundle, RegistActivity.this,
                                    PersonInformationActivity.class);
                            finish();

                        }
                    }, new ClickInterface() {

                        @Override
                        public void clickCallback(Object result) {
                        }

                        @Override
                        public void clickCallback() {
                            if (NewMainActivity.instance != null) {
                                NewMainActivity.instance.finish();
                            }
                            if (LoginActivity.instance != null) {
                                LoginActivity.instance.finish();
                            }

                            goActivity(null, RegistActivity.this, NewMainActivity.class);

                            finish();
                        }
                    }};
                    mDialog = showDialog(-1, getText(R.string.info018).toString().toString(),
                            getText(R.string.info020).toString(), buttonText, ci);

                    // These events are reported against MainActivity.instance, not against this
                    // activity.
                    MobclickAgent.onEvent(MainActivity.instance, "login");
                    StatService.onEvent(MainActivity.instance, "login", "用户登录");

                } else {
                    Toast.makeText(RegistActivity.this, data.errorInfo, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after success, an error code or an exception, so the form always becomes
                // usable again.
                regist.setClickable(true);
                if (myDialog != null && myDialog.isShowing()) {
                    myDialog.dismiss();
                }
            }

            return "";
        }

        @Override
        public void onLoadFail() {
            if (isFinishing()) {
                return;
            }

            // A failed request is reported through baseWarnNotice with REGIST_SETVICE, followed by
            // the same cleanup as onLoad.
            Message msg = new Message();
            msg.what = REGIST_SETVICE;

            baseWarnNotice(msg);
            regist.setClickable(true);

            if (myDialog != null && myDialog.isShowing()) {
                myDialog.dismiss();
            }
        }

        @Override
        public void onUnLoad(String t) {

        }

        private RegistData evalJson(String jsonString) throws JSONException {
            // code and errorInfo are required, and a missing one throws JSONException, which
            // onLoad catches. When "user" is null or absent, only these two fields are set.
            RegistData data = new RegistData();

            JSONObject jsonObject = new JSONObject(jsonString);
            data.code = jsonObject.getString("code");
            data.errorInfo = jsonObject.getString("errorInfo");

            if (jsonObject.isNull("user")) {
                return data;
            }

            String userJsonString = jsonObject.getString("user");

            JSONObject jsonObject1 = new JSONObject(userJsonString);

            // Each optional key is looked up only if its name appears somewhere in the whole raw
            // response text. getString then reads it from the user object and throws JSONException
            // if it is not there.
            if (jsonString.indexOf("userid") >= 0) {
                data.id = jsonObject1.getString("userid");
            }

            if (jsonString.indexOf("username") >= 0) {
                data.userName = jsonObject1.getString("username");
            }
            if (jsonString.indexOf("score") >= 0) {
                // The "score" value is stored in calls.
                data.calls = jsonObject1.getString("score");
            }
            if (jsonString.indexOf("jf") >= 0) {
                data.jf = jsonObject1.getString("jf");
            }
            if (jsonString.indexOf("award") >= 0) {
                data.award = jsonObject1.getString("award");
            }
            if (jsonString.indexOf("pic") >= 0) {
                data.pic = jsonObject1.getString("pic");
            }

            if (jsonString.indexOf("email") >= 0) {
                data.email = jsonObject1.getString("email");
            }
            if (jsonString.indexOf("terminalid") >= 0) {
                data.terminalid = jsonObject1.getString("terminalid");
            }

            return data;
        }
    }

    /**
     * Holds one parsed response. Optional fields not found in the reply stay null.
     */
    public final class RegistData {
        public String code;
        public String errorInfo;

        public String id;
        public String userName;
        public String calls;

        public String jf;
        public String award;
        public String pic;
        public String email;
        public String terminalid;

    }

}
