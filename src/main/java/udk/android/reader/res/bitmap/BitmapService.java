package udk.android.reader.res.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * Small icons of the reader, painted in code and cached by name: a rounded tile with the
 * name's first letter (titlebar buttons, annotation types in the annotation list).
 */
public class BitmapService {

	private static final BitmapService INSTANCE = new BitmapService();
	private static final int SIZE = 48;

	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static BitmapService getInstance() {
		return INSTANCE;
	}

	public synchronized Bitmap getIcon(String name) {
		Bitmap bitmap = cache.get(name);
		if (bitmap == null) {
			bitmap = paint(name, 0xFF2E7663);
			cache.put(name, bitmap);
		}
		return bitmap;
	}

	/**
	 * The icon of an annotation type name (e.g. "Highlight").
	 */
	public Bitmap getIconForAnnotation(String typeName) {
		return typeName == null ? null : getIcon("annot_" + typeName);
	}

	private static Bitmap paint(String name, int color) {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawRoundRect(2, 2, SIZE - 2, SIZE - 2, 8, 8, paint);
		String label = name.replaceFirst("^(annot_|butt_|top_)", "");
		if (label.length() > 0) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(SIZE * 0.5f);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(label.substring(0, 1).toUpperCase(), SIZE / 2f, SIZE * 0.68f, paint);
		}
		return bitmap;
	}
}
