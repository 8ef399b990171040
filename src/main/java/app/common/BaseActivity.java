package app.common;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.R;

/**
 * Base of the app's AppCompat activities (MainActivity, the import activity, the book launchers):
 * a crash reporter, a short message toast, the toolbar title and the bottom menu highlighting.
 * Subclasses may name their log tag and switch on lifecycle logging.
 */
public class BaseActivity extends AppCompatActivity {

    protected FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();

    protected String getTag() {
        return getClass().getSimpleName();
    }

    protected String getClassName() {
        return getClass().getName();
    }

    protected Boolean isDebug() {
        return false;
    }

    protected String getLogTag() {
        return getTag();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDebug()) Log.d(getLogTag(), getClassName() + " onCreate");
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Sets the toolbar title view (titletext) to the text in the given colour. */
    public void setMenuTitle(String title, int color) {
        TextView titleText = (TextView) findViewById(R.id.titletext);
        if (titleText != null) {
            titleText.setText(title);
            titleText.setTextColor(color);
        }
    }

    /** Tints a bottom menu icon and its label with the colour resource colorRes. */
    public void dimMenuButton(ImageView icon, TextView label, int colorRes) {
        int color = ContextCompat.getColor(this, colorRes);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        label.setTextColor(color);
    }

    /** Marks the selected bottom menu item: the icon in iconColorRes, the label in textColorRes. */
    public void highlightMenuButton(ImageView icon, TextView label, int iconColorRes, int textColorRes) {
        icon.setColorFilter(ContextCompat.getColor(this, iconColorRes), PorterDuff.Mode.SRC_ATOP);
        label.setTextColor(ContextCompat.getColor(this, textColorRes));
    }
}
