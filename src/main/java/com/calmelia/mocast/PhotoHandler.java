/*
 * Reacts to share and save outcomes posted to the photo activity by dismissing the matching
 * progress dialog, showing toasts and re-enabling the views with ids 4081 or 255. A successful
 * share reply is appended to shareText and opened in the browser activity, which then ends this
 * activity.
 */
package com.calmelia.mocast;

import android.os.Handler;
import android.os.Message;

import com.brivono.Logger;
import com.brivono.SystemUtil;

/*
    处理IMochaPhotoActivity Message的Handler
 */
final class PhotoHandler extends Handler
{
    final IMochaPhotoActivity activity;

    PhotoHandler(IMochaPhotoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message)
    {
        switch (message.what)
        {
        case 1:
            // The message toast appears only while a share task exists and has not finished.
            if ((this.activity.shareTask != null) && (!this.activity.shareTask.finished))
            {
                SystemUtil.getInstance();
                SystemUtil.makeToast(this.activity, message.obj.toString()).show();
            }
            // dismissDialog throws if dialog 2 was never shown, so that error is ignored and the
            // view is still re-enabled.
            try
            {
                this.activity.dismissDialog(2);
            }
            catch (Exception e)
            {
            }
            this.activity.findViewById(4081).setEnabled(true);
            break;
        case 2:
            try
            {
                this.activity.findViewById(4081).setEnabled(true);
                this.activity.dismissDialog(2);
                String reply = (String)message.obj;
                // An "error=" reply shows the text after its six-character prefix. Any other
                // reply, such as "abc", appends "?imochaimg=abc" to shareText.
                if (reply.startsWith("error="))
                {
                    SystemUtil.getInstance();
                    SystemUtil.makeToast(this.activity, reply.substring(6)).show();
                    break;
                }
                String imageQuery = "?imochaimg=" + reply;
                this.activity.shareText = (this.activity.shareText + imageQuery);
                Logger.logVerbose();
                SystemUtil.getInstance();
                SystemUtil.openBrowserActivity(this.activity, this.activity.shareText, this.activity.adViewKey);
                this.activity.finish();
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
            break;
        case 3:
            // The media scanner is disconnected and released before the saved path is reported.
            this.activity.dismissDialog(1);
            this.activity.mediaScanner.disconnect();
            this.activity.mediaScanner = null;
            SystemUtil.getInstance();
            SystemUtil.makeToast(this.activity, "保存成功！\n保存路径:" + this.activity.savedPath).show();
            this.activity.findViewById(255).setEnabled(true);
            break;
        case 4:
            SystemUtil.getInstance();
            SystemUtil.makeToast(this.activity, "正在结束").show();
            this.activity.findViewById(4081).setEnabled(true);
            break;
        default:
            break;
        }
    }
}
