/*
 * Positive button of the delete confirmation that follows a correct password. It closes the
 * dialog, deletes the storage by the id held in the originating DeleteClickListener, and refreshes
 * the activity's list.
 */
package com.welvidex.ebooklib.epublib.ui;

import android.content.DialogInterface;

class PasswordDeleteOkListener implements android.content.DialogInterface.OnClickListener {
    final PasswordCheckListener passwordCheckListener;

    PasswordDeleteOkListener(PasswordCheckListener passwordCheckListener) {
        this.passwordCheckListener = passwordCheckListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        passwordCheckListener.deleteClickListener.bookItem.activity().deleteBook(passwordCheckListener.deleteClickListener.position);
        passwordCheckListener.deleteClickListener.bookItem.activity().refresh();

    }
}
