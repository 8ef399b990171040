package udk.android.util;

import java.io.File;

/**
 * A File entry that FileSorter orders by the sort method set on it (see FileSorter.compareTo).
 */
public class ZipEntryFile extends File {

	private static final long serialVersionUID = 1L;

	private int sortMethod = FileSorter.FILESORT_METHOD_NAME_ASC;

	public ZipEntryFile(String path) {
		super(path);
	}

	public void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
	}

	@Override
	public int compareTo(File file) {
		return FileSorter.compareTo(sortMethod, this, file);
	}
}
