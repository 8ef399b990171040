package popup;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a bookshelf's password. The caller sets the title (the shelf's name) and handles the
 * confirm button, comparing passwordInput with the stored password.
 */
public class PasswordDialog extends Dialog {
    public TextView titleView;
    public EditText passwordInput;
    public Button confirmButton;

    public PasswordDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        passwordInput = new EditText(context);
        passwordInput.setHint("비밀번호");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmButton = new Button(context);
        confirmButton.setText("확인");

        layout.addView(titleView);
        layout.addView(passwordInput);
        layout.addView(confirmButton);
        setContentView(layout);
    }
}
