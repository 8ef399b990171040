/*
 * Launch screen that gates entry to MainActivity on storage permission, a Play Core in-app update
 * check and a Firebase Remote Config version check. onCreate either shows the permission dialog or
 * calls checkUpdateAndStart, which parses the FCM extras, requests permission and, when connected,
 * asks AppUpdateManager whether an update is available. An available update starts the update flow
 * (request code 2), with an install listener that offers installation when the download finishes.
 * Otherwise checkAppVersion compares versionName with the remote "app_version". The paths that
 * continue end by posting startMainRunnable, which opens MainActivity with the FCM form and
 * finishes this screen.
 */
package com.welvidex.ebooklib.epublib;

import app.download.NetworkStatusUtil;

import app.listener.CloseListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.settings.AppSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welvidex.ebooklib.retrofit.XmlForm.FCMForm;

import app.reader.launcher.LoadingDialog;

import dialog.PermissionDialog;

public class IntroActivity extends Activity implements CloseListener {

    private Handler handler;
    /**
     * Static and shared with onResume, onActivityResult and onDestroy. It stays null until a
     * connected update check runs, which is what onResume and onDestroy test.
     */
    private static AppUpdateManager appUpdateManager;

    private InstallStateUpdatedListener installListener;

    /**
     * Static overlay shown while an accepted update downloads. Each onCreate replaces it, so the
     * install listener can use it without a null check.
     */
    private static LoadingDialog updateDialog = null;


    private FirebaseRemoteConfig remoteConfig;


    /**
     * Starts as an empty form and is replaced from the launch extras. MainActivity receives it as
     * FCM_MAP only when its flag is non-null.
     */
    private FCMForm fcmForm = new FCMForm();

    private static final String[] requiredPermissions = {

            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.SYSTEM_ALERT_WINDOW"

    };

    /**
     *
     * @return FCMForm fcmForm
     */
    static FCMForm getFcmForm(IntroActivity introActivity) {
        return introActivity.fcmForm;
    }

    static Handler getHandler(IntroActivity introActivity) {
        return introActivity.handler;
    }

    /**
     *
     * @return installListener
     */
    static InstallStateUpdatedListener getInstallListener(IntroActivity introActivity) {
        return introActivity.installListener;
    }

    /**
     *
     * @return remoteConfig
     */
    static FirebaseRemoteConfig getRemoteConfig(IntroActivity introActivity) {
        return introActivity.remoteConfig;
    }

    static void triggerUpdateDialog(IntroActivity introActivity) {
        introActivity.showUpdateDialog();
    }

    static AppUpdateManager getAppUpdateManager() {
        return appUpdateManager;
    }

    /**
     *
     * @return LoadingDialog updateDialog
     */
    static LoadingDialog getUpdateDialog() {
        return updateDialog;
    }

    //업데이트
    private void showUpdateDialog()
    {
        // Shown when the install listener or onResume sees a finished download. It is skipped
        // while the activity is finishing so no dialog is attached to a closing window.
        if(!IntroActivity.this.isFinishing()) {
            new AlertDialog.Builder(IntroActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setTitle("업데이트")
                    .setMessage("다운로드가 완료되었습니다.\n 업데이트를 설치하시겠습니까?")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }).setNegativeButton("취소", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Cancel skips installation and continues through the normal runnable,
                            // which rechecks permission before opening MainActivity.
                            IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
                        }
                    }).show();
        }
    }

    //앱 업데이트  체크 및 시작
    @Override
    public void checkUpdateAndStart() {
        // Any exception thrown while setting up the check still reaches MainActivity after one
        // second through the catch below.
        try {
            if (getIntent().getExtras() != null) {
                fcmForm = AppSettings.parseFcmForm(getIntent().getExtras());
            }
            // When permission is missing, checkPermissions has already requested it and this
            // method does nothing more; onRequestPermissionsResult takes over.
            if (checkPermissions()) {
                // A connection type of 0 skips both the update check and the version check and
                // opens MainActivity after 1000 ms.
                if(NetworkStatusUtil.getNetworkConnectType(getApplicationContext())==0){
                    handler.postDelayed(startMainRunnable, 1000);
                }else {
                    IntroActivity.appUpdateManager = AppUpdateManagerFactory.create(IntroActivity.this);
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener() {
                        public void onUpdateInfo(AppUpdateInfo appUpdateInfo) {
                        }

                        @Override
                        public void onSuccess(Object result) {
                            onUpdateInfo((AppUpdateInfo) result);
                        }
                    });

                    // Registered before the info query below, so a download started by the update
                    // flow is observed. It unregisters itself after the first finished download.
                    installListener = new InstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(InstallState state) {
                            onInstallStateUpdated((InstallState) state);
                        }

                        public void onInstallStateUpdated(InstallState state) {
                            // 11: download finished
                            if (state.installStatus() == 11) {
                                Log.e("test", "downloaded");
                                // updateDialog was created in onCreate, so it is non-null here.
                                // The loading overlay is closed before the install prompt appears.
                                if(getUpdateDialog().isShowing()){
                                    getUpdateDialog().dismiss();
                                }
                                triggerUpdateDialog(IntroActivity.this);
                                IntroActivity.getAppUpdateManager().unregisterListener(this);
                            }
                        }
                    };

                    appUpdateManager.registerListener(installListener);
                    // An availability of 2 launches the update flow with request code 2. Any other
                    // value, or a failed task whose getResult throws, falls through to the Remote
                    // Config version check.
                    appUpdateManager.getAppUpdateInfo().addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            try {
                                final AppUpdateInfo appUpdateInfo = (AppUpdateInfo) task.getResult();

                                //isUpdateAvailable
                                if (appUpdateInfo.updateAvailability() ==  2) { // UPDATE_AVAILABLE 2
                                    Log.e("appupdate","update+available");
                                    try {
                                        // request code 2 is handled in onActivityResult
                                        IntroActivity.getAppUpdateManager().startUpdateFlowForResult(
                                                appUpdateInfo,
                                                0,
                                                IntroActivity.this,
                                                2);
                                    } catch (IntentSender.SendIntentException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e("appupdate2","false");
                                    // No update flow will run, so the install listener is dropped
                                    // before the version check.
                                    IntroActivity.getAppUpdateManager().unregisterListener(IntroActivity.getInstallListener(IntroActivity.this));
                                    checkAppVersion();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                checkAppVersion();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.postDelayed(startMainRunnable, 1000);
        }
    }

    /**
     * Rechecks permission each time it runs, so a retry from the denial dialog requests it again
     * instead of opening MainActivity without it.
     */
    Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            if (checkPermissions()) {
                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                if (!(getFcmForm(IntroActivity.this).getFlag() == null)) {
                    intent.putExtra("FCM_MAP", getFcmForm(IntroActivity.this));
                }
                IntroActivity.this.startActivity(intent);
                IntroActivity.this.finish();
                // Called after startActivity and finish so the fade replaces the default
                // transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };


    /**
     * Returns true only when AppSettings reports storage permission. Otherwise it requests
     * permission with code 1, which onRequestPermissionsResult handles, and returns false. An
     * exception shows a toast and also returns false.
     */
    public boolean checkPermissions() {

    try {
            if (!AppSettings.hasStoragePermissions(this)) {
                // We don't have permission so prompt the user
                AppSettings.requestStoragePermissions(this,1);
                return false;
            }
            return true;
        }catch (Exception e){
            Toast.makeText(this,"퍼미션을 허용하지 않으면 앱을 사용할 수 없습니다. "+e.getMessage(),Toast.LENGTH_LONG).show();
            return false;
        }
    }

    //버전 체크
    public void checkAppVersion(){
        // A minimum fetch interval of 3000 seconds (50 minutes) lets launches within that window
        // reuse the last fetched values. Defaults come from remote_config_defaults.
        remoteConfig =FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .setMinimumFetchIntervalInSeconds(3000L)
                .build();

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(settings);
        //버전 체크
        remoteConfig.fetchAndActivate().addOnCompleteListener( this, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // The listener is bound to this activity, so the Tasks API drops it if the
                // activity stops first. A failed fetch, a null result or missing package info all
                // post startMainRunnable at once, without the one-second delay used on a version
                // match.
                if (task.isSuccessful()) {
                    if(task.getResult() != null){
                        try {
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String version = info.versionName;
                            // The comparison is an exact string match. Installed "1.2.3" against
                            // remote "1.2.4" shows the store dialog, and so does an installed
                            // version newer than the remote one.
                            if (version.equals(IntroActivity.getRemoteConfig(IntroActivity.this).getString("app_version"))) {
                                IntroActivity.getHandler(IntroActivity.this).postDelayed(startMainRunnable, 1000);
                            } else {

                                if (!IntroActivity.this.isFinishing()) {
                                    // Not cancelable, so the user must choose. "이동" opens this
                                    // package's Play Store page in the store app and closes the
                                    // intro, and "닫기" continues to MainActivity.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this, R.style.AppCompatAlertDialogStyle);
                                    builder.setTitle("안내")
                                            .setMessage("최신버젼이 스토어에 출시되었습니다.\n업데이트를 진행하시겠습니까?")
                                            .setPositiveButton("이동", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                                    intent.setPackage("com.android.vending");
                                                    IntroActivity.this.startActivity(intent);
                                                    IntroActivity.this.finish();
                                                }
                                            }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
                                        }
                                    }).setCancelable(false);
                                    builder.show();
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
                            e.printStackTrace();
                        }
                    }else{
                        IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
                    }
                }else {
                    Log.e("faile","not succ");
                    IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
                }
            }
        });
    }




    // Checks that the update is not stalled during 'onResume()'.
    @Override
    protected void onResume() {
        super.onResume();

        // Null until checkUpdateAndStart has run with a connection. When it is set, a status of 11
        // shows the install prompt again when the user returns to this screen after a finished
        // download.
        if(appUpdateManager!=null) {

            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(new OnSuccessListener() {
                        public void onUpdateInfo(AppUpdateInfo appUpdateInfo) {

                            // 11: download finished
                            if (appUpdateInfo.installStatus() == 11) {
                                IntroActivity.triggerUpdateDialog(IntroActivity.this);
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            onUpdateInfo((AppUpdateInfo) result);
                        }
                    });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes from startUpdateFlowForResult. Any result other than RESULT_OK
        // drops the install listener, since no download will follow.
        if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                appUpdateManager.unregisterListener(installListener);
            }
            if (resultCode == RESULT_CANCELED) {
                IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
            } else if (resultCode == RESULT_OK) {
                // On acceptance the loading overlay is shown, created first if missing. It stays
                // until the install listener dismisses it when the download finishes.
                if (IntroActivity.getUpdateDialog() == null) {
                    IntroActivity.updateDialog = new LoadingDialog(IntroActivity.this);
                }
                if (!IntroActivity.getUpdateDialog().isShowing()) {
                    IntroActivity.getUpdateDialog().show();
                    IntroActivity.getUpdateDialog().showLoading();
                    IntroActivity.getUpdateDialog().layout.setVisibility(View.GONE);
                    IntroActivity.getUpdateDialog().messageText.setText("로딩중.....");
                }
                Toast.makeText(IntroActivity.this, "업데이트가 진행됩니다.", Toast.LENGTH_SHORT).show();
            } else if (resultCode == 1) { // update failed
                Toast.makeText(IntroActivity.this, "업데이트가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                IntroActivity.getHandler(IntroActivity.this).post(startMainRunnable);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. Removing the pending runnable stops a delayed launch of
        // MainActivity after the user has left.
        super.onBackPressed();
        handler.removeCallbacks(startMainRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        handler = new Handler();
        // Created here so the static dialog always belongs to the current instance.
        IntroActivity.updateDialog = new LoadingDialog(this);

        if(!AppSettings.getAppStartInfo(IntroActivity.this)){
            new PermissionDialog(IntroActivity.this).show(getString(R.string.txt_permission));
        }else{
            checkUpdateAndStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregister the install listener
        try {
            // Guarded because the manager and listener exist only after a connected update check.
            // The catch keeps a failed unregister from breaking teardown.
            if (IntroActivity.appUpdateManager != null&&installListener!=null) {
                IntroActivity.appUpdateManager.unregisterListener(installListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case 1:

                    // A grant of the first permission opens MainActivity directly and skips the
                    // update and version checks. Only grantResults[0] is checked.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(IntroActivity.this, MainActivity.class);

                        if (!(fcmForm.getFlag() == null)) {
                            intent.putExtra("FCM_MAP", fcmForm);
                        }
                        IntroActivity.this.startActivity(intent);
                        IntroActivity.this.finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        // A denial offers exit or retry. Retry posts startMainRunnable, whose
                        // checkPermissions call requests the permission again.
                        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle("안내").setMessage("어플리케이션에 권한을 허용해주시지 않는경우 앱 사용이 불가능합니다.\n" +
                                "앱을 종료하시겠습니까?")
                                .setNegativeButton("앱종료", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                        finish();


                                    }

                                }).

                                setPositiveButton("권한요청 다시보기", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        handler.post(startMainRunnable);

                                    }
                                }).setCancelable(false).show();
                    }
                    break;
                    default:
                        break;
            }

    }
}
