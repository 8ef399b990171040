package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.listener.CloseListener;
import app.settings.AppSettings;

/**
 * The first-run notice that says which permissions the app needs. Confirming it records that the
 * notice was shown and lets the host activity go on with its start checks (checkUpdateAndStart).
 */
public class PermissionDialog {

    private final Activity activity;

    public PermissionDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String message) {
        new AlertDialog.Builder(activity)
                .setTitle("안내")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppSettings.setAppStartInfo(activity, true);
                        if (activity instanceof CloseListener) {
                            ((CloseListener) activity).checkUpdateAndStart();
                        }
                    }
                }).show();
    }
}
