package app.reader.intent;

import app.content.ContentRecord;
import app.storage.StoragePaths;

import android.content.Context;
import android.content.Intent;

import com.welvidex.ebooklib.abooka.drm.AbookaDrmTermExpireException;
import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParamUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the intent that opens an EPUB in EpubWebViewActivity, with the extras that activity
 * reads: "CONTENT_INFO" (the viewer param), "EPUB_URL" (the book file) and "order_seq".
 */
public abstract class IntentBuilder {

    /**
     * The book file is the one DownloadingActivity stored: <book dir>/<id>/<id>.epub. The viewer
     * param is the one kept in the content row, or a new one when the row has none.
     *
     * @throws AbookaDrmTermExpireException when the loan's end date has passed
     */
    public static Intent buildIntent(Context context, ContentRecord content) throws AbookaDrmTermExpireException {
        if (isExpired(content.endDate)) {
            throw new AbookaDrmTermExpireException("term expired : " + content.endDate);
        }

        String bookDir = StoragePaths.getBookDir(context, content.contentId);
        String contentId = String.valueOf(content.contentId);

        IprEpubViewerParam param = null;
        if (content.ebookInfo != null && !content.ebookInfo.equals("")) {
            try {
                param = IprEpubViewerParamUtil.deserializeParam(context, content.ebookInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (param == null) {
            param = IprEpubViewerParamUtil.createParam(context, contentId, bookDir, content.drmType);
        }

        Intent intent = new Intent(context, EpubWebViewActivity.class);
        intent.putExtra("CONTENT_INFO", param);
        intent.putExtra("EPUB_URL", bookDir + contentId + ".epub");
        intent.putExtra("order_seq", content.orderSeq);
        return intent;
    }

    // An empty or unreadable end date means no limit.
    private static boolean isExpired(String endDate) {
        if (endDate == null || endDate.trim().equals("")) {
            return false;
        }
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(endDate.trim());
            return new Date().after(end);
        } catch (Exception e) {
            return false;
        }
    }
}
