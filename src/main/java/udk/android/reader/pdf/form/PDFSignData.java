package udk.android.reader.pdf.form;

/**
 * What the engine reports of a signed signature field: signer name, time, reason and location.
 */
public class PDFSignData {

	public String name;
	public String date;
	public String reason;
	public String location;
}
