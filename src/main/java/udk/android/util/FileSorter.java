/*
 * Sorts File arrays by lowercased absolute path, last-modified time or length, ascending or
 * descending, chosen by one of six int codes. compareTo applies the ordering as a static function.
 * sort instead wraps each plain file in an anonymous File subclass whose compareTo holds the same
 * rule, so a TreeSet with natural ordering puts them in order. ZipEntryFile elements are told the
 * sort code and added as they are. None of the comparisons written here returns 0, so files that
 * tie are all kept instead of being merged by the set.
 */
package udk.android.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.TreeSet;

public class FileSorter {
	// file sort method, begin
	public static final int FILESORT_METHOD_NAME_ASC = 0x01;
	public static final int FILESORT_METHOD_NAME_DESC = 0x02;
	public static final int FILESORT_METHOD_DATE_ASC = 0x03;
	public static final int FILESORT_METHOD_DATE_DESC = 0x04;
	public static final int FILESORT_METHOD_SIZE_ASC = 0x05;
	public static final int FILESORT_METHOD_SIZE_DESC = 0x06;

	// file sort method, end

	/**
	 * compare two File objects according to the sort method
	 * 
	 * @param sortMethod
	 *            sort method
	 * @param file1
	 *            first File object to compare
	 * @param file2
	 *            second File object to compare
	 * @return 1 if file1 sorts after file2, otherwise -1 (never 0)
	 */
	public static int compareTo(int sortMethod, File file1, File file2) {
		// Name order compares the two lowercased absolute paths one char at a time; n1 and n2
		// always advance together, so they act as one index.
		if (sortMethod == FILESORT_METHOD_NAME_ASC) {
			String filePath1 = file1.getAbsolutePath().toLowerCase();
			String filePath2 = file2.getAbsolutePath().toLowerCase();

			int n1 = 0;
			int n2 = 0;
			int min = Math.min(filePath1.length(), filePath2.length());
			while (n1 < min && n2 < min) {
				if (filePath1.charAt(n1) < filePath2.charAt(n2)) {
					return -1;
				} else if (filePath1.charAt(n1) > filePath2.charAt(n2)) {
					return 1;
				} else {
					n1++;
					n2++;
				}
			}

			// When one path is a prefix of the other, the longer one sorts later: "/a/b" against
			// "/a/bc" returns -1. Identical paths also return -1, never 0.
			if (filePath1.length() > filePath2.length()) {
				return 1;
			} else {
				return -1;
			}
		} else if (sortMethod == FILESORT_METHOD_NAME_DESC) {
			String filePath1 = file1.getAbsolutePath().toLowerCase();
			String filePath2 = file2.getAbsolutePath().toLowerCase();

			int n1 = 0;
			int n2 = 0;
			int min = Math.min(filePath1.length(), filePath2.length());
			while (n1 < min && n2 < min) {
				if (filePath1.charAt(n1) < filePath2.charAt(n2)) {
					return 1;
				} else if (filePath1.charAt(n1) > filePath2.charAt(n2)) {
					return -1;
				} else {
					n1++;
					n2++;
				}
			}

			if (filePath1.length() > filePath2.length()) {
				return -1;
			} else {
				return 1;
			}
		} else if (sortMethod == FILESORT_METHOD_DATE_ASC) {
			// Equal times or lengths fall to -1 in the ascending modes and to 1 in the descending
			// modes, so the first argument goes first when ascending.
			return (file1.lastModified() > file2.lastModified() ? 1 : -1);
		} else if (sortMethod == FILESORT_METHOD_DATE_DESC) {
			return (file1.lastModified() > file2.lastModified() ? -1 : 1);
		} else if (sortMethod == FILESORT_METHOD_SIZE_ASC) {
			return (file1.length() > file2.length() ? 1 : -1);
		} else if (sortMethod == FILESORT_METHOD_SIZE_DESC) {
			return (file1.length() > file2.length() ? -1 : 1);
		} else {
			// Any code outside the six returns 1 for every pair.
			return 1;
		}
	}

	/**
	 * Returns a new array in TreeSet order. Entries that are not ZipEntryFile are rebuilt from
	 * their absolute path, so the array holds new File objects, not the caller's.
	 */
	public static File[] sort(int sortMethod, File[] files) throws IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		File f = null;
		Class<?> nameAscClass = null;
		switch (sortMethod) {
		case FILESORT_METHOD_NAME_ASC:
			// This File("") instance is needed only for getClass(); its compareTo is the rule the
			// TreeSet applies to every rebuilt file.
			f = new File("") {
				private static final long serialVersionUID = -4838685290778453582L;

				@Override
				public int compareTo(File file2) {
					String filePath1 = this.getAbsolutePath().toLowerCase();
					String filePath2 = file2.getAbsolutePath().toLowerCase();

					int n1 = 0;
					int n2 = 0;
					int min = Math.min(filePath1.length(), filePath2.length());
					while (n1 < min && n2 < min) {
						if (filePath1.charAt(n1) < filePath2.charAt(n2)) {
							return -1;
						} else if (filePath1.charAt(n1) > filePath2.charAt(n2)) {
							return 1;
						} else {
							n1++;
							n2++;
						}
					}

					if (filePath1.length() > filePath2.length()) {
						return 1;
					} else {
						return -1;
					}
				}
			};

			nameAscClass = f.getClass();
			break;
		case FILESORT_METHOD_NAME_DESC:
			f = new File("") {
				private static final long serialVersionUID = -5170094974895096657L;

				@Override
				public int compareTo(File file2) {
					String filePath1 = this.getAbsolutePath().toLowerCase();
					String filePath2 = file2.getAbsolutePath().toLowerCase();

					int n1 = 0;
					int n2 = 0;
					int min = Math.min(filePath1.length(), filePath2.length());
					while (n1 < min && n2 < min) {
						if (filePath1.charAt(n1) < filePath2.charAt(n2)) {
							return 1;
						} else if (filePath1.charAt(n1) > filePath2.charAt(n2)) {
							return -1;
						} else {
							n1++;
							n2++;
						}
					}

					if (filePath1.length() > filePath2.length()) {
						return -1;
					} else {
						return 1;
					}
				}

			};

			nameAscClass = f.getClass();
			break;
		case FILESORT_METHOD_DATE_ASC:
			f = new File("") {
				private static final long serialVersionUID = -6543950233203340595L;

				@Override
				public int compareTo(File file2) {
					return (this.lastModified() > file2.lastModified() ? 1 : -1);
				}

			};

			nameAscClass = f.getClass();
			break;
		case FILESORT_METHOD_DATE_DESC:
			f = new File("") {
				private static final long serialVersionUID = -1670532984100445951L;

				@Override
				public int compareTo(File file2) {
					return (this.lastModified() > file2.lastModified() ? -1 : 1);
				}

			};

			nameAscClass = f.getClass();
			break;
		case FILESORT_METHOD_SIZE_ASC:
			f = new File("") {
				private static final long serialVersionUID = -3747187948721544803L;

				@Override
				public int compareTo(File file2) {
					return (this.length() > file2.length() ? 1 : -1);
				}

			};

			nameAscClass = f.getClass();
			break;
		case FILESORT_METHOD_SIZE_DESC:
			f = new File("") {
				private static final long serialVersionUID = -5889627805990582608L;

				@Override
				public int compareTo(File file2) {
					return (this.length() > file2.length() ? -1 : 1);
				}

			};

			nameAscClass = f.getClass();
			break;
		}

		// No comparator is given, so the set orders elements by their own compareTo, which is the
		// override chosen above.
		TreeSet<File> sortedFiles = new TreeSet<File>();
		for (int n = 0; n < files.length; n++) {
			if (files[n] instanceof ZipEntryFile) {
				((ZipEntryFile) files[n]).setSortMethod(sortMethod);
				f = files[n];
			} else {
				// The anonymous class is declared in a static method, so its constructor takes
				// only the String passed to File(String), and getDeclaredConstructor(String.class)
				// finds it.
				f = (File) nameAscClass.getDeclaredConstructor(String.class).newInstance(files[n].getAbsolutePath());
			}

			sortedFiles.add(f);
		}

		return (File[]) sortedFiles.toArray(new File[0]);
	}
}
