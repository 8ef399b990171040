package app.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The reader's text-to-speech speed control: a slower and a faster button around the current
 * speed ("1.0x"), which the reader updates through setSpeedText.
 */
public class TtsSpeedDialog extends Dialog {

    public interface Listener {
        void onTtsSpeedDown();

        void onTtsSpeedUp();
    }

    private Listener listener;
    private TextView speedText;
    private String speed = "1.0x";

    public TtsSpeedDialog(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSpeedText(String text) {
        speed = text;
        if (speedText != null) {
            speedText.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("TTS 속도");
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        Button down = new Button(context);
        down.setText("-");
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTtsSpeedDown();
                }
            }
        });
        speedText = new TextView(context);
        speedText.setText(speed);
        speedText.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        speedText.setPadding(padding, 0, padding, 0);
        Button up = new Button(context);
        up.setText("+");
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTtsSpeedUp();
                }
            }
        });
        layout.addView(down);
        layout.addView(speedText);
        layout.addView(up);
        setContentView(layout);
    }
}
