/*
 * Handles a row's delete button. A storage with a password first asks for it through a
 * PasswordDialog whose confirm button goes to PasswordCheckListener. A storage without one goes
 * straight to a delete confirmation whose buttons are DeleteOkListener and DeleteCancelListener.
 * The listener carries the row's BookItem, id and data map so the later listeners can reach the
 * activity and the storage to remove.
 */
package com.welvidex.ebooklib.epublib.ui;

import popup.PasswordDialog;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

class DeleteClickListener implements View.OnClickListener {
    final BookshelfActivity.BookItem bookItem;
    /**
     * This holds the storage id that bindView passes, and deleteBook treats it as one.
     */
    final int position;
    final HashMap item;

    DeleteClickListener(BookshelfActivity.BookItem bookItem, int position, HashMap item) {
        this.bookItem = bookItem;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Log.e("onclick", "delete" + position);

        // Any non-empty stored password routes through the prompt; an empty one skips it.
        if (item.get("password").toString().length() > 0) {
            // 비밀번호가 설정시
            final PasswordDialog passwordDialog = new PasswordDialog(
                    BookshelfActivity
                            .getActivityContext(bookItem.activity()));


            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.show();
            // 제목에 현재 저장소 명 전달
            passwordDialog.titleView.setText(item
                    .get("title").toString());

            passwordDialog.confirmButton
                    .setOnClickListener(new PasswordCheckListener(this, passwordDialog));

        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    BookshelfActivity.getActivityContext(bookItem.activity()));
            dialog.setTitle(bookItem.activity().getString(
                    R.string.dialog_delete_title));
            dialog.setMessage(bookItem.activity().getString(
                    R.string.dialog_delete_message));
            dialog.setPositiveButton(
                    bookItem.activity().getString(
                            R.string.dialog_delete_ok),
                    new DeleteOkListener(this));
            dialog.setNegativeButton(
                    bookItem.activity().getString(
                            R.string.dialog_delete_cancel),
                    new DeleteCancelListener(this));
            dialog.show();
        }
    }
}
