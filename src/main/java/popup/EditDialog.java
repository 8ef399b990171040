package popup;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits a bookshelf's title and password. The caller fills both inputs and handles the confirm
 * button.
 */
public class EditDialog extends Dialog {
    public EditText titleInput;
    public EditText passwordInput;
    public Button confirmButton;

    public EditDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        titleInput = new EditText(context);
        titleInput.setHint("제목");
        passwordInput = new EditText(context);
        passwordInput.setHint("비밀번호");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmButton = new Button(context);
        confirmButton.setText("확인");

        layout.addView(titleInput);
        layout.addView(passwordInput);
        layout.addView(confirmButton);
        setContentView(layout);
    }
}
