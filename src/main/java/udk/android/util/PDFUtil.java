/*
 * Builds a complete one-page PDF as text and converts between Java dates and PDF date strings of
 * the form D:yyyyMMddHHmmss, with an optional zone. getEmptyPDFData fills a fixed object template
 * first. It then swaps the xref placeholders for byte offsets measured by formatByteOffset, so the
 * text must be final before any offset is measured. toDate, toString and toStringWithTimezone
 * share the two static formats.
 */
package udk.android.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PDFUtil {



	//	------------
	//	Static Field
	//	------------

	private static final SimpleDateFormat zonedDateFormat = new SimpleDateFormat("'D:'yyyyMMddHHmmssZ");
	/**
	 * Both formats write the literal D: prefix. The zoned one adds the zone as +HHmm, which
	 * toStringWithTimezone rewrites into the quoted PDF form.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("'D:'yyyyMMddHHmmss");

	//	-------------
	//	Static Method
	//	-------------



	private static String formatByteOffset(String content, String offsetTarget, boolean pad) {

		// Counts bytes in the default charset, not chars, because xref entries address bytes. For
		// example, if 300 bytes come before "1 0 obj", the padded result is 0000000300.
		final int offset = content.substring(0, content.indexOf(offsetTarget)).getBytes().length;

		final String format;
		// Xref entries need exactly ten digits, while startxref takes a plain number.
		if (pad)
			format = "%010d";
		else
			format = "%d";

		return String.format(format, offset);
	}

	public static String getEmptyPDFData(int width, int height, int fillColor) {

		final String creationDate;
		{
			final Date now = new Date();
			now.setTime(System.currentTimeMillis());

			final SimpleDateFormat headerFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
			creationDate = headerFormat.format(now);
		}

		final String zonedCreationDate;
		// Quotes the last two zone digits, so a date ending in +0530 becomes +05'30'.
		if (AssignChecker.isEmpty(creationDate))
			zonedCreationDate = creationDate;
		else
			zonedCreationDate = String.format("%s'%s'", creationDate.substring(0, creationDate.length() - 2), creationDate.substring(creationDate.length() - 2));

		// The same 32-hex-digit random value fills both halves of the trailer ID array.
		final String duplicateKey = UUID.randomUUID().toString().replace("-", "");

		// Scales each 0-255 channel to the 0-1 range the rg operator expects. For example, 255
		// becomes 1.000 and 128 becomes about 0.502.
		final float red = DrawUtil.getRed(fillColor) / 255f;
		final float green = DrawUtil.getGreen(fillColor) / 255f;
		final float blue = DrawUtil.getBlue(fillColor) / 255f;

		// Locale.US keeps a decimal point in the color operands. Six-digit padding keeps the
		// content stream the same length for any width or height up to 999999.
		String content = String.format(Locale.US, "" +
						"%%PDF-1.4\r\n" +
						"%%‚„œ”\r\n" +
						"3 0 obj\r\n" +
						"<</Type/Page /Parent 2 0 R /MediaBox[0 0 %06d %06d]/Contents 4 0 R /Resources 5 0 R >>\r\n" +
						"endobj\r\n" +
						"4 0 obj\r\n" +
						"<</Length 47 >>\r\n" +
						"stream\r\n" +
						"%.3f %.3f %.3f rg\r\n" +
						"0 0 %06d %06d re\r\n" +
						"f\r\n" +
						"endstream\r\n" +
						"endobj\r\n" +
						"5 0 obj\r\n" +
						"<</ProcSet[/PDF ]>>\r\n" +
						"endobj\r\n" +
						"2 0 obj\r\n" +
						"<</Type/Pages /Count 1 /Kids[3 0 R ]>>\r\n" +
						"endobj\r\n" +
						"1 0 obj\r\n" +
						"<</Type/Catalog /Pages 2 0 R >>\r\n" +
						"endobj\r\n" +
						"6 0 obj\r\n" +
						"<</Creator(ME)/ModDate(D:%s)/Producer(ME)/CreationDate(D:%s)>>\r\n" +
						"endobj\r\n" +
						"xref\r\n"
						+ "0 7\r\n" +
						"0000000000 65535 f\r\n" +
						"_1obj_ 00000 n\r\n" +
						"_2obj_ 00000 n\r\n" +
						"_3obj_ 00000 n\r\n" +
						"_4obj_ 00000 n\r\n" +
						"_5obj_ 00000 n\r\n" +
						"_6obj_ 00000 n\r\n" +
						"trailer\r\n" +
						"<</Size 7 /Info 6 0 R /Root 1 0 R /ID[<%s><%s>]>>\r\n" +
						"startxref\r\n" +
						"_start_\r\n" +
						"%%EOF\r\n" +
						"\r\n",

				width, height,
				red, green, blue,
				width, height,
				zonedCreationDate, zonedCreationDate,
				duplicateKey, duplicateKey);

		//	-------------------------------
		//	Adjust byte offset(position) of element in PDF.
		//	-------------------------------
		content = content.replace("_1obj_", formatByteOffset(content, "1 0 obj", true));
		// Every placeholder sits after the xref keyword and after each object header, so widening
		// six-character placeholders to ten digits shifts no offset that is measured.
		content = content.replace("_2obj_", formatByteOffset(content, "2 0 obj", true));
		content = content.replace("_3obj_", formatByteOffset(content, "3 0 obj", true));
		content = content.replace("_4obj_", formatByteOffset(content, "4 0 obj", true));
		content = content.replace("_5obj_", formatByteOffset(content, "5 0 obj", true));
		content = content.replace("_6obj_", formatByteOffset(content, "6 0 obj", true));
		// The startxref value is the unpadded byte position of the xref keyword itself.
		content = content.replace("_start_", formatByteOffset(content, "xref", false));

		return content;
	}



	/**
	 * A sign in the string selects the zoned format, and the quotes are stripped so that +05'30'
	 * parses as +0530. Strings with no sign use the plain format, which reads the leading digits
	 * and ignores any trailing text. A missing D: prefix throws ParseException.
	 */
	public static Date toDate(String pdfDateString) throws ParseException {

		DateFormat f;

		if (pdfDateString.indexOf('+') >= 0 || pdfDateString.indexOf('-') >= 0) {

			f = zonedDateFormat;
			pdfDateString = pdfDateString.replace("'", "");

		}
		else {
			f = dateFormat;
		}

		return f.parse(pdfDateString);
	}

	public static String toString(Date date) {

		return dateFormat.format(date);
	}

	public static String toStringWithTimezone(Date date) {

		// Quotes the final two zone digits, so +0530 becomes +05'30', matching what
		// getEmptyPDFData writes.
		return zonedDateFormat.format(date).replaceAll("(\\d\\d)$", "'$1'");
	}



}
