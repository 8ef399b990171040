package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Map;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.res.Message;

/**
 * 메모 (sticky note): an icon (name) on the page holding contents, plus user data written to
 * XFDF as user-properties.
 */
public class TextAnnotation extends MarkupAnnotation {

	public static final String TYPE = "Text";

	/**
	 * Icon names a note may have; the first is the default.
	 */
	public static final String[] NAMES = new String[] { "Note", "Comment", "Key", "Help", "NewParagraph", "Paragraph",
			"Insert" };

	private String name;

	public TextAnnotation(PDF pdf, int page, double[] pgPts, String name) {
		super(pdf, page, pgPts);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isDelegatedDraw() {
		return false;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		RectF area = area(scale);
		if (area == null) {
			return;
		}
		canvas.drawRect(area, getStrokePaint());
		getFillPaint().setColor(getArgb());
		canvas.drawRect(area.left, area.top, area.right, area.top + area.height() / 4f, getFillPaint());
	}

	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		if (name != null) {
			element.setAttribute("icon", name);
		}
		Map<String, Object> data = getUserDataList();
		if (!data.isEmpty()) {
			Element props = element.getOwnerDocument().createElement(TextAnnotationUserData.KEY_ELEMENT_USER_PROPERTIES);
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				String value = TextAnnotationUserData.convertToStringWithType(entry.getValue());
				if (value == null) {
					continue;
				}
				Element p = element.getOwnerDocument().createElement(entry.getKey());
				String type = entry.getValue() instanceof Integer ? TextAnnotationUserData.KEY_DATA_TYPE_INTEGER
						: TextAnnotationUserData.KEY_USER_DATA_IMAGE.equals(entry.getKey()) ? TextAnnotationUserData.KEY_DATA_TYPE_IMAGE
						: TextAnnotationUserData.KEY_DATA_TYPE_STRING;
				p.setAttribute(TextAnnotationUserData.KEY_ELEMENT_DATA_TYPE, type);
				p.setTextContent(value);
				props.appendChild(p);
			}
			element.appendChild(props);
		}
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.NOTE;
	}
}
