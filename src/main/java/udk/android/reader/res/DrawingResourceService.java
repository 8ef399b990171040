package udk.android.reader.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import udk.android.reader.env.LibConfiguration;

/**
 * Sizes and drawn icons of the reader's toolbars. Icons are painted in code (no image
 * resources): media control glyphs and the link tool.
 */
public class DrawingResourceService {

	private static final DrawingResourceService INSTANCE = new DrawingResourceService();

	private static final int PLAY = 0, PAUSE = 1, STOP = 2, FORWARD = 3, BACKWARD = 4, REPEAT_ON = 5, REPEAT_OFF = 6,
			FULLSCREEN = 7, LINK = 8;

	public static DrawingResourceService getInstance() {
		return INSTANCE;
	}

	public int getSizePxDefaultPadding(Context context) {
		return (int) LibConfiguration.dip2pixel(5);
	}

	public int getSizePxIcon(Context context) {
		return (int) LibConfiguration.dip2pixel(32);
	}

	public int getSizePxIconLarge(Context context) {
		return (int) LibConfiguration.dip2pixel(48);
	}

	public View getIconForMediaPlay(Context context) { return icon(context, PLAY); }
	public View getIconForMediaPause(Context context) { return icon(context, PAUSE); }
	public View getIconForMediaStop(Context context) { return icon(context, STOP); }
	public View getIconForMediaFastForward(Context context) { return icon(context, FORWARD); }
	public View getIconForMediaFastBackward(Context context) { return icon(context, BACKWARD); }
	public View getIconForMediaRepeatOn(Context context) { return icon(context, REPEAT_ON); }
	public View getIconForMediaRepeatOff(Context context) { return icon(context, REPEAT_OFF); }
	public View getIconForMediaFullscreen(Context context) { return icon(context, FULLSCREEN); }
	public View getIconForToolLink(Context context) { return icon(context, LINK); }

	/**
	 * A round white thumb for seek bars.
	 */
	public BitmapDrawable createGetDrawableForForSeekBarThumb(Context context) {
		int size = (int) LibConfiguration.dip2pixel(20);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private View icon(Context context, int kind) {
		int size = getSizePxIcon(context);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		float s = size, m = s * 0.2f;
		Path path = new Path();
		switch (kind) {
		case PLAY:
			path.moveTo(m, m); path.lineTo(s - m, s / 2); path.lineTo(m, s - m); path.close();
			break;
		case PAUSE:
			c.drawRect(m, m, s * 0.42f, s - m, p); c.drawRect(s * 0.58f, m, s - m, s - m, p);
			break;
		case STOP:
			c.drawRect(m, m, s - m, s - m, p);
			break;
		case FORWARD:
			path.moveTo(m, m); path.lineTo(s / 2, s / 2); path.lineTo(m, s - m); path.close();
			path.moveTo(s / 2, m); path.lineTo(s - m, s / 2); path.lineTo(s / 2, s - m); path.close();
			break;
		case BACKWARD:
			path.moveTo(s - m, m); path.lineTo(s / 2, s / 2); path.lineTo(s - m, s - m); path.close();
			path.moveTo(s / 2, m); path.lineTo(m, s / 2); path.lineTo(s / 2, s - m); path.close();
			break;
		case REPEAT_ON:
		case REPEAT_OFF:
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(s * 0.08f);
			if (kind == REPEAT_OFF) p.setColor(Color.GRAY);
			c.drawCircle(s / 2, s / 2, s / 2 - m, p);
			break;
		case FULLSCREEN:
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(s * 0.08f);
			c.drawRect(m, m, s - m, s - m, p);
			break;
		default:
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(s * 0.08f);
			c.drawOval(m, s * 0.35f, s * 0.6f, s * 0.65f, p);
			c.drawOval(s * 0.4f, s * 0.35f, s - m, s * 0.65f, p);
			break;
		}
		c.drawPath(path, p);
		ImageView view = new ImageView(context);
		view.setImageBitmap(bitmap);
		return view;
	}
}
