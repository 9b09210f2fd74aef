/*
 * Positive-button listener for the delete dialog: it asks the video list activity to delete the
 * selected videos, then dismisses the dialog.
 */
package com.cysavan.color.activity;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final VideoListActivity activity;

    DeleteConfirmListener(VideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteSelected();
        dialog.dismiss();
    }
}
