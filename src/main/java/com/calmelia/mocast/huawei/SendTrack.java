/*
 * Parses a JSON object holding a "tracks" array, picks the entries whose "type" matches the
 * requested event, and queues an HTTP GET for every URL in each matching entry. sendTrack walks
 * the tracks and hands each matching "url" array to scheduleUrls, which rewrites every URL through
 * SystemUtil and schedules a TrackRequest with no delay. Requests run on a shared scheduler, off
 * the caller's thread. debugEnabled gates all logging here and in TrackRequest.
 */
package com.calmelia.mocast.huawei;

import android.util.Log;

import com.brivono.SystemUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTrack {

    static boolean debugEnabled = false;
    /**
     * One core thread shared by every call and not shut down here, so queued requests from all
     * sendTrack calls run one at a time.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private static void scheduleUrls(JSONArray urlArray) throws JSONException {
        if (debugEnabled) {
            Log.d("SendTrack", "sendTrackSub START, trackUrlJsonArray=" + urlArray);
        }

        for (int i = 0; i < urlArray.length(); i++) {
            String url = urlArray.getString(i);
            // randomNumber() is called once per URL and its result is passed to replaceBracketed
            // together with that URL.
            url = SystemUtil.getInstance().replaceBracketed(url, SystemUtil.getInstance().randomNumber());

            if (debugEnabled) {
                Log.d("SendTrack", "sendTrackSub i=" + i + ", url=" + url);
            }

            // add runnable to exec by Scheduler
            TrackRequest trackRequest = new TrackRequest(url);
            SendTrack.scheduler.schedule(trackRequest, 0, TimeUnit.SECONDS);
        }

        if (debugEnabled) {
            Log.d("SendTrack", "sendTrackSub END");
        }
    }

    public static void sendTrack(int type, String jsonArrayStr) {    //type: 0 -> impression; 1 -> click.
        if (debugEnabled) {
            Log.d("SendTrack", "sendTrack START, type=" + type + ", urls=" + jsonArrayStr);
        }

        try {
            // Expects input shaped like {"tracks":[{"type":"imp","url":[...]}]}; bad JSON or a
            // missing key throws into the catch below, which skips the remaining tracks while URLs
            // already scheduled still go out.
            JSONArray jsonArray = new JSONObject(jsonArrayStr).getJSONArray("tracks");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject track = jsonArray.getJSONObject(i);
                String trackType = track.getString("type");
                JSONArray urlArray = track.getJSONArray("url");

                if (debugEnabled) {
                    Log.d("SendTrack", "sendTrack type=" + type + ", trackType=" + trackType);
                }

                // Type 0 matches only "imp" tracks and type 1 only "clk"; for example type 1 with
                // an "imp" track schedules nothing, as does any other type value.
                if ((type == 0) && ("imp".equals(trackType))) {//如果是展示，上报类型包含imp的URL列表
                    scheduleUrls(urlArray);
                } else if ((type == 1) && ("clk".equals(trackType))) {//如果是点击，上报类型包含clk的URL列表
                    scheduleUrls(urlArray);
                }
            }
        } catch (Exception e) {
            // Failures are swallowed, so the caller gets no signal.
            if (debugEnabled) {
                Log.e("SendTrack", "sendTrack Exception happen");
            }
        }

        if (debugEnabled) {
            Log.d("SendTrack", "sendTrack END");
        }
    }

}
