package app.encoding;

import java.io.IOException;
import java.io.Writer;

/**
 * Formats an object into a text representation, either as a string or by
 * writing it to a writer.
 *
 * 객체를 문자열로 만들거나 writer에 텍스트로 써 넣는다.
 */
public interface ValueFormatter {
    /**
     * Writes the text form of the object to the writer.
     *
     * @param object
     *            The object to format.
     * @param writer
     *            The writer to which the formatted object should be appended.
     * @throws IOException
     *             if writing fails.
     */
    void writeTo(Object object, Writer writer) throws IOException;

    /**
     * Converts an object to its text form as a string.
     *
     * @param object
     *            The object to format.
     * @return The formatted object.
     */
    String format(Object object); //오브젝트를 문자열로 변환한다.
}
