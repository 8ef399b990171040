/*
 * Byte source with open and close, reads of a given length at an offset into a buffer, a size
 * query and saving to a path.
 */
package udk.android.reader.pdf;

import java.nio.ByteBuffer;

public interface EDDataProvider {

	public void close();

	public int getBytes(ByteBuffer buf, int offset, int len);

	public void open();

	public boolean saveAs(String savePath);

	public int size();
}
