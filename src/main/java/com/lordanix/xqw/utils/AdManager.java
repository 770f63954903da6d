/*
 * Keeps an in-memory list of ads in step with a server feed. requestAds fetches the feed, and
 * QueryAdsCallback clears the list and blanks the loading-image keys in the SZXQWConfig
 * preferences. It then stores a type 2 entry in those keys and downloads its image through
 * DownloadImageCallback, appends every other entry to the list, and writes the array to the
 * private file "ads". getAds filters the list by type and submits a LoadAdTask when it meets a
 * null entry; that task refills the list from the file. The list is static and belongs to the one
 * instance returned by getInstance.
 */
package com.lordanix.xqw.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.lordanix.xqw.R;
import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    /**
     * Values compared with AD.type. The parser handles type 2 (TYPE_LOADING) separately as the
     * loading-screen image, so that type never reaches the list from a live feed.
     */
    public final static int TYPE_TOP_HOME = 1;
    public final static int TYPE_LOADING = 2;
    public final static int TYPE_LIST = 6;
    public final static int TYPE_END = 7;

    /**
     * One ad entry, parsed either from the feed or from the "ads" file. Every field is a string
     * except type.
     */
    public static class AD {
        public String img;
        public String url;
        public String source;
        public String openType;
        public String subjectId;
        public int type;
        public String shareType;
        public String shareUrl;
        public String id;
        public String title;
        public String desc;
    }

    /**
     * Singleton created lazily on the first getInstance call. The Activity passed to that first
     * call is the one used afterwards.
     */
    private static AdManager manager;

    /**
     * Static ad list, recreated empty when the singleton is constructed.
     */
    private static List<AD> data;

    private Activity context;

    private AdManager(Activity context) {
        this.context = context;
        data = new ArrayList<>();
    }

    /**
     * Returns the existing instance when there is one, so the context argument only matters on the
     * first call.
     */
    public static AdManager getInstance(Activity context) {
        if (manager == null) {
            manager = new AdManager(context);
        }

        return manager;
    }

    /**
     * Appends without checking for duplicates. The feed handler calls clear() before it adds fresh
     * entries.
     */
    public void pushAds(List<AD> ads) {
        data.addAll(ads);
    }

    public void pushAd(AD ad) {
        data.add(ad);
    }

    /**
     * Returns a new list of the ads whose type equals the argument, in insertion order. For
     * example, with entries of types 1, 6 and 1, getAds(TYPE_TOP_HOME) returns the first and
     * third. A null entry does not end the scan, but it submits a LoadAdTask to reload the list
     * from the "ads" file.
     */
    public List<AD> getAds(int type) {
        List<AD> ads = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            AD ad = data.get(i);
            if (ad == null) {
                ConnectionManager.getInstance().commitSession(new LoadAdTask());
            } else {
                if (ad.type == type) {
                    ads.add(ad);
                }
            }
        }
        return ads;
    }

    /**
     * The user id, app version name and saved version id go into the URL as query parameters. The
     * callback's onResult runs once the response has been handled, or when the load fails.
     */
    public void requestAds(OnRequestAdCallback callback) {
        AsyncHttpTask task = new AsyncHttpTask(context,
                new QueryAdsCallback(callback));

        final String _userid = PreferenceUtil.getValue(context, "SZXQWConfig",
                context.getString(R.string._userid), "");

        String loadUrl = Constants.DOMAIN + "loading?apiKey="
                + "YOUR_API_KEY" + "&userId=" + _userid + "&versionInfo="
                + SysUtil.getAppVersionName(context) + "&versionId="
                + XqwApp.getInstance().saveVersionId;
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo(loadUrl);
        task.setHttpRequsetInfo(requsetInfo);
        ConnectionManager.getInstance().commitSession(task);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Carries no data. Callers read the outcome through getAds or from the preferences.
     */
    public static interface OnRequestAdCallback {
        public void onResult();
    }

    private class QueryAdsCallback implements HttpCallback<String> {
        private OnRequestAdCallback callback;

        public QueryAdsCallback(OnRequestAdCallback callback) {
            this.callback = callback;
        }

        /**
         * Parses the body with the platform default charset. Only code 0 changes state; any other
         * code shows errorInfo as a short toast.
         */
        @Override
        public String onLoad(byte[] bytes) {
            String jsonStr = new String(bytes);
            try {
                JSONObject jObject = new JSONObject(jsonStr);
                if (jObject.getInt("code") == 0) {
                    // 新的广告列表代替旧的，不再重复追加
                    clear();

                    // Saves spreadCodeStatus, then blanks every loading-image key, so a feed with
                    // no usable type 2 entry leaves no stale loading ad in preferences.
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                    .getText(R.string._tgmsty).toString(),
                            jObject.getString("spreadCodeStatus"));

                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._img).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._url).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._sharetype).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._shareUrl).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._id).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._title).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._desc).toString(), "");
                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                            .getText(R.string._openType).toString(), "");


                    // getJSONArray throws when "loading" is missing, which jumps to the
                    // JSONException handler after the list has already been cleared.
                    final JSONArray array = jObject.getJSONArray("loading");
                    if (array.length() != 0) {
                        ConnectionManager connectionManager = ConnectionManager
                                .getInstance();
                        for (int i = 0; i < array.length(); i++) {
                            jObject = array.getJSONObject(i);

                            // The type arrives as a string and is converted here. A non-numeric
                            // value throws NumberFormatException, which is not a JSONException, so
                            // it propagates out of onLoad after the finally block runs.
                            int desc = Integer.valueOf(jObject.getString("type"));
                            String img = jObject.getString("img");
                            String url = jObject.getString("url");
                            // These fields use optString, so a missing one becomes an empty string
                            // instead of throwing.
                            String shareType = jObject.optString("shareType");
                            String shareUrl = jObject.optString("shareUrl");
                            String id = jObject.optString("id");
                            String title = jObject.optString("title");
                            String desc2 = jObject.optString("desc");
                            String openType = jObject.optString("openType");

                            // A type 2 entry is the loading-screen ad. It lives in preferences and
                            // in the image cache, never in the in-memory list.
                            if (desc == 2) {
                                // An empty img means there is no loading ad, so the cache folder
                                // is emptied and removed; the keys were already blanked above.
                                if ("".equals(img)) {
                                    //删除之前的广告图片缓存
                                    String picPath = Constants.picCachePath + "load/";
                                    File loadDir = new File(picPath);
                                    if (loadDir.exists()) {
                                        String[] loads = loadDir.list();
                                        if (loads.length > 0) {
                                            for (String load : loads) {
                                                File file = new File(picPath + load);
                                                file.delete();
                                            }
                                        }
                                    }

                                    // File.delete only removes a directory once it is empty, which
                                    // is why the files are deleted first.
                                    loadDir.delete();
                                } else {

                                    // Each loading-image field is written to preferences. If the
                                    // feed holds several type 2 entries, the last one overwrites
                                    // the others.
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._img).toString(), img);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._url).toString(), url);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._sharetype).toString(), shareType);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._shareUrl).toString(), shareUrl);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._id).toString(), id);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._title).toString(), title);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._desc).toString(), desc2);
                                    PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                            .getText(R.string._openType).toString(), openType);

                                    String picPath = Constants.picCachePath + "load/";
                                    // 创建文件夹
                                    FileTools.mkDir(picPath);
                                    // The cache file is named after the last path segment of the
                                    // image URL. For example, ".../a/b/splash.png" becomes
                                    // "load/splash.png" under picCachePath.
                                    String fileName = img.substring(img.lastIndexOf("/") + 1);
                                    picPath += fileName;

                                    File pic = new File(picPath);
                                    // The image is downloaded only when that file is absent. The
                                    // path key is then set by DownloadImageCallback after the
                                    // write, or right away below when the file already exists.
                                    if (!pic.exists()) {
                                        AsyncHttpTask task = new AsyncHttpTask(
                                                context,
                                                new DownloadImageCallback(picPath));

                                        HttpRequsetInfo info = new HttpRequsetInfo(img);
                                        task.setHttpRequsetInfo(info);
                                        connectionManager.commitSession(task);
                                    } else {
                                        PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                                .getText(R.string._path).toString(), picPath);
                                    }


                                }
                            } else {
                                // Every other type becomes a list ad. url, source, openType and
                                // subjectId are required: if one is missing, getString throws and
                                // parsing stops. Entries already pushed stay in the list, and the
                                // "ads" file is not rewritten.
                                AD ad = new AD();
                                ad.img = img;
                                ad.url = jObject.getString("url");
                                ad.type = desc;
                                ad.source = jObject.getString("source");
                                ad.openType = jObject.getString("openType");
                                ad.subjectId = jObject.getString("subjectId");

                                // id and desc share one try block, so a missing id also leaves
                                // desc unset, even when desc is present.
                                try {
                                    ad.id = jObject.getString("id");
                                    ad.desc = jObject.getString("desc");
                                } catch (Exception e) {
                                }

                                // Each remaining optional field has its own try block, so a
                                // missing one does not affect the others.
                                try {
                                    ad.shareType = jObject
                                            .getString("shareType");
                                } catch (Exception e) {
                                }

                                try {
                                    ad.title = jObject.getString("title");
                                } catch (Exception e) {
                                }

                                try {
                                    ad.shareUrl = jObject
                                            .getString("shareUrl");
                                } catch (Exception e) {
                                }

                                pushAd(ad);
                            }
                        }

                        // The file write is handed to ConnectionManager as its own session instead
                        // of running inside this callback.
                        connectionManager.commitSession(new Runnable() {

                            @Override
                            public void run() {
                                OutputStream os = null;
                                try {
                                    os = context.openFileOutput("ads",
                                            Context.MODE_PRIVATE);
                                    String jsonStr = "{\"loading\":"
                                            + array.toString().replace("\\", "")
                                            + "}";

                                    os.write(jsonStr.getBytes());
                                    os.flush();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (os != null) {
                                        try {
                                            os.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // An empty loading array deletes the saved file, so a later LoadAdTask has
                        // nothing to restore.
                        context.deleteFile("ads");
                    }
                } else {
                    // Reached only for a nonzero code, in which case the list and preferences stay
                    // as they were.
                    String errorInfo = jObject.getString("errorInfo");
                    Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // This finally block runs after success, after a nonzero code and after a parsing
                // exception, so the caller learns that the request has finished.
                if (callback != null) {
                    callback.onResult();
                }
            }

            return null;
        }

        @Override
        public void onUnLoad(String t) {
        }

        /**
         * A failed request still notifies the caller, and the list and preferences are left
         * unchanged.
         */
        @Override
        public void onLoadFail() {
            if (callback != null) {
                callback.onResult();
            }
        }
    }

    /**
     * Writes a downloaded loading image to savePath in a separate ConnectionManager session, then
     * records that path under the _path preference key.
     */
    private class DownloadImageCallback implements HttpCallback<Void> {
        private String savePath;

        public DownloadImageCallback(String savePath) {
            this.savePath = savePath;
        }

        @Override
        public Void onLoad(final byte[] bytes) {
            ConnectionManager.getInstance().commitSession(new Runnable() {

                @Override
                public void run() {
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(savePath);
                        os.write(bytes);
                        os.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                                // The path key is set only when the output file was opened and
                                // then closed without an exception.
                                PreferenceUtil.saveValue(context, "SZXQWConfig", context
                                        .getText(R.string._path).toString(), savePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            return null;
        }

        @Override
        public void onLoadFail() {

        }

        @Override
        public void onUnLoad(Void t) {
        }
    }

    /**
     * Rebuilds the list from the private "ads" file written by QueryAdsCallback. It reads the
     * whole file as UTF-8, then parses it. Entries are appended with pushAd without clearing the
     * list first, and the file's type 2 entries are included.
     */
    private class LoadAdTask implements Runnable {

        @Override
        public void run() {
            InputStream is = null;
            ByteArrayOutputStream bos = null;

            try {
                is = XqwApp.getInstance().openFileInput("ads");

                bos = new ByteArrayOutputStream();
                // Reads the file in 1 KB chunks until read returns -1 at end of file.
                byte[] buff = new byte[1024];
                int len = -1;
                while ((len = is.read(buff)) != -1) {
                    bos.write(buff, 0, len);
                }

                String str = new String(bos.toString("utf-8"));

                JSONObject jObj = new JSONObject(str);
                JSONArray array = jObj.getJSONArray("loading");
                for (int i = 0; i < array.length(); i++) {
                    jObj = array.getJSONObject(i);

                    // img, url, type, source, subjectId and openType are required. A missing one
                    // throws JSONException, which stops the loop but keeps the entries already
                    // added.
                    AD ad = new AD();
                    ad.img = jObj.getString("img");
                    ad.url = jObj.getString("url");
                    // Unlike the feed parser, this reads type with getInt, which also accepts a
                    // numeric string.
                    ad.type = jObj.getInt("type");
                    ad.source = jObj.getString("source");
                    ad.subjectId = jObj.getString("subjectId");
                    ad.openType = jObj.getString("openType");
                    try {
                        ad.desc = jObj.getString("desc");
                        ad.id = jObj.getString("id");
                    } catch (Exception e) {

                    }
                    try {
                        ad.shareType = jObj.getString("shareType");
                    } catch (Exception e) {

                    }

                    try {
                        ad.title = jObj.getString("title");
                    } catch (Exception e) {

                    }

                    try {
                        ad.shareUrl = jObj.getString("shareUrl");
                    } catch (Exception e) {

                    }

                    pushAd(ad);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
