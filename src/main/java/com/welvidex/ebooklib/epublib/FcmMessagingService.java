package com.welvidex.ebooklib.epublib;

import android.content.Intent;
import android.os.Bundle;

import app.settings.AppSettings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvidex.ebooklib.retrofit.XmlForm.FCMForm;

import java.util.Map;

/**
 * The app's push receiver. A message's data (flag, order_no, mem_id, library_no, link_url, ...)
 * becomes an FCMForm that is broadcast, as the "FCM_MAP" extra, under the ACTION_FCM_MSG_* action
 * its flag names, to MainActivity's receiver: AUTO_LOAN -> RENTAL, AUTO_RET -> DELETE, QNA,
 * NOTICE, NEW_BOOK -> NEWBOOK (the same mapping MainActivity applies to a launch with FCM_MAP).
 * A new token is stored and announced with ACTION_FCM_TOKEN_REFRESH, so the libraries get it.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        FCMForm form = AppSettings.parseFcmForm(data);
        String flag = form.getFlag();
        if (flag == null) return;

        String action;
        if (flag.equalsIgnoreCase("AUTO_LOAN")) action = "ACTION_FCM_MSG_RENTAL";
        else if (flag.equalsIgnoreCase("AUTO_RET")) action = "ACTION_FCM_MSG_DELETE";
        else if (flag.equalsIgnoreCase("QNA")) action = "ACTION_FCM_MSG_QNA";
        else if (flag.equalsIgnoreCase("NOTICE")) action = "ACTION_FCM_MSG_NOTICE";
        else if (flag.equalsIgnoreCase("NEW_BOOK")) action = "ACTION_FCM_MSG_NEWBOOK";
        else return;

        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("FCM_MAP", form);
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        AppSettings.setFcmToken(this, token);
        sendBroadcast(new Intent("ACTION_FCM_TOKEN_REFRESH").setPackage(getPackageName()));
    }
}
