package udk.android.reader.pdf.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.AssignChecker;

/**
 * A stamp showing an image, from a bitmap or an image file, stretched over its rect. XFDF holds
 * the image as base64 in an appearance element.
 */
public class ImageAnnotation extends ClosedFigureAnnotation {

	public static final String TYPE = "Stamp";

	private Bitmap src;
	private String srcPath;

	public ImageAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	/**
	 * The image, decoded from the source path on first use when only a path was given.
	 */
	public Bitmap getSrc() {
		if (src == null && srcPath != null) {
			src = BitmapFactory.decodeFile(srcPath);
		}
		return src;
	}

	public void setSrc(Bitmap src) {
		this.src = src;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		if (srcPath == null ? this.srcPath != null : !srcPath.equals(this.srcPath)) {
			this.src = null;
		}
		this.srcPath = srcPath;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		RectF area = area(scale);
		Bitmap bitmap = getSrc();
		if (area != null && bitmap != null) {
			canvas.drawBitmap(bitmap, null, area, null);
		}
	}

	@Override
	public boolean isInnerColorUsable() {
		return false;
	}

	@Override
	public boolean isBorderWidthUsable() {
		return false;
	}

	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		String data = annotationService.getImageAnnotationToXFDF(this);
		if (AssignChecker.isAssigned(data)) {
			Element appearance = element.getOwnerDocument().createElement("appearance");
			appearance.setTextContent(data);
			element.appendChild(appearance);
		}
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.STAMP;
	}
}
