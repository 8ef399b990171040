package app.reader.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;
import app.download.DeviceIdProvider;
import app.download.SerializableUtil;
import app.drm.DrmZipArchive;
import app.storage.StoragePaths;

import com.welvidex.ebooklib.abooka.imageviewer.AbookaImageFileData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Launch activity for ZIP type books, started with the extra "CONTENT_ID".
 */
public class BookLauncherActivity extends BaseBookLauncher {
	/**
	 * pack arguments into new Intent.
	 * @param context Context of the Caller
	 * @param contentId value of the "CONTENT_ID" extra
	 * @return Intent which will fired
	 */
	public static Intent newIntent(Context context, int contentId) {
		Intent intent = new Intent().setClass(context, BookLauncherActivity.class);
		intent.putExtra("CONTENT_ID", contentId);
		return intent;
	}

	private AbookaImageFileData pages;
	private DrmZipArchive archive;
	private ZipFile zipFile;
	private ImageView pageView;
	private int pageIndex = 0;

	/**
	 * Opens the image book stored for "CONTENT_ID": the page index AbookaZipLoader kept in the
	 * content row and the zip DownloadingActivity stored as <book dir>/<id>.<ext>.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageView = new ImageView(this);
		pageView.setBackgroundColor(Color.BLACK);
		pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(pageView);

		try {
			int contentId = getIntent().getIntExtra("CONTENT_ID", -1);
			ContentRecord content = ContentQuery.findContentById(SqliteManager.getInstance(this), contentId);
			pages = (AbookaImageFileData) SerializableUtil.deserialize(content.ebookInfo);
			File zip = findZip(StoragePaths.getBookDir(this, contentId), contentId);
			archive = new DrmZipArchive(content.drmType, zip.getPath(),
					DeviceIdProvider.getDeviceId(this), content.drmLicense, content.type);
			zipFile = new ZipFile(zip, "EUC-KR");
			if (pages.mapComicPageInfo.isEmpty()) {
				throw new Exception("no pages");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "책을 열 수 없습니다.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// A tap on the right half turns forward, on the left half back; a right-to-left book
		// (isReverse) turns the other way.
		pageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					boolean right = event.getX() > v.getWidth() / 2f;
					showPage(pageIndex + (right != pages.isReverse ? 1 : -1));
				}
				return true;
			}
		});
		showPage(0);
	}

	private static File findZip(String bookDir, int contentId) throws Exception {
		File[] files = new File(bookDir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(contentId + ".")) {
					return file;
				}
			}
		}
		throw new Exception("book file not found : " + bookDir);
	}

	/** Shows the page at index; indexes outside the book are ignored. */
	void showPage(int index) {
		if (index < 0 || index >= pages.mapComicPageInfo.size()) {
			return;
		}
		try {
			String path = pages.mapComicPageInfo.get(index).path;
			ZipEntry entry = zipFile.getEntry(path);
			InputStream in = zipFile.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			try {
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			byte[] data = archive.decryptBytes(this, path, out.toByteArray());
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			pageView.setImageBitmap(bitmap);
			pageIndex = index;
			setTitle((index + 1) + "/" + pages.mapComicPageInfo.size());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "페이지를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
			if (archive != null) {
				archive.closeZip();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
