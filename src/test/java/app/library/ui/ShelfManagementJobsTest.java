package app.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.MainActivity;
import com.welvidex.ebooklib.epublib.ui.BookshelfActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import app.content.SqliteManager;
import app.content.StorageMaster;
import app.settings.AppSettings;
import popup.EditDialog;
import popup.PasswordDialog;

/** Job 18: shelf management (BookshelfActivity), reached from the shelf's move button. */
@RunWith(RobolectricTestRunner.class)
public class ShelfManagementJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }


    static View row(Activity shelves, int position) {
        ListView list = shelves.findViewById(R.id.bookshelfList);
        return list.getAdapter().getView(position, null, list);
    }

    static void add(Activity shelves, String title, String password) {
        shelves.findViewById(R.id.openAddButton).performClick();
        ((EditText) shelves.findViewById(R.id.titleInput)).setText(title);
        ((EditText) shelves.findViewById(R.id.passwordInput)).setText(password);
        shelves.findViewById(R.id.saveButton).performClick();
    }

    static PasswordDialog password(String typed) {
        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        dialog.passwordInput.setText(typed);
        dialog.confirmButton.performClick();
        return dialog;
    }

    @Test
    public void shelvesListAddEditDeleteAndPick() throws Exception {
        MainActivity main = ShelfJobsTest.startSignedIn();
        ShelfJobsTest.lendAndStore(main, "b1");
        main.clickdownbook(null);
        ShelfJobsTest.shelfList(main, 1);
        main.findViewById(R.id.mainLogin).performClick(); // edit mode; the move button opens the shelf picker
        main.findViewById(R.id.edit_move_button).performClick();
        Intent pick = AppHarness.nextStarted(main);
        BookshelfActivity shelves = Robolectric.buildActivity(BookshelfActivity.class, pick).setup().get();
        assertEquals("책 : 1", ((TextView) row(shelves, 0).findViewById(R.id.bookCountText)).getText().toString());

        add(shelves, "A", "");
        assertEquals(shelves.getString(R.string.input_title_please), ShadowToast.getTextOfLatestToast());
        add(shelves, "Locked", "pw1");
        add(shelves, "Plain", "");
        assertEquals(3, ((ListView) shelves.findViewById(R.id.bookshelfList)).getAdapter().getCount());
        assertEquals("Locked", ((TextView) row(shelves, 1).findViewById(R.id.bookTitleText)).getText().toString());
        assertEquals("책 : 0", ((TextView) row(shelves, 1).findViewById(R.id.bookCountText)).getText().toString());

        // Edit: the shelf's password is asked first; a wrong one ends in the code's message.
        shelves.findViewById(R.id.editButton).performClick();
        row(shelves, 1).findViewById(R.id.bookResult).performClick();
        password("nope");
        assertEquals("비밀번호가 틀렸습니다.", ShadowToast.getTextOfLatestToast());
        password("pw1");
        EditDialog edit = (EditDialog) ShadowDialog.getLatestDialog();
        edit.titleInput.setText("Safe");
        edit.passwordInput.setText("pw2");
        edit.confirmButton.performClick();
        assertEquals(shelves.getString(R.string.do_save), ShadowToast.getTextOfLatestToast());
        assertEquals("pw2", StorageMaster.findStorage(SqliteManager.getInstance(main), null, 2).get("SM_STORAGE_PASSWORD"));
        assertEquals("Safe", ((TextView) row(shelves, 1).findViewById(R.id.bookTitleText)).getText().toString());

        // Delete: password, then confirm.
        row(shelves, 1).findViewById(R.id.editButton).performClick();
        password("pw2");
        androidx.appcompat.app.AlertDialog sure = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> false, 200);
        assertEquals(null, StorageMaster.findStorage(SqliteManager.getInstance(main), null, 2));
        assertEquals(2, ((ListView) shelves.findViewById(R.id.bookshelfList)).getAdapter().getCount());
        shelves.findViewById(R.id.editButton).performClick(); // end editing

        // Pick "Plain" for the shelf screen.
        row(shelves, 1).findViewById(R.id.bookResult).performClick();
        assertTrue(shelves.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shelves).getResultCode());
        assertEquals(3, AppSettings.getCurrentBookshelfId(main));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(shelves).getResultIntent());
        main.clickdownbook(null);
        ShelfJobsTest.shelfList(main, 0);
        assertTrue(AppHarness.waitFor(() -> "Plain".contentEquals(((TextView) main.findViewById(R.id.titletext)).getText()), 5000));
    }
}
