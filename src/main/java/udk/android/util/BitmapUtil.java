package udk.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * A repeating grid of cellWidth x cellHeight cells with a grey line on each cell's right and
	 * bottom edge. The cell width is stretched so that a whole number of cells spans width.
	 */
	public static Shader createGridPatternShader(int cellWidth, int cellHeight, int width) {
		int cells = Math.max(1, width / Math.max(1, cellWidth));
		int w = Math.max(1, width > 0 ? width / cells : cellWidth);
		int h = Math.max(1, cellHeight);
		Bitmap cell = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cell);
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(w - 1, 0, w - 1, h, paint);
		canvas.drawLine(0, h - 1, w, h - 1, paint);
		return new BitmapShader(cell, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	public static String compressToBase64PNG(Bitmap bitmap, int quality) {
		return compressToBase64(bitmap, Bitmap.CompressFormat.PNG, quality);
	}

	/**
	 * Scales the bitmap to width (keeping its aspect ratio) and compresses it as JPEG, lowering
	 * the quality from 100 in steps of 10 until the Base64 text fits maxBytes; at quality 10 the
	 * text is returned even if it is longer.
	 */
	public static String getCompressImageDataToBase64JPG(Bitmap bitmap, long maxBytes, float width) {
		Bitmap scaled = bitmap;
		if (width > 0 && Math.round(width) != bitmap.getWidth()) {
			int w = Math.max(1, Math.round(width));
			int h = Math.max(1, Math.round(bitmap.getHeight() * width / bitmap.getWidth()));
			scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		String data = null;
		for (int quality = 100; quality >= 10; quality -= 10) {
			data = compressToBase64(scaled, Bitmap.CompressFormat.JPEG, quality);
			if (data.length() <= maxBytes) break;
		}
		if (scaled != bitmap) scaled.recycle();
		return data;
	}

	private static String compressToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
