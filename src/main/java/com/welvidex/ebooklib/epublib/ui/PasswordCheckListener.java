/*
 * Confirm button of the password prompt shown before deleting a protected storage. Empty input
 * only shows a toast. Input equal to the stored password, compared case-sensitively, closes the
 * prompt and opens the same delete confirmation as an unprotected row, wired to
 * PasswordDeleteOkListener and PasswordDeleteCancelListener. Anything else shows a wrong-password
 * toast and leaves the prompt open for another try.
 */
package com.welvidex.ebooklib.epublib.ui;

import popup.PasswordDialog;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class PasswordCheckListener implements View.OnClickListener {
    final DeleteClickListener deleteClickListener;
    final PasswordDialog passwordDialog;

    PasswordCheckListener(DeleteClickListener deleteClickListener, PasswordDialog passwordDialog) {
        this.deleteClickListener = deleteClickListener;
        this.passwordDialog = passwordDialog;
    }

    @Override
    public void onClick(View arg0) {
        // The prompt stays open in this case, so the user can type and confirm again.
        if (passwordDialog.passwordInput.getText().toString()
                .length() == 0) {
            // 비밀번호 미입력시
            Toast
                    .makeText(
                            BookshelfActivity.getActivityContext(deleteClickListener.bookItem.activity()),
                            "암호를 입력해주세요.", Toast.LENGTH_LONG)
                    .show();
        } else if (deleteClickListener.item.get("password")
                .toString().equals(
                        passwordDialog.passwordInput.getText()
                                .toString())) {
            // 비밀번호 일치
            passwordDialog.dismiss();
            // The prompt is dismissed before the confirmation appears, so cancelling the
            // confirmation does not return to it, and a new delete tap asks for the password
            // again.
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    BookshelfActivity.getActivityContext(deleteClickListener.bookItem.activity()));
            dialog.setTitle(deleteClickListener.bookItem.activity().getString(
                    R.string.dialog_delete_title));
            dialog.setMessage(deleteClickListener.bookItem.activity()
                    .getString(
                            R.string.dialog_delete_message));
            dialog.setPositiveButton(deleteClickListener.bookItem.activity().getString(
                    R.string.dialog_delete_ok),
                    new PasswordDeleteOkListener(this));
            dialog.setNegativeButton(deleteClickListener.bookItem.activity().getString(
                    R.string.dialog_delete_cancel),
                    new PasswordDeleteCancelListener(this));
            dialog.show();
        } else {
            // 불일치
            Toast
                    .makeText(
                            BookshelfActivity.getActivityContext(deleteClickListener.bookItem.activity()),
                            "비밀번호가 틀렸습니다.",
                            Toast.LENGTH_SHORT).show();
        }

    }
}
