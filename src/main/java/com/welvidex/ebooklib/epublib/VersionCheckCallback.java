package com.welvidex.ebooklib.epublib;

import android.util.Log;

import app.database.LibraryDatabase;
import app.settings.AppSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryForm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the library reply MainActivity.initLibraryData asks for in the background: a reply
 * with INFO refreshes the stored library row; a failure is logged to Crashlytics. The menu load
 * does not wait for it.
 */
class VersionCheckCallback implements Callback<LibraryForm> {

    private final LibraryDatabase database;

    VersionCheckCallback(MainActivity activity, LibraryDatabase database) {
        this.database = database;
    }

    @Override
    public void onResponse(Call<LibraryForm> call, Response<LibraryForm> response) {
        LibraryForm body = response.body();
        Info info = body == null ? null : body.getInfo();
        if (info != null) {
            AppSettings.updateLibraryInfo(database, info);
        }
    }

    @Override
    public void onFailure(Call<LibraryForm> call, Throwable t) {
        Log.e("VersionCheckCallback", "msg : " + t.getMessage());
        FirebaseCrashlytics.getInstance().log("lib_version : " + t.toString());
    }
}
