package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import app.api.ApiService;
import app.converter.ConverterFactory;
import app.settings.AppSettings;

import com.welvidex.ebooklib.retrofit.XmlForm.ErrorForm;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Registers the push token and the push on/off setting with every stored library the user is
 * logged in to (each on its own site, LM_SITE_URL, for its member LM_MEM_SEQ). The outcome goes
 * to the handler as a message: FCM_TOKEN_SUCC (111) when every library accepted it (error code
 * "0"), FCM_TOKEN_FAILE (112) when one did not or could not be reached, FCM_TOKEN_NON (113) when
 * there is no token yet.
 */
public class BookListSyncTask extends AsyncTask<ArrayList, Void, Integer> {

    static final int FCM_TOKEN_SUCC = 111;
    static final int FCM_TOKEN_FAILE = 112;
    static final int FCM_TOKEN_NON = 113;

    private final Context context;
    private final String token;
    private final Handler handler;

    public BookListSyncTask(Context context, String token, Handler handler) {
        this.context = context.getApplicationContext();
        this.token = token;
        this.handler = handler;
    }

    @Override
    protected Integer doInBackground(ArrayList... lists) {
        if (token == null || token.length() == 0) return FCM_TOKEN_NON;
        String pushYn = AppSettings.isPushUse(context) ? "Y" : "N";
        int result = FCM_TOKEN_SUCC;
        for (Object item : lists[0]) {
            HashMap library = (HashMap) item;
            String memSeq = (String) library.get("LM_MEM_SEQ");
            if (!"Y".equals(library.get("LM_LOGIN_YN")) || memSeq == null || memSeq.length() == 0) continue;
            try {
                ApiService service = new Retrofit.Builder().baseUrl((String) library.get("LM_SITE_URL"))
                        .addConverterFactory(ConverterFactory.create()).build().create(ApiService.class);
                Response<ErrorForm> response = service.registerPushToken(memSeq, token, pushYn, "android").execute();
                if (!response.isSuccessful() || response.body() == null || !"0".equals(response.body().getErrorCode())) {
                    result = FCM_TOKEN_FAILE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = FCM_TOKEN_FAILE;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        handler.sendEmptyMessage(result);
    }
}
