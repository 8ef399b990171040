package app.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.settings.AppSettings;

/**
 * The reader's text-to-speech options: the voice (0 Korean, 1 English, 2 Japanese, 3 Chinese, as
 * the reader numbers them), whether text in parentheses is read, and whether reading goes on to
 * the next page. Choices are saved in AppSettings; the voice and the filter also reach the
 * listener.
 */
public class FirstDialog extends Dialog {

    public interface Listener {
        void onTtsVoiceSelected(int voice);

        void onTtsTextFilterChanged(boolean enabled);
    }

    private static final String[] VOICES = {"한국어", "영어", "일본어", "중국어"};

    private Listener listener;

    public FirstDialog(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("TTS 설정");
        final Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView voiceLabel = new TextView(context);
        voiceLabel.setText("음성 선택");
        layout.addView(voiceLabel);
        RadioGroup voices = new RadioGroup(context);
        for (int i = 0; i < VOICES.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 1);
            button.setText(VOICES[i]);
            voices.addView(button);
        }
        voices.check(AppSettings.getTtsVoiceSelect(context) + 1);
        voices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int voice = checkedId - 1;
                AppSettings.setTtsVoiceSelect(context, voice);
                if (listener != null) {
                    listener.onTtsVoiceSelected(voice);
                }
            }
        });
        layout.addView(voices);

        CheckBox textFilter = new CheckBox(context);
        textFilter.setText("괄호 안의 내용 읽기");
        textFilter.setChecked(AppSettings.isTtsTextFilter(context));
        textFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setTtsTextFilter(context, isChecked);
                if (listener != null) {
                    listener.onTtsTextFilterChanged(isChecked);
                }
            }
        });
        layout.addView(textFilter);

        CheckBox autoPlay = new CheckBox(context);
        autoPlay.setText("다음 페이지 자동 읽기");
        autoPlay.setChecked(AppSettings.isTtsAutoPlay(context));
        autoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setTtsAutoPlay(context, isChecked);
            }
        });
        layout.addView(autoPlay);

        setContentView(layout);
    }
}
