/*
 * Shows the reader's display-settings panel as a dimmed dialog anchored to the bottom-right corner
 * and routes every control change either to a ViewerSettingsListener, to persisted AppSettings
 * values, or to both. onCreate inflates the layout and wires each control, and bind must come
 * after it to attach the listener, fill the font list and load saved values into the toggles and
 * brightness bar. Text size, page gap, font index and scroll mode are accumulated here and sent
 * together as one ViewerSettings object through applySettings. Theme clicks, brightness drags and
 * the auto-page picker dialog call the listener directly.
 */
package app.reader.settings;

import app.reader.font.FontItem;
import app.settings.AppSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;
import com.welvidex.ebooklib.readium.model.ViewerSettings;

import java.util.ArrayList;

public class ViewerSettingsDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Spinner fontSpinner = null;
    /**
     * Built once, on the first bind that runs after onCreate; index 0 is the default-font label
     * and index i + 1 is the name of newFontsList item i, so spinner positions line up with that
     * list shifted by one.
     */
    private ArrayList fontNames = null;
    /**
     * Static, like fontSelection and pageGap, so the values outlive a dialog instance and are
     * shared by every instance in the process.
     */
    private static int textSize = 100;
    private static int fontSelection;
    private Button textSizeUpButton, textSizeDownButton;
    private Button pageGapUpButton, pageGapDownButton;
    private static int pageGap = 20;
    private ImageView themeIcon0, themeIcon3, themeIcon1, themeIcon2;
    private CheckBox fullScreenCheckBox = null;
    private SeekBar brightnessSeekBar = null;
    private ToggleButton boldTextToggle = null;
    private ToggleButton tapToTurnToggle = null;
    private ToggleButton autoPageToggle = null;
    private ToggleButton volumeKeyToggle = null;
    private ToggleButton scrollModeToggle = null;
    private ViewerSettings.ScrollMode scrollMode = ViewerSettings.ScrollMode.AUTO;
    private ToggleButton nightModeToggle = null;
    private ToggleButton sensorToggle = null;
    private ScrollView settingsScrollView = null;
    private ImageView scrollUpHint = null;
    private ImageView scrollDownHint = null;
    private ToggleButton autoBrightnessToggle = null;

    /**
     * Fills the spinner from a string-array resource, using the platform item layout for the
     * closed view and the custom layout for the drop-down rows.
     */
    private void setupSpinner(Spinner spinner, int textArrayResId) {
        // создаем адаптер
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(
                        getContext(),
                        textArrayResId,
                        android.R.layout.simple_spinner_item);

        // Определяем разметку для использования при выборе элемента
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);

        // Применяем адаптер к элементу spinner
        spinner.setAdapter(adapter);
    }

    /**
     * Callbacks into the viewer. Every call from this dialog goes through the field set in bind,
     * so controls touched before bind have no target.
     */
    public interface ViewerSettingsListener {
        void setFullScreen(boolean isFullScreen);

        void setAutoPageInterval(int interval);

        void applyTheme(int theme);

        void setSensorEnabled(boolean isEnabled);

        void setNightMode(boolean isNightMode);

        void setBoldText(boolean isBoldTextEnabled);

        void setBrightness(float brightnessLevel);

        void setAutoBrightness(boolean getAutobrightness);

        void saveSettings(ViewerSettings settings);
    }

    private ViewerSettingsListener listener;

    public ViewerSettingsDialog(Context context) {
        super(context, R.style.AppCompatAlertDialogStyle);
    }

    /**
     * Maps a 0 to 1000 progress value linearly to a 0.0 to 1.0 brightness, for example 500 becomes
     * 0.5f, then sends it to the viewer and stores it so bind can restore the seek bar later.
     */
    private void applyBrightness(int progressLevel) {
        // Преобразуем значение SeekBar в диапазон яркости
        float brightnessLevel = progressLevel / 1000.0f; // Значение от 0.0 до 1.0
        listener.setBrightness(brightnessLevel);
        AppSettings.setScreenBrightness(getContext(), brightnessLevel);
    }

    /**
     * Sends the current text size, page gap, font index and scroll mode as one snapshot, with the
     * spread mode fixed to AUTO, so each single-field change still resends all four values.
     */
    public void applySettings() {
        listener.saveSettings(new ViewerSettings(ViewerSettings.SyntheticSpreadMode.AUTO, scrollMode, textSize, pageGap, fontSelection));
    }

    /**
     * Stores the listener first, so it is set even when the early return below fires.
     */
    public void bind(IprEpubViewerParam options, ViewerSettingsListener listener, ArrayList newFontsList) {
        this.listener = listener;

        // fontSpinner is assigned in onCreate, so a bind before the dialog is created only keeps
        // the listener and loads nothing into the controls.
        if (fontSpinner == null) {
            // Использоваание еще не наступило -->
            return;
        }

        if (fontNames == null) {
            fontNames = new ArrayList();
            final String defaultFontStr = "원본 폰트";
            fontNames.add(defaultFontStr);
            for (int i = 0; i < newFontsList.size(); i++) {
                FontItem fontItem = (FontItem) newFontsList.get(i);
                fontNames.add(fontItem.getName());
            }

            // Replaces the resource-based adapter that onCreate installed with one built from the
            // supplied font list.
            ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.spinner_dropdown_item_custom, fontNames);
            // Определяем разметку для использования при выборе элемента
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);

            fontSpinner.setAdapter(adapter);
        }

        // When options is null, the static size, gap and font values keep what they held from
        // earlier use.
        if (options != null) {
            textSize = options.viewOptionInfo.textSizeIndex;
            fontSelection = options.viewOptionInfo.fontSelectionIndex;
            pageGap = options.viewOptionInfo.pageGapIndex;
            // Changing the selection can fire onItemSelected, which writes fontSelection again and
            // calls applySettings.
            fontSpinner.setSelection(options.viewOptionInfo.fontSelectionIndex);

            // Index 0 leaves the toggle unchecked (AUTO); any other value checks it (CONTINUOUS).
            // setChecked runs the toggle's listener only when the state actually changes, which
            // then calls applySettings.
            if (options.viewOptionInfo.scrollModeIndex == 0)
                scrollModeToggle.setChecked(false);
            else
                scrollModeToggle.setChecked(true);
        }
        // Each toggle is loaded from the same AppSettings getter whose setter its own listener
        // calls in onCreate, so saved state survives reopening the dialog. The setChecked calls
        // can also fire those listeners and forward the values to the viewer.
        boldTextToggle.setChecked(AppSettings.isScreenRotate(getContext()));
        tapToTurnToggle.setChecked(AppSettings.isMoveToVolumeKey(getContext()));
        autoPageToggle.setChecked(AppSettings.isTtsTimerUse(getContext()));
        volumeKeyToggle.setChecked(AppSettings.isTouchSpace(getContext()));
        nightModeToggle.setChecked(AppSettings.isUserstyleUse(getContext()));
        sensorToggle.setChecked(AppSettings.isNightMode(getContext()));
        autoBrightnessToggle.setChecked(AppSettings.isScreenBrightUse(getContext()));
        // Inverse of applyBrightness: a stored 0.35f becomes progress 350.
        brightnessSeekBar.setProgress((int) (AppSettings.getScreenBrightness(getContext()) * 1000.0f));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Runs for every click routed here, before the id check, so pressing a size, gap or theme
        // control first turns nightModeToggle on and its listener stores and forwards true.
        if (nightModeToggle.isChecked() == false) {
            nightModeToggle.setChecked(true);
        }

        if (id == R.id.textSizeUpButton) {
            textSize += 10;
            applySettings();
            return;
        } else if (id == R.id.textSizeDownButton) {
            // The step is 10 and the check runs before subtracting, so starting from 100 the
            // lowest size reached is 30. At 40 a press gives 30, and at 30 it shows the warning
            // instead.
            if (textSize < 40) {
                Toast.makeText(getContext(), R.string.warnSupportMinimum, Toast.LENGTH_LONG).show();
            } else {
                textSize -= 10;
                applySettings();
            }
            return;
        } else if (id == R.id.pageGapUpButton) {
            pageGap += 10;
            applySettings();
            return;
        } else if (id == R.id.pageGapDownButton) {
            // Starting from 20 the gap can go down to 0: at 10 a press gives 0, and at 0 the
            // warning is shown.
            if (pageGap < 10) {
                Toast.makeText(getContext(), R.string.warnSupportMinimum, Toast.LENGTH_LONG).show();
            } else {
                pageGap -= 10;
                applySettings();
            }
            return;
        } else if (id == R.id.themeIcon0) {
            // Each theme icon is refused while the stored sensor flag, the one sensorToggle
            // writes, is on; the toast is shown and applyTheme is skipped.
            if (AppSettings.isNightMode(getContext())) {
                Toast.makeText(getContext(), "야간모드 사용중에는 테마를 변경 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            listener.applyTheme(0);
        } else if (id == R.id.themeIcon3) {
            if (AppSettings.isNightMode(getContext())) {
                Toast.makeText(getContext(), "야간모드 사용중에는 테마를 변경 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            listener.applyTheme(3);
        } else if (id == R.id.themeIcon1) {
            if (AppSettings.isNightMode(getContext())) {
                Toast.makeText(getContext(), "야간모드 사용중에는 테마를 변경 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            listener.applyTheme(1);
        } else if (id == R.id.themeIcon2) {
            if (AppSettings.isNightMode(getContext())) {
                Toast.makeText(getContext(), "야간모드 사용중에는 테마를 변경 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            listener.applyTheme(2);
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces all window attributes, so only dimming at half strength
        // and the bottom-right gravity are set here.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;  // 右下角显示
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(true);

        setContentView(R.layout.view_reader_settings);

        fontSpinner = (Spinner) findViewById(R.id.font_spinner);
        textSizeDownButton = (Button) findViewById(R.id.textSizeDownButton);
        textSizeUpButton = (Button) findViewById(R.id.textSizeUpButton);
        textSizeDownButton.setOnClickListener(this);
        textSizeUpButton.setOnClickListener(this);
        pageGapDownButton = (Button) findViewById(R.id.pageGapDownButton);
        pageGapUpButton = (Button) findViewById(R.id.pageGapUpButton);
        pageGapDownButton.setOnClickListener(this);
        pageGapUpButton.setOnClickListener(this);

        scrollUpHint = (ImageView) findViewById(R.id.scroll_up_hint);
        scrollDownHint = (ImageView) findViewById(R.id.scroll_down_hint);
        settingsScrollView = (ScrollView) findViewById(R.id.settings_scrollview);
        // The scroll-change listener exists only from API 23, so on older devices the hint arrows
        // keep their layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Largest scroll offset: the content's bottom minus the viewport height. For
                    // example, with a bottom of 1500 and a height of 600 the limit is 900, so
                    // scrollY 900 shows only the up hint, 0 shows only the down hint, and anything
                    // between hides both.
                    int scrollLimit = settingsScrollView.getChildAt(0).getBottom() - settingsScrollView.getHeight();
                    if (scrollY <= 0) {
                        scrollUpHint.setVisibility(View.INVISIBLE);
                        scrollDownHint.setVisibility(View.VISIBLE);
                    } else if (scrollY >= scrollLimit) {
                        scrollUpHint.setVisibility(View.VISIBLE);
                        scrollDownHint.setVisibility(View.INVISIBLE);
                    } else {
                        scrollUpHint.setVisibility(View.INVISIBLE);
                        scrollDownHint.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        themeIcon0 = (ImageView) findViewById(R.id.themeIcon0);
        themeIcon3 = (ImageView) findViewById(R.id.themeIcon3);
        themeIcon1 = (ImageView) findViewById(R.id.themeIcon1);
        themeIcon2 = (ImageView) findViewById(R.id.themeIcon2);

        // 각 테마 아이콘에 클릭 이벤트 설정
        themeIcon0.setOnClickListener(this);
        themeIcon3.setOnClickListener(this);
        themeIcon1.setOnClickListener(this);
        themeIcon2.setOnClickListener(this);

        fullScreenCheckBox = (CheckBox) findViewById(R.id.fullscreen_checkbox);

        // 添加选择函数
        fullScreenCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.setFullScreen(isChecked);
            }
        });

        setupSpinner(fontSpinner, R.array.epub_font_array);

        // Each selection, including one triggered by code, stores the position and resends all
        // settings.
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView adapter, View v, int position, long id) {
                Log.e("test", "spinner position : " + position);    // Спиннер
                fontSelection = position;
                applySettings();
            }

            public void onNothingSelected(AdapterView arg0) {
            }
        });

        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekbar);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // Bold state is forwarded to the viewer and stored through the same AppSettings pair that
        // bind reads for this toggle.
        boldTextToggle = (ToggleButton) findViewById(R.id.bold_text_toggle);
        boldTextToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.setBoldText(isChecked);
                AppSettings.setScreenRotate(getContext(), isChecked);
            }
        });

        tapToTurnToggle = (ToggleButton) findViewById(R.id.tap_to_turn_toggle);
        tapToTurnToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setMoveToVolumeKey(getContext(), isChecked);
            }
        });

        autoPageToggle = (ToggleButton) findViewById(R.id.auto_page_toggle);

        // Uses a click listener rather than a checked-change listener. CompoundButton flips its
        // checked state before click listeners run, so the picker opens on every press whether the
        // toggle just turned on or off.
        autoPageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = getLayoutInflater();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
                View dialogLayout = inflater.inflate(R.layout.view_tts_settings, null);
                builder.setView(dialogLayout);

                final Spinner pageSpinner = (Spinner) dialogLayout.findViewById(R.id.page_spinner);

                // Items are the strings "1" to "60", so the selected position plus one is the
                // interval.
                ArrayList arrayList = new ArrayList();
                for (int i = 1; i <= 60; i++) {
                    arrayList.add("" + i);
                }

                ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, arrayList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                pageSpinner.setAdapter(adapter);

                // With the dialog not cancelable, the only ways out are the two buttons.
                builder.setCancelable(false);

                // Cancel stores the timer as off and unchecks the toggle, undoing the state the
                // click just set.
                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                        AppSettings.setTtsTimerUse(getContext(), false);
                        autoPageToggle.setChecked(false);

                    }
                });

                builder.setPositiveButton("설정", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // For example, picking the fifth item, position 4, sends an interval of 5.
                        int interval = pageSpinner.getSelectedItemPosition() + 1;
                        listener.setAutoPageInterval(interval);
                        AppSettings.setTtsTimerUse(getContext(), true);
                    }
                });
                builder.show();
            }
        });

        volumeKeyToggle = (ToggleButton) findViewById(R.id.volume_key_toggle);
        volumeKeyToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setTouchSpace(getContext(), isChecked);
            }
        });
        scrollModeToggle = (ToggleButton) findViewById(R.id.scroll_mode_toggle);
        scrollModeToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    scrollMode = ViewerSettings.ScrollMode.CONTINUOUS;
                    applySettings();
                } else {
                    scrollMode = ViewerSettings.ScrollMode.AUTO;
                    applySettings();
                }
            }
        });

        // Also turned on implicitly by every onClick, which routes through this same listener.
        nightModeToggle = (ToggleButton) findViewById(R.id.night_mode_toggle);
        nightModeToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setUserstyleUse(getContext(), isChecked);
                listener.setNightMode(isChecked);
            }
        });
        sensorToggle = (ToggleButton) findViewById(R.id.sensor_toggle);
        sensorToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The light-sensor check runs only when switching on; switching off always goes
                // straight to the listener and storage.
                if (isChecked) {
                    SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
                    Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                    if (lightSensor == null) {
                        String str = "기기에서 지원하지 않는 기능입니다";
                        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
                        // Unchecking re-enters this listener with false, so the viewer is notified
                        // and false is stored before this call returns.
                        buttonView.setChecked(false);
                        return;
                    }
                }
                listener.setSensorEnabled(isChecked);
                AppSettings.setNightMode(getContext(), isChecked);
            }
        });
        autoBrightnessToggle = (ToggleButton) findViewById(R.id.autoBrightnessToggle);
        autoBrightnessToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setScreenBrightUse(getContext(), isChecked);
                listener.setAutoBrightness(isChecked);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Значения ниже 10 считаются нулём, выше 1000 ограничиваются
        if (progress < 10) {
            progress = 0;
        } else if (progress > 1000) {
            progress = 1000;
        }
        applyBrightness(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Этот метод вызывается, когда пользователь начинает взаимодействие с SeekBar
        if (autoBrightnessToggle.isChecked() == false) {
            autoBrightnessToggle.setChecked(true);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
