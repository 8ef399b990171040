/*
 * Rich-media annotation that keeps MediaAnnotation's behaviour and reports "RichMedia" as both its
 * type name and its displayed name.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

public class RichMediaAnnotation extends MediaAnnotation{

    public static final String TYPE = "RichMedia";

    public RichMediaAnnotation(PDF pdf,
                               int pgno,
                               double[] pgPts) {
        super(pdf, pgno, pgPts);
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }

    @Override
    public String getDisplayedTypeName() {
        return getTypeName();
    }

}
