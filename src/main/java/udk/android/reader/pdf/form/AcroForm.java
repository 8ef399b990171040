package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;
import udk.android.util.AssignChecker;

/**
 * The root of a document's form tree (it has no title of its own).
 */
public class AcroForm extends FormField {

	public AcroForm(PDF pdf) {
		super(pdf, null);
	}

	/**
	 * The terminal field at the given document index, or null.
	 */
	public FormField findByFieldIndex(int fieldIndex) {
		for (FormField f : getList(true)) {
			if (f.getIndex() == fieldIndex) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Describes the form for validation: one field element per terminal field with its name,
	 * type and the required and read-only flags.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><fields>");
		for (FormField f : getList(true)) {
			sb.append("<field name=\"").append(escape(f.getTitle())).append("\" type=\"").append(f.getTypeName())
					.append("\" required=\"").append(f.isRequired()).append("\" readonly=\"").append(f.isReadOnly()).append("\"");
			if (AssignChecker.isAssigned(f.getExportValidationRegex())) {
				sb.append(" regex=\"").append(escape(f.getExportValidationRegex())).append("\"");
			}
			sb.append("/>");
		}
		return sb.append("</fields>").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
