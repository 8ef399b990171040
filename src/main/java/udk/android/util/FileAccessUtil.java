package udk.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Static helpers for byte-level search, replace, split and combine on files. The search helpers
 * put the file pointer back where they found it.
 */
public class FileAccessUtil {
	/**
	 * Check file end with specific bytes<br>
	 * 
	 * @param srcFile
	 *            target file
	 * @param endBytes
	 *            byte array to check
	 * @return if file ends with specific bytes, return true
	 */
	public static boolean fileEndsWith(File srcFile, byte[] endBytes) throws IOException {
		return fileEndsWith(srcFile, endBytes, false);
	}

	/**
	 * Check file end with specific bytes<br>
	 * 
	 * @param srcFile
	 *            target file
	 * @param endBytes
	 *            byte array to check
	 * @param isJumpSpaceBytes
	 *            if content ends with space character(bytes values small than
	 *            0x20), ignore them
	 * @return if file ends with specific bytes, return true
	 */
	public static boolean fileEndsWith(File srcFile, byte[] endBytes, boolean isJumpSpaceBytes) throws IOException {
		RandomAccessFile accessFile = new RandomAccessFile(srcFile, "r");
		try {
			long fileLength = accessFile.length();

			// Counts the trailing bytes that are skipped. Any byte whose value is 0x20 or less is
			// skipped, so a space itself is skipped too.
			int jump = 0;
			if (isJumpSpaceBytes) {
				while (true) {
					// Steps back one byte per pass from the last byte. For example, with length 10 and
					// jump 0 the first byte read is at offset 9.
					accessFile.seek(fileLength - jump - 1);
					if ((accessFile.readByte() & 0xFF) > 0x20) {
						break;
					}

					jump++;
				}
			}

			// Places the compared window so it ends just before the skipped tail. For example, length
			// 10, endBytes of 3 and jump 2 seek to 5, so bytes 5 to 7 are compared.
			long windowStart = accessFile.length() - endBytes.length - jump;
			if (windowStart < 0) {
				return false;
			}
			accessFile.seek(windowStart);

			// offsetStartWith restores the pointer, so it does not matter where it is left here.
			return offsetStartWith(accessFile, endBytes);
		} finally {
			accessFile.close();
		}
	}

	/**
	 * Check file start with specific bytes<br>
	 * 
	 * @param srcFile
	 *            target file
	 * @param startBytes
	 *            byte array to check
	 * @return if file start with specific bytes, return true
	 */
	public static boolean fileStartsWith(File srcFile, byte[] startBytes) throws IOException {
		return fileStartsWith(srcFile, startBytes, false);
	}

	/**
	 * Check file start with specific bytes<br>
	 * 
	 * @param srcFile
	 *            target file
	 * @param startBytes
	 *            byte array to check
	 * @param isJumpSpaceBytes
	 *            if content starts with space character(bytes values small than
	 *            0x20), ignore them
	 * @return if file start with specific bytes, return true
	 */
	public static boolean fileStartsWith(File srcFile, byte[] startBytes, boolean isJumpSpaceBytes) throws IOException {
		RandomAccessFile accessFile = new RandomAccessFile(srcFile, "r");
		try {
			if (isJumpSpaceBytes) {
				// Starts at -1 so that after each increment it equals the offset of the byte just
				// read. For example, leading bytes "  \n" end the loop with jumpBytes 3.
				int jumpBytes = -1;
				while (true) {
					jumpBytes++;
					if ((accessFile.readByte() & 0xFF) > 0x20) {
						break;
					}
				}

				// readByte has already moved past the first kept byte, so seek back onto it before
				// comparing.
				accessFile.seek(jumpBytes);
			}

			// When nothing is skipped, the comparison starts at offset 0 of the freshly opened file.
			return offsetStartWith(accessFile, startBytes);
		} finally {
			accessFile.close();
		}
	}

	/**
	 * Get specific bytes offset in RandomAccessFile<br>
	 * 
	 * @param randomAccessFile
	 *            target RandomAccessFile instance
	 * @param compareBytes
	 *            byte array to find
	 * @return bytes offset, -1 if can not find compareBytes
	 */
	public static long getOffset(RandomAccessFile randomAccessFile, byte[] compareBytes) throws IOException {
		return getOffset(randomAccessFile, compareBytes, 0);
	}

	/**
	 * Get specific bytes offset in RandomAccessFile<br>
	 * Search reversely
	 * 
	 * @param randomAccessFile
	 *            target RandomAccessFile instance
	 * @param compareBytes
	 *            byte array to find
	 * @return bytes offset, -1 if can not find compareBytes
	 */
	public static long getOffsetReverse(RandomAccessFile randomAccessFile, byte[] compareBytes) throws IOException {
		// Starts at the last byte. Positions closer to the end than compareBytes.length cannot
		// match and are rejected by offsetStartWith.
		return getOffsetReverse(randomAccessFile, compareBytes, randomAccessFile.length() - 1);
	}

	/**
	 * Read bytes from RandomAccessFile<br>
	 * 
	 * @param srcRandomFile
	 *            target RandomAccessFile instance
	 * @param startOffset
	 *            start offset of read
	 * @param byteCount
	 *            bytes count to read
	 * @return byte array
	 * @see #readAt
	 */
	public static byte[] readAt(RandomAccessFile srcRandomFile, long startOffset, int byteCount) throws IOException {
		byte[] buff = null;

		// Returns null rather than an empty array. Otherwise it returns exactly byteCount bytes,
		// or readFully throws EOFException, and the pointer is left just after the block.
		if (startOffset < 0 || byteCount <= 0) {
			return buff;
		}

		buff = new byte[byteCount];
		srcRandomFile.seek(startOffset);
		srcRandomFile.readFully(buff);

		return buff;
	}

	/**
	 * Replace the first matched bytes<br>
	 * 
	 * @param srcFile
	 *            source File object
	 * @param destFile
	 *            new File name after replace
	 * @param findBytes
	 *            byte array to find and replace
	 * @param replBytes
	 *            byte array to replace
	 */
	public static void replaceFirst(File srcFile, File destFile, byte[] findBytes, byte[] replBytes) throws IOException {
		RandomAccessFile accessFile = new RandomAccessFile(srcFile, "r");
		// Searches from offset 0. If findBytes is absent the offset is -1 and an IOException is
		// thrown before destFile is opened.
		long offset;
		try {
			offset = getOffset(accessFile, findBytes);
		} finally {
			accessFile.close();
		}
		if (offset < 0) {
			throw new IOException("find bytes not found");
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile, false);
			// Copies in chunks of 1 MiB (1,048,576 bytes).
			byte[] buff = new byte[1024 * 1024];
			long readBytes = 0;
			int length;
			// search the offset
			do {
				// Caps each read so copying stops exactly at the match. For example, with offset
				// 1,500,000 the first read takes 1,048,576 bytes and the second takes 451,424.
				// With offset 0 the loop reads nothing.
				length = readBytes + buff.length > offset ? (int) (offset - readBytes) : buff.length;
				length = in.read(buff, 0, length);

				readBytes += length;
				out.write(buff, 0, length);
				out.flush();
			} while (readBytes < offset);

			// replace bytes
			out.write(replBytes);

			// skip replace bytes
			long endOffset = offset + findBytes.length;
			// Reads and discards findBytes.length bytes so the matched bytes never reach the
			// output. For example, offset 10 and a 2-byte match give endOffset 12. replBytes may
			// differ in length, so the output grows or shrinks by the difference.
			do {
				length = readBytes + buff.length > endOffset ? (int) (endOffset - readBytes) : buff.length;
				length = in.read(buff, 0, length);

				readBytes += length;
			} while (readBytes < endOffset);

			// copy remain bytes
			while ((length = in.read(buff)) >= 0) {
				out.write(buff, 0, length);
				out.flush();
			}
		} finally {
			CloseUtil.close(in, out);
		}
	}

	/**
	 * Replace the first matched bytes, can ONLY replace the command length
	 * string(different length replace UNFINISHED!)<br>
	 * 
	 * @param randomFile
	 *            source RandomAccessFile
	 * @param findBytes
	 *            byte array to find and replace
	 * @param replBytes
	 *            byte array to replace
	 */
	public static void replaceFirst(RandomAccessFile randomFile, byte[] findBytes, byte[] replBytes) throws IOException {
		// Writing in place cannot shift the bytes that follow, so only equal lengths keep the rest
		// of the file intact.
		if (findBytes.length != replBytes.length) {
			throw new IOException("find and replace bytes length is not equal");
		}

		// find the specific bytes offset
		randomFile.seek(getOffset(randomFile, findBytes));

		// replace bytes
		randomFile.write(replBytes);
	}

	/**
	 * Replace the last matched bytes, can ONLY replace the command length
	 * string(different length replace is UNFINISHED!)<br>
	 * 
	 * @param randomFile
	 *            source RandomAccessFile
	 * @param findBytes
	 *            byte array to find and replace
	 * @param replBytes
	 *            byte array to replace
	 */
	public static void replaceLast(RandomAccessFile randomFile, byte[] findBytes, byte[] replBytes) throws IOException {
		if (findBytes.length != replBytes.length) {
			throw new IOException("find and replace bytes length is not equal");
		}

		// find the specific bytes offset, started from file end
		randomFile.seek(getOffsetReverse(randomFile, findBytes));

		// replace bytes
		randomFile.write(replBytes);
	}

	/**
	 * Replace the first matched bytes, can ONLY replace the command length
	 * string(different length replace is UNFINISHED!)<br>
	 * 
	 * @param androidFile
	 *            source filename
	 * @param findBytes
	 *            byte array to find and replace
	 * @param replBytes
	 *            byte array to replace
	 */
	public static void replaceFirst(String androidFile, byte[] findBytes, byte[] replBytes) throws IOException {
		// Opened in "rw" mode, so the path must be writable and is created if missing.
		RandomAccessFile randomFile = new RandomAccessFile(androidFile, "rw");
		try {
			replaceFirst(randomFile, findBytes, replBytes);
		} finally {
			randomFile.close();
		}
	}

	/**
	 * Replace the last matched bytes, can ONLY replace the command length
	 * string(different length replace UNFINISHED!)<br>
	 * 
	 * @param androidFile
	 *            source filename
	 * @param findBytes
	 *            byte array to find and replace
	 * @param replBytes
	 *            byte array to replace
	 */
	public static void replaceLast(String androidFile, byte[] findBytes, byte[] replBytes) throws IOException {
		RandomAccessFile randomFile = new RandomAccessFile(androidFile, "rw");
		try {
			replaceLast(randomFile, findBytes, replBytes);
		} finally {
			randomFile.close();
		}
	}

	/**
	 * split single file into multiple parts<br>
	 * 
	 * @param srcPath
	 *            original file name
	 * @param splitedDirPath
	 *            splited part dir
	 * @param splitedPostfix
	 *            new file name postfix
	 * @param splitedByteCount
	 *            max byte count for splited part
	 */
	public static void split(String srcPath, String splitedDirPath, String splitedPostfix, int splitedByteCount) throws IOException {
		RandomAccessFile srcRandomFile = new RandomAccessFile(srcPath, "r");
		try {
			split(srcRandomFile, splitedDirPath, splitedPostfix, splitedByteCount);
		} finally {
			srcRandomFile.close();
		}
	}

	/**
	 * split single file into multiple parts<br>
	 * 
	 * @param srcRandomFile
	 *            original RandomAccessFile object
	 * @param splitedDirPath
	 *            splited part dir
	 * @param splitedPostfix
	 *            new file name postfix
	 * @param splitedByteCount
	 *            max byte count for splited part
	 */
	public static void split(RandomAccessFile srcRandomFile, String splitedDirPath, String splitedPostfix, int splitedByteCount) throws IOException {
		// Creates the part directory, including any missing parents.
		File dir = new File(splitedDirPath);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}

		long fileLen = srcRandomFile.length();
		long readBytes = 0;
		int count = 0;
		// A zero-length source writes no parts.
		while (readBytes < fileLen) {
			long remainLen = fileLen - readBytes;
			// Every part is splitedByteCount bytes except the last, which holds the remainder. For
			// example, 2,500 bytes at 1,000 per part give parts 0, 1 and 2 of 1,000, 1,000 and 500
			// bytes.
			int partLen = splitedByteCount > remainLen ? (int) remainLen : splitedByteCount;
			byte[] buff = readAt(srcRandomFile, readBytes, partLen);

			// The part name is splitedPostfix followed by the counter, matching the names
			// combineSplited reads back.
			IOUtil.writeBytesToFile(dir.getAbsolutePath() + File.separator + splitedPostfix + count, buff);

			readBytes += partLen;
			count++;
		}
	}

	/**
	 * Read bytes from RandomAccessFile<br>
	 * 
	 * @param srcRandomFile
	 *            target RandomAccessFile instance
	 * @param startOffset
	 *            start offset of read
	 * @param endBytes
	 *            byte array to find
	 * @return byte array
	 * @see #readAt
	 */
	public static byte[] readAt(RandomAccessFile srcRandomFile, long startOffset, byte[] endBytes) throws IOException {
		// Returns the bytes from startOffset up to but not including the first endBytes match. For
		// example, startOffset 4 and a match at 10 read bytes 4 to 9. A match at startOffset
		// itself gives a count of 0 and null.
		long offset = getOffset(srcRandomFile, endBytes, startOffset);

		if (startOffset < 0 || offset < 0) {
			return null;
		}

		return readAt(srcRandomFile, startOffset, (int) (offset - startOffset));
	}

	/**
	 * Read bytes from RandomAccessFile<br>
	 * 
	 * @param srcRandomFile
	 *            target RandomAccessFile instance
	 * @param startOffset
	 *            offset to begin searching from
	 * @param startOffsetBytes
	 *            start flag
	 * @param endOffsetBytes
	 *            byte array to find
	 * @return byte array
	 * @see #readAt
	 */
	public static byte[] readAt(RandomAccessFile srcRandomFile, long startOffset, byte[] startOffsetBytes, byte[] endOffsetBytes) throws IOException {
		// Both markers are searched independently from startOffset, so endIndex is the first end
		// marker, even if it comes before the start marker.
		long startIndex = getOffset(srcRandomFile, startOffsetBytes, startOffset);
		long endIndex = getOffset(srcRandomFile, endOffsetBytes, startOffset);

		if (startIndex < 0 || endIndex < 0 || endIndex < startIndex) {
			return null;
		}

		// Skips the start marker so neither marker is in the result. For example, "<a>" at 5 and
		// an end marker at 20 read 12 bytes from 8. An end marker that overlaps the start marker
		// gives a count of 0 or less, which makes readAt return null.
		startIndex += startOffsetBytes.length;
		return readAt(srcRandomFile, startIndex, (int) (endIndex - startIndex));
	}

	/**
	 * Read bytes from RandomAccessFile<br>
	 * 
	 * @param srcRandomFile
	 *            target RandomAccessFile instance
	 * @param startOffsetBytes
	 *            start flag
	 * @param endOffsetBytes
	 *            byte array to find
	 * @return byte array
	 * @see #readAt
	 */
	public static byte[] readAt(RandomAccessFile srcRandomFile, byte[] startOffsetBytes, byte[] endOffsetBytes) throws IOException {
		return readAt(srcRandomFile, 0, startOffsetBytes, endOffsetBytes);
	}

	/**
	 * Read bytes from RandomAccessFile<br>
	 * Search reversely
	 * 
	 * @param srcRandomFile
	 *            target RandomAccessFile instance
	 * @param startOffsetBytes
	 *            start flag
	 * @param endOffsetBytes
	 *            byte array to find
	 * @return byte array
	 * @see #readAt
	 */
	public static byte[] readAtReverse(RandomAccessFile srcRandomFile, byte[] startOffsetBytes, byte[] endOffsetBytes) throws IOException {
		// Takes the last occurrence of each marker. There is no order check, so an end marker
		// before the start marker gives a negative count, and readAt returns null.
		long startIndex = getOffsetReverse(srcRandomFile, startOffsetBytes);
		long endIndex = getOffsetReverse(srcRandomFile, endOffsetBytes);

		if (startIndex < 0 || endIndex < 0) {
			return null;
		}

		startIndex += startOffsetBytes.length;
		return readAt(srcRandomFile, startIndex, (int) (endIndex - startIndex));
	}

	/**
	 * combine splited files
	 * 
	 * @param splitedDirPath
	 *            splited part dir
	 * @param splitedPostfix
	 *            new file name postfix
	 * @param srcPath
	 *            original file name
	 * @param splitedByteCount
	 *            max byte count for splited part
	 */
	public static void combineSplited(String splitedDirPath, String splitedPostfix, String srcPath, int splitedByteCount) throws IOException {
		OutputStream out = null;
		InputStream in = null;
		try {
			// Creates or truncates srcPath before any part is read.
			out = new FileOutputStream(srcPath);

			File dir = new File(splitedDirPath);
			// Only the chunk size for copying, so it need not match the size used when splitting.
			byte[] buff = new byte[splitedByteCount];
			// Starts at -1 so the first part opened is splitedPostfix + 0, as split names it.
			int count = -1;
			while (true) {
				count++;
				// Stops at the first missing index. Parts after a gap in numbering are not
				// combined.
				try {
					in = new FileInputStream(dir.getAbsolutePath() + File.separator + (splitedPostfix + count));
				} catch (FileNotFoundException e) {
					out.flush();
					break;
				}

				int readedBytes;
				while ((readedBytes = in.read(buff)) >= 0) {
					out.write(buff, 0, readedBytes);
					out.flush();
				}

				// Closes each part before the next is opened. The finally block closes only the
				// last one opened.
				in.close();
			}
		} finally {
			CloseUtil.close(in, out);
		}

	}

	public static void main(String[] args) throws IOException {
		replaceFirst(new File("d:/abc.txt"), new File("d:/abc.out.txt"), "45".getBytes(), "xz".getBytes());
	}

	/**
	 * Get specific bytes offset in RandomAccessFile<br>
	 * Search reversely
	 * 
	 * @param randomAccessFile
	 *            target RandomAccessFile instance
	 * @param compareBytes
	 *            byte array to find
	 * @param startIndex
	 *            start offset of begin to find
	 * @return bytes offset, -1 if can not find compareBytes
	 */
	public static long getOffsetReverse(RandomAccessFile randomAccessFile, byte[] compareBytes, long startIndex) throws IOException {
		// Saved and restored so the search does not move the caller's position.
		long sourceOffset = randomAccessFile.getFilePointer();

		long offset = -1;
		boolean found = false;
		while (!found && startIndex > -1) {
			randomAccessFile.seek(startIndex);
			found = offsetStartWith(randomAccessFile, compareBytes);
			if (found) {
				// offsetStartWith has restored the pointer, so this equals startIndex.
				offset = randomAccessFile.getFilePointer();
				break;
			}

			startIndex--;
		}

		randomAccessFile.seek(sourceOffset);
		return offset;
	}

	/**
	 * Get specific bytes offset in RandomAccessFile<br>
	 * 
	 * @param randomAccessFile
	 *            target RandomAccessFile instance
	 * @param compareBytes
	 *            byte array to find
	 * @param startIndex
	 *            start offset of begin to find
	 * @return bytes offset, -1 if can not find compareBytes
	 */
	public static long getOffset(RandomAccessFile randomAccessFile, byte[] compareBytes, long startIndex) throws IOException {
		long fileLength = randomAccessFile.length();
		long sourceOffset = randomAccessFile.getFilePointer();
		long offset = -1;

		boolean found = false;
		// Linear scan that re-reads up to compareBytes.length bytes at every offset.
		while (!found && startIndex < fileLength) {
			randomAccessFile.seek(startIndex);
			found = offsetStartWith(randomAccessFile, compareBytes);
			if (found) {
				offset = randomAccessFile.getFilePointer();
				break;
			}

			startIndex++;
		}

		randomAccessFile.seek(sourceOffset);
		return offset;
	}

	/**
	 * Check whether RandomAccessFile's current offset begin with specific
	 * bytes<br>
	 * 
	 * @param randomAccessFile
	 *            target RandomAccessFile instance
	 * @param bytes
	 *            byte array to check
	 * @return if current offset begin with the bytes, return true
	 */
	public static boolean offsetStartWith(RandomAccessFile randomAccessFile, byte[] bytes) throws IOException {
		long offset = randomAccessFile.getFilePointer();
		boolean found = false;

		// A null or empty pattern never matches.
		if (bytes == null || bytes.length <= 0) {
			found = false;
		} else {
			// Reads one byte first to reject most positions cheaply. At end of file readByte
			// throws EOFException.
			if (randomAccessFile.readByte() == bytes[0]) {
				randomAccessFile.seek(offset);

				byte[] buff = new byte[bytes.length];
				// Fewer than bytes.length bytes left means no match.
				if (randomAccessFile.read(buff) == bytes.length) {
					int index = 0;
					while (index < bytes.length && bytes[index] == buff[index]) {
						// found becomes true only once the last index has also matched.
						if (index == bytes.length - 1) {
							found = true;
						}
						index++;
					}
				}
			}
		}

		// Always restores the pointer on return, whether or not a match was found.
		randomAccessFile.seek(offset);
		return found;
	}
}
