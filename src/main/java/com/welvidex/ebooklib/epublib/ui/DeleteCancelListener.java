/*
 * Negative button of the plain delete confirmation built by DeleteClickListener; it only closes
 * the dialog, so nothing is deleted.
 */
package com.welvidex.ebooklib.epublib.ui;

import android.content.DialogInterface;

class DeleteCancelListener implements android.content.DialogInterface.OnClickListener {
    final DeleteClickListener deleteClickListener;

    DeleteCancelListener(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
