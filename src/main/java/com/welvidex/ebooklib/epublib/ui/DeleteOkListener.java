/*
 * Positive button of the plain delete confirmation. It closes the dialog, deletes the storage
 * whose id DeleteClickListener holds, and then refreshes the activity so the rows are re-read from
 * the database.
 */
package com.welvidex.ebooklib.epublib.ui;

import android.content.DialogInterface;

class DeleteOkListener implements android.content.DialogInterface.OnClickListener {
    final DeleteClickListener deleteClickListener;

    DeleteOkListener(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        deleteClickListener
                .bookItem
                .activity()
                .deleteBook(
                        deleteClickListener.position);
        deleteClickListener
                .bookItem.activity().refresh();
    }
}
