package udk.android.reader.pdf.form;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * A node of a document's form tree. Its title is the full dotted name ("a.b.c"); terminal
 * fields hold a value, the others hold children. The index is the field's position among the
 * document's terminal fields (-1 for fields that are not in the document).
 */
public class FormField {

	private PDF pdf;
	private String title;
	private int index = -1;
	private FormField parent;
	private List<FormField> children = new ArrayList<FormField>();
	private String value;
	private String legacyDefaultValue;
	private String exportValidationRegex;
	private boolean readOnly;
	private boolean required;

	public FormField(PDF pdf, String title) {
		this.pdf = pdf;
		this.title = title;
	}

	public PDF getPdf() {
		return pdf;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The last part of the dotted title, e.g. "c" for "a.b.c".
	 */
	public String getTitleExceptParents() {
		if (title == null) {
			return null;
		}
		int dot = title.lastIndexOf('.');
		return dot >= 0 ? title.substring(dot + 1) : title;
	}

	/**
	 * The type shown for the field, e.g. "TextField".
	 */
	public String getTypeName() {
		return getClass().getSimpleName();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public FormField getParent() {
		return parent;
	}

	public List<FormField> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void addChild(FormField child) {
		child.parent = this;
		children.add(child);
	}

	/**
	 * This field or the descendant with the given full title, or null.
	 */
	public FormField findByTitle(String title) {
		if (title == null) {
			return null;
		}
		if (title.equals(this.title)) {
			return this;
		}
		for (FormField c : children) {
			FormField f = c.findByTitle(title);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * All descendants in tree order; only the terminal ones (those without children) when
	 * terminalOnly.
	 */
	public List<FormField> getList(boolean terminalOnly) {
		List<FormField> list = new ArrayList<FormField>();
		collect(list, terminalOnly);
		return list;
	}

	private void collect(List<FormField> list, boolean terminalOnly) {
		for (FormField c : children) {
			if (!terminalOnly || !c.hasChildren()) {
				list.add(c);
			}
			c.collect(list, terminalOnly);
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The value, or "" when there is none.
	 */
	public String getNullSafeValue() {
		return value != null ? value : "";
	}

	public String getValueForXFDF() {
		return getNullSafeValue();
	}

	public String getValueForXML() {
		return getNullSafeValue();
	}

	public String getLegacyDefaultValue() {
		return legacyDefaultValue;
	}

	public void setLegacyDefaultValue(String legacyDefaultValue) {
		this.legacyDefaultValue = legacyDefaultValue;
	}

	/**
	 * A pattern the exported XML text must match, or null.
	 */
	public String getExportValidationRegex() {
		return exportValidationRegex;
	}

	public void setExportValidationRegex(String exportValidationRegex) {
		this.exportValidationRegex = exportValidationRegex;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
