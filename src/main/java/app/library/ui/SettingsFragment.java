/*
 * Builds the settings screen, fills its labels and toggles from AppSettings and the local library
 * table, and writes each toggle change back to AppSettings. onCreateView finds the views, calls
 * updateSettingsViews to show stored values and choose which rows are visible, and only then
 * registers this fragment as the toggles' listener. Row visibility depends on the appMode,
 * access_type and platform_type strings and on whether the user logged in as a guest. Two hidden
 * rows count taps: five taps on the app name row switch log-file writing, and five on the version
 * row offer to clear the app's data. Back closes the screen through the host's CloseListener.
 */
package app.library.ui;

import com.welvidex.ebooklib.R;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.database.LibraryDatabase;
import app.download.NetworkStatusUtil;
import app.listener.CloseListener;
import app.settings.AppSettings;

import java.util.HashMap;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Set in onAttach; it stays null when the context is not an Activity, and the back-key handler
     * calls close on it.
     */
    private CloseListener listener = null;
    private LinearLayout linear_bookcase; //TODO 나중에 접근해야될경우 리소스id에 해당되는 뷰 조작.
    private LinearLayout linear_settings;
    private LinearLayout linear_login;
    private LinearLayout linear_guide; //TODO 나중에 접근해야될경우 리소스id에 해당되는 뷰 조작.
    private LinearLayout linear_cs;
    private LinearLayout linear_intro;
    private LinearLayout linear_app_update;
    private LinearLayout linear_debug;
    private TextView app_version;
    private TextView username;
    private ToggleButton pushToggleBtn;
    private ToggleButton wifiToggleBtn;
    private ToggleButton autoOpenToggleBtn;
    private ToggleButton keyPageToggleBtn;
    private ToggleButton noteToggleBtn;
    private ToggleButton autoDownloadToggleBtn;
    private ToggleButton autoRotateToggleBtn;
    private ToggleButton moveVolumeToggleBtn;
    private ToggleButton touchSpaceToggleBtn;
    private ToggleButton brightnessBtn;
    private ToggleButton screenBrightToggleBtn;
    /**
     * Tap counters for the hidden rows, kept per fragment instance and not saved, so they restart
     * at 0 whenever the fragment is recreated.
     */
    private int hidden_debug_cnt = 0;
    private int hidden_reset_cnt = 0;

    private LinearLayout linear_managedAccount;
    private LinearLayout linear_removeAccount;
    private LinearLayout linear_contentShortcutSetting;
    private LinearLayout linear_importContent;
    private LinearLayout linear_accountSync;

    private LinearLayout linear_readerSettings;
    private LinearLayout linear_general;
    private LinearLayout linear_readingExperience;
    private LinearLayout linear_sync;
    private LinearLayout linear_userStyle;
    private LinearLayout linear_autoUpdate;

    private LinearLayout linear_personalInfoPolicy;
    private LinearLayout linear_servicePolicy;

    public SettingsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.listener = (CloseListener) (Activity) context;
        }
    }

    /**
     * Shows the login state, sets every toggle from its stored setting and then hides or shows
     * rows; it needs every view field found in onCreateView to be non-null.
     */
    private void updateSettingsViews() {
        try {

            LibraryDatabase db = SqliteManager.getInstance(this.getContext());

            if(getString(R.string.access_type).equalsIgnoreCase("single")) {
                // In single mode the user id is used as the library id to find the library row.
                HashMap libraryItem = LibraryMaster.findLibrary(db, null, AppSettings.getUserId(this.getContext()));

                HashMap L = libraryItem;
                // The user counts as logged in only when that row exists and its LM_MEM_SEQ is a
                // non-empty string; a missing row or "" gives the login-needed text.
                boolean b = L != null && (L.get("LM_MEM_SEQ") != null && !((String)L.get("LM_MEM_SEQ")).equals(""));

                if(b) {
                    if(getString(R.string.access_type).equalsIgnoreCase("single")) {
                        this.username.setText(R.string.logged_in_single);
                    }
                    else {
                        this.username.setText(R.string.logged_in);
                    }
                }
                else {
                    if(getString(R.string.access_type).equalsIgnoreCase("single")) {
                        this.username.setText(R.string.login_needed_single);
                    }
                    else {
                        this.username.setText(R.string.login_needed);
                    }
                }
            }
            else if(getString(R.string.access_type).equalsIgnoreCase("select")) {
                // In select mode b2b shows the select-library label, while b2c reads the stored
                // login flag instead of the library table; any other access_type leaves the
                // username text unchanged.
                if(getString(R.string.platform_type).equalsIgnoreCase("b2b")){
                    this.username.setText(R.string.select_library_label);
                }
                else if(getString(R.string.platform_type).equalsIgnoreCase("b2c")){
                    if(AppSettings.getLoginYn(getContext()).equalsIgnoreCase("Y")) {
                        this.username.setText(R.string.logged_in_single);
                        Log.e("test",getString(R.string.logged_in_single));
                    }
                    else {
                        this.username.setText(R.string.login_needed_single);
                    }
                }
            }
        }
        catch(Exception e) {
            // An exception here only skips the username text; the toggle and visibility code below
            // still runs.
            e.printStackTrace();
        }

        // Listeners are attached only after this method returns in onCreateView, so these calls
        // show the stored values without firing onCheckedChanged. Each toggle reads the same
        // setting its branch in onCheckedChanged writes, for example moveVolumeToggleBtn with the
        // screen-rotate flag and brightnessBtn with the touch-space flag.
        pushToggleBtn.setChecked(AppSettings.isPushUse(this.getContext()));
        wifiToggleBtn.setChecked(AppSettings.isNetUse(this.getContext()));
        keyPageToggleBtn.setChecked(AppSettings.isPagesyncUse(this.getContext()));
        noteToggleBtn.setChecked(AppSettings.isNotesyncUse(this.getContext()));
        autoOpenToggleBtn.setChecked(AppSettings.isAutoOpenUse(this.getContext()));
        autoDownloadToggleBtn.setChecked(AppSettings.isBookstyleUse(this.getContext()));
        autoRotateToggleBtn.setChecked(AppSettings.isUserstyleUse(this.getContext()));
        moveVolumeToggleBtn.setChecked((AppSettings.isScreenRotate(this.getContext())));
        touchSpaceToggleBtn.setChecked((AppSettings.isMoveToVolumeKey(this.getContext())));
        brightnessBtn.setChecked((AppSettings.isTouchSpace(this.getContext())));
        screenBrightToggleBtn.setChecked((AppSettings.isScreenBrightUse(this.getContext())));


        // In debug mode the debug, auto-update, reading and user-style rows are shown and the
        // reader, managed-account, login, sync, notice, app-update, general, service-policy,
        // shortcut and import rows are hidden.
        if(getContext().getString(R.string.appMode).equalsIgnoreCase("debug")) {
            this.linear_readerSettings.setVisibility(View.GONE);
            this.linear_debug.setVisibility(View.VISIBLE);
            this.linear_managedAccount.setVisibility(View.GONE);
            this.linear_login.setVisibility(View.GONE);
            this.linear_sync.setVisibility(View.GONE);
            this.linear_autoUpdate.setVisibility(View.VISIBLE);
            this.linear_readingExperience.setVisibility(View.VISIBLE);
            this.linear_userStyle.setVisibility(View.VISIBLE);

            this.linear_intro.setVisibility(View.GONE);
            this.linear_app_update.setVisibility(View.GONE);
            this.linear_general.setVisibility(View.GONE);
            this.linear_servicePolicy.setVisibility(View.GONE);
            this.linear_contentShortcutSetting.setVisibility(View.GONE);
            this.linear_importContent.setVisibility(View.GONE);

            // Both platform branches end in the same state, since login was already hidden above;
            // the added effect is hiding remove-account. Any other platform type leaves that row
            // as the layout defines it.
            if(getString(R.string.platform_type).equalsIgnoreCase("b2b") || getString(R.string.platform_type).equalsIgnoreCase("school")) {
                linear_readerSettings.setVisibility(View.GONE);
                linear_removeAccount.setVisibility(View.GONE);
                linear_managedAccount.setVisibility(View.GONE);
                linear_login.setVisibility(View.GONE);
                linear_sync.setVisibility(View.GONE);
            }
            else if(getString(R.string.platform_type).equalsIgnoreCase("b2c")) {
                this.linear_readerSettings.setVisibility(View.GONE);
                this.linear_removeAccount.setVisibility(View.GONE);
                this.linear_managedAccount.setVisibility(View.GONE);
                this.linear_sync.setVisibility(View.GONE);
            }
        }
        else {
            // Outside debug mode remove-account, managed-account and sync are always hidden, and
            // login is shown only for b2c. Nothing here sets these rows back to VISIBLE apart from
            // login, so their visibility otherwise comes from the layout.
            this.linear_removeAccount.setVisibility(View.GONE);
            this.linear_managedAccount.setVisibility(View.GONE);
            this.linear_sync.setVisibility(View.GONE);

            if(getString(R.string.platform_type).equalsIgnoreCase("b2b") || getString(R.string.platform_type).equalsIgnoreCase("school")) {
                this.linear_login.setVisibility(View.GONE);
            }
            else if(getString(R.string.platform_type).equalsIgnoreCase("b2c")) {
                this.linear_login.setVisibility(View.VISIBLE);
            }

            // Guests do not see the account-sync and privacy-policy rows.
            if(AppSettings.isGuestLogin(getContext())){
                linear_accountSync.setVisibility(View.GONE);
                linear_personalInfoPolicy.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // These ids match the toggles found in onCreateView. For example, R.id.toggle_push is
        // pushToggleBtn and R.id.toggle_wifi is wifiToggleBtn.
        int buttonId = compoundButton.getId();

        if (buttonId == R.id.toggle_push) {
            // Push can only be changed after login; otherwise the toggle is forced off and the
            // stored value is not touched.
            if(AppSettings.getLoginYn(getContext()).equals("Y")){
                // With connect type 0 a toast is shown and the toggle is set back to the stored
                // value. That setChecked calls this method again: turning on with stored false
                // gives a callback with false, which sets false again; since nothing changes, no
                // further callback follows.
                if (NetworkStatusUtil.getNetworkConnectType(getContext()) == 0) {
                    Toast.makeText(this.getContext(), "네트워크 상태를 확인해주시기 바랍니다.", Toast.LENGTH_LONG).show();
                    compoundButton.setChecked(AppSettings.isPushUse(this.getContext()));
                } else if (AppSettings.getFcmToken(getContext()).length() > 0){
                    AppSettings.setPushUse(this.getContext(),isChecked);
                    this.getContext().sendBroadcast(new Intent("ACTION_FCM_TOKEN_REFRESH"));
                } else {
                    compoundButton.setChecked(AppSettings.isPushUse(this.getContext()));
                }
            }
            else{
                Toast.makeText(getContext(), "로그인후 설정해주세요", Toast.LENGTH_LONG).show();
                compoundButton.setChecked(false);
            }
        }
        else if (buttonId == R.id.toggle_wifi) {
            AppSettings.setNetUse(this.getContext(),isChecked);
            // Turning this on also turns the key-page toggle on, and that toggle's own branch then
            // saves page sync as true; turning it off leaves key page as it is.
            if(isChecked) {
                keyPageToggleBtn.setChecked(true);
            }
        }
        else if (buttonId == R.id.toggle_key_page) {
            AppSettings.setPagesyncUse(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_note) {
            AppSettings.setNotesyncUse(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_auto_open) {
            AppSettings.setAutoOpenUse(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_auto_download) {
            AppSettings.setBookstyleUse(this.getContext(), isChecked);
            // Copies the value to autoRotateToggleBtn (id R.id.toggle_auto_rotate), whose callback then stores
            // the user style setting with the same value.
            autoRotateToggleBtn.setChecked(isChecked);
        }
        else if (buttonId == R.id.toggle_auto_rotate) {
            AppSettings.setUserstyleUse(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_move_volume) {
            AppSettings.setScreenRotate(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_touch_space) {
            AppSettings.setMoveToVolumeKey(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_brightness) {
            AppSettings.setTouchSpace(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_screen_bright) {
            AppSettings.setScreenBrightUse(this.getContext(),isChecked);
        }
        else if (buttonId == R.id.toggle_audio_player) {
            AppSettings.setNativeAudiobookPlayerUse(this.getContext(),isChecked);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View V = inflater.inflate(R.layout.fragment_settings, container, false);
        V.setFocusableInTouchMode(true);
        V.requestFocus();

        V.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View V, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && 1 == event.getAction()) {
                    SettingsFragment.this.listener.close();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // If the package lookup fails, the label shows "1.0" instead.
        String version;
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        }catch(Exception e){
            e.printStackTrace();
            version="1.0";
        }

        linear_settings = (LinearLayout) V.findViewById(R.id.setting_settings);
        linear_removeAccount = (LinearLayout) V.findViewById(R.id.setting_remove_account);
        linear_guide = (LinearLayout) V.findViewById(R.id.setting_guide);
        linear_cs = (LinearLayout) V.findViewById(R.id.setting_cs);
        linear_readerSettings = (LinearLayout) V.findViewById(R.id.setting_reader);
        linear_debug = (LinearLayout) V.findViewById(R.id.setting_debug);
        linear_managedAccount = (LinearLayout) V.findViewById(R.id.setting_qr_login);
        linear_login = (LinearLayout) V.findViewById(R.id.setting_login);
        linear_sync = (LinearLayout) V.findViewById(R.id.setting_sync);
        linear_autoUpdate = (LinearLayout) V.findViewById(R.id.setting_auto_update);
        linear_readingExperience = (LinearLayout) V.findViewById(R.id.setting_reading);
        linear_userStyle = (LinearLayout) V.findViewById(R.id.setting_user_style);
        linear_intro = (LinearLayout) V.findViewById(R.id.setting_notice);
        linear_app_update = (LinearLayout) V.findViewById(R.id.setting_app_update);
        linear_general = (LinearLayout) V.findViewById(R.id.setting_general);
        linear_servicePolicy = (LinearLayout) V.findViewById(R.id.setting_service_policy);
        linear_contentShortcutSetting = (LinearLayout) V.findViewById(R.id.setting_shortcut);
        linear_importContent = (LinearLayout) V.findViewById(R.id.setting_import);
        linear_accountSync = (LinearLayout) V.findViewById(R.id.setting_account);
        linear_personalInfoPolicy = (LinearLayout) V.findViewById(R.id.setting_privacy);
        linear_bookcase = (LinearLayout) V.findViewById(R.id.setting_bookcase);

        app_version = (TextView) V.findViewById(R.id.setting_app_version);
        app_version.setText(version);
        username = (TextView) V.findViewById(R.id.setting_username);

        //notification toggle
        pushToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_push);

        //sync toggle
        wifiToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_wifi);
        keyPageToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_key_page);
        noteToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_note);

        //reader view toggle
        autoOpenToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_auto_open);
        autoDownloadToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_auto_download);
        autoRotateToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_auto_rotate);
        moveVolumeToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_move_volume);
        touchSpaceToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_touch_space);
        brightnessBtn = (ToggleButton) V.findViewById(R.id.toggle_brightness);
        screenBrightToggleBtn = (ToggleButton) V.findViewById(R.id.toggle_screen_bright);


        //update
        this.updateSettingsViews();

        //notification set listener
        pushToggleBtn.setOnCheckedChangeListener(this);

        //sync set listener
        wifiToggleBtn.setOnCheckedChangeListener(this);
        keyPageToggleBtn.setOnCheckedChangeListener(this);
        noteToggleBtn.setOnCheckedChangeListener(this);

        //reader view set listener
        autoOpenToggleBtn.setOnCheckedChangeListener(this);
        autoDownloadToggleBtn.setOnCheckedChangeListener(this);
        autoRotateToggleBtn.setOnCheckedChangeListener(this);
        moveVolumeToggleBtn.setOnCheckedChangeListener(this);
        touchSpaceToggleBtn.setOnCheckedChangeListener(this);
        brightnessBtn.setOnCheckedChangeListener(this);
        screenBrightToggleBtn.setOnCheckedChangeListener(this);


        //히든기능 디버그모드
        LinearLayout appTitle_app_name = (LinearLayout) V.findViewById(R.id.app_name_row);
        appTitle_app_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter reaches 4 after four taps; the fifth tap flips the log-file setting,
                // shows which state is now on, and resets the counter, so each further five taps
                // flip it again.
                if(hidden_debug_cnt >= 4) {
                    hidden_debug_cnt = 0;

                    // Write log file function toggle
                    if(AppSettings.isWriteLogFile(getContext())) {
                        AppSettings.setWriteLogFile(getContext(), false);
                        Toast.makeText(getContext(), "로그 전송 기능이 비활성화 되었습니다.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        AppSettings.setWriteLogFile(getContext(), true);
                        Toast.makeText(getContext(), "로그 전송 기능이 활성화 되었습니다.", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    hidden_debug_cnt ++;
                }
                Log.e("hidden",""+hidden_debug_cnt);
            }
        });

        //초기화 기능
        LinearLayout appTitle_app_version = (LinearLayout) V.findViewById(R.id.app_version_row);
        appTitle_app_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the app-name row, the fifth tap resets the counter and opens the dialog;
                // only the confirm button acts.
                if(hidden_reset_cnt >= 4) {
                    hidden_reset_cnt = 0;

                    new AlertDialog.Builder(getContext())
                            .setTitle("앱 초기화")
                            .setMessage("앱을 초기화 하시겠습니까?\n초기화후 앱이 종료됩니다.")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
                                    // ActivityManager.clearApplicationUserData deletes all of the
                                    // app's stored data, including the settings and database used
                                    // above, and the system then stops the app, as the dialog text
                                    // warns.
                                    am.clearApplicationUserData();
                                }

                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling only closes the dialog; the counter is already
                                    // back at 0, so another five taps are needed to ask again.
                                    dialog.cancel();
                                }
                            }).show();
                }
                else{
                    hidden_reset_cnt ++;
                }
                Log.e("hidden2",""+hidden_reset_cnt);
            }
        });

        return V;
    }
}
