package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * A file attached to the page, shown as an icon (name).
 */
public class FileAttachmentAnnotation extends MarkupAnnotation {

	public static final String TYPE = "FileAttachment";

	private String name;
	private String srcPath;

	public FileAttachmentAnnotation(PDF pdf, int page, double[] pgPts, String name) {
		super(pdf, page, pgPts);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The path of the attached file.
	 */
	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}
}
