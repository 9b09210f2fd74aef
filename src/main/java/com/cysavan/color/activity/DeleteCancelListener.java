/*
 * Dialog button listener that only dismisses the dialog; its activity reference is not used by the
 * click.
 */
package com.cysavan.color.activity;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    final VideoListActivity activity;

    DeleteCancelListener(VideoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
