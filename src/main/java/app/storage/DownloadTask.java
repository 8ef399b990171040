package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.content.UniqueKeyMaster;
import app.database.LibraryDatabase;
import app.download.BitmapUtil2;
import app.download.ByteCodec;
import app.download.FileUtil;

/**
 * Downloads the book a content link (common_eb_scheme + Base64 of its parameters, as
 * DownloadingActivity reads it) names and registers it on the default shelf. It reports through
 * the caller's handlers: progress (msg.obj: text), prompt (the book was registered), error
 * (msg.obj: message) and open (msg.obj: order_seq of a book that is already on the shelf).
 * A book that needs a DRM licence or image-ZIP parsing is not handled here (DownloadingActivity
 * does that) and ends in the error handler.
 */
public class DownloadTask extends AsyncTask<String, String, Message> {
	private Context context;
	private Handler progressHandler, promptHandler, errorHandler, openHandler;
	private IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();

	public DownloadTask(Context context, Handler progressHandler, Handler promptHandler,
						Handler errorHandler, Handler openHandler) {
		super();
		this.context = context.getApplicationContext();
		this.progressHandler = progressHandler;
		this.promptHandler = promptHandler;
		this.errorHandler = errorHandler;
		this.openHandler = openHandler;
		this.stopper.reset();
	}

	public void stop() {
		this.cancel(true);
		this.stopper.stop();
	}

	@Override
	protected Message doInBackground(String... urls) {
		int contentId = -1;
		try {
			HashMap<String, String> params = parseLink(urls[0]);
			LibraryDatabase db = SqliteManager.getInstance(context);
			String orderSeq = params.get("order_seq");

			if (orderSeq != null && ContentQuery.existsByOrderSeq(db, orderSeq))
				return openHandler.obtainMessage(0, orderSeq);

			String fileType = value(params, "file_type").toLowerCase();
			if (!value(params, "drm").equalsIgnoreCase("NONE") || !(fileType.equals("epub") || fileType.equals("pdf")))
				return errorHandler.obtainMessage(0, "등록에 실패하였습니다.");

			contentId = UniqueKeyMaster.incrementGlobalKey(db);
			String bookDir = StoragePaths.getBookDir(context, contentId);
			new File(bookDir).mkdirs();
			String filePath = bookDir + contentId + "." + fileType;

			publishProgress(value(params, "book_nm"));
			download(value(params, "content_path"), new File(filePath), true);
			saveCover(value(params, "cover_url"), contentId);
			stopper.checkStop();

			HashMap library = LibraryMaster.findLibrary(db, null, value(params, "lib_seq"));
			String libraryTitle = library == null ? "" : (String) library.get("LM_TITLE");
			String etcInfo = library == null ? "" : (String) library.get("LM_ETC_INFO");

			ContentMasterDao.insertContentPartial(db, contentId, "", fileType, filePath, "NONE",
					value(params, "book_nm"), value(params, "pub_nm"), "", "",
					value(params, "lib_seq"), value(params, "order_seq"), value(params, "order_detail_seq"),
					value(params, "order_dt"), value(params, "eancode"), value(params, "st_dt").trim(),
					value(params, "en_dt").trim(), value(params, "sell_type"), libraryTitle, etcInfo);

			return promptHandler.obtainMessage(0);
		} catch (IprThreadStopDataUtil.IprThreadStopException e) {
			if (contentId > 0) {
				String bookDir = StoragePaths.getBookDir(context, contentId);
				if (bookDir != null) FileUtil.deleteDirectory(bookDir);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			if (contentId > 0) {
				String bookDir = StoragePaths.getBookDir(context, contentId);
				if (bookDir != null) FileUtil.deleteDirectory(bookDir);
			}
			return errorHandler.obtainMessage(0, "다운로드에 실패하였습니다.");
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		progressHandler.obtainMessage(0, values[0]).sendToTarget();
	}

	@Override
	protected void onPostExecute(Message result) {
		if (result != null) result.sendToTarget();
	}

	/** The link's parameters, decoded as DownloadingActivity decodes them. */
	private HashMap<String, String> parseLink(String url) throws Exception {
		String scheme = context.getString(R.string.common_eb_scheme);
		if (!url.toLowerCase().startsWith(scheme.toLowerCase()))
			throw new IllegalArgumentException("not a content link: " + url);

		String paramUrl = url.substring(scheme.length());
		if (paramUrl.startsWith("?")) paramUrl = paramUrl.substring(1);
		paramUrl = new String(ByteCodec.decode(paramUrl)).trim();

		String[] pairs = Boolean.parseBoolean(context.getString(R.string.using_on_premise))
				? paramUrl.split("&") : paramUrl.split("\\?")[1].split("&");
		HashMap<String, String> params = new HashMap<String, String>();
		for (String pair : pairs) {
			String[] kv = pair.split("=");
			params.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static String value(HashMap<String, String> params, String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	private void download(String from, File to, boolean report) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode() + " for " + from);
			long total = conn.getContentLength(), done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					stopper.checkStop();
					out.write(buf, 0, n);
					done += n;
					if (report && total > 0) publishProgress("다운로드중 " + (done * 100 / total) + "%");
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** The cover is optional: a missing or broken one leaves the shelf's placeholder. */
	private void saveCover(String coverUrl, int contentId) {
		if (!coverUrl.startsWith("http")) return;
		try {
			String akaPath = StoragePaths.getAkaPath(context, contentId);
			download(coverUrl, new File(akaPath), false);
			Bitmap src = BitmapFactory.decodeFile(akaPath);
			if (src == null) return;
			FileOutputStream out = new FileOutputStream(StoragePaths.getTmpFilePath(context, contentId));
			try {
				BitmapUtil2.scaleBitmap(src, 120, 170).compress(Bitmap.CompressFormat.JPEG, 70, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
