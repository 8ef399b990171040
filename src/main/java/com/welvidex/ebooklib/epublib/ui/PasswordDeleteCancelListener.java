/*
 * Negative button of the delete confirmation that follows a correct password; it only closes the
 * dialog and leaves the storage in place.
 */
package com.welvidex.ebooklib.epublib.ui;

import android.content.DialogInterface;

class PasswordDeleteCancelListener implements android.content.DialogInterface.OnClickListener {
    final PasswordCheckListener passwordCheckListener;

    PasswordDeleteCancelListener(PasswordCheckListener passwordCheckListener) {
        this.passwordCheckListener = passwordCheckListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
