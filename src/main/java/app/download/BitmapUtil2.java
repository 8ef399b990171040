/*
 * Resizes an Android bitmap to exact target dimensions through a filtered scaling matrix,
 * stretching the image when the aspect ratios differ.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap을 다루는데 사용하는 Utility Class
 */
public abstract class BitmapUtil2 {
	/**
	 * (newWidth, newHeight)로 src를 scale한다.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int newWidth, int newHeight) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		// Each axis gets its own factor: a 200x100 source resized to 100x100 scales by 0.5
		// horizontally and 1.0 vertically.
		float scaleWidth = ((float) newWidth) / srcWidth;
		float scaleHeight = ((float) newHeight) / srcHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newDrawable = Bitmap.createBitmap(src, 0, 0, srcWidth,
				srcHeight, matrix, true);
		newDrawable.getWidth();
		newDrawable.getHeight();
		return newDrawable;
	}
}
