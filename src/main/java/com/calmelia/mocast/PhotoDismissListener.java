/*
 * When the photo activity's dialog is dismissed, any share task the activity still references is
 * cancelled; with no task, nothing happens.
 */
package com.calmelia.mocast;

import android.content.DialogInterface;

final class PhotoDismissListener
    implements DialogInterface.OnDismissListener
{
    final IMochaPhotoActivity activity;

    PhotoDismissListener(IMochaPhotoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        if (this.activity.shareTask != null)
            this.activity.shareTask.cancel();
    }
}
