package udk.android.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	/**
	 * Returns false and prints the message on any exception, otherwise true.
	 */
	public static boolean copyFileSimply(File srcFile, File destFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// first make sure target dir exists
			File destDir = destFile.getParentFile();
			if (destDir != null && !destDir.exists()) {
				destDir.mkdirs();
			}

			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			IOUtil.streamBytes(in, out);

			return true;
		} catch (Exception ex) {
			System.out.println("FILE COPY FAILURE : " + ex.getMessage());
			return false;
		} finally {
			// Close failures are only printed and do not change the result.
			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	public static boolean copyFileSimply(String srcFileName, String destFileName) {
		return copyFileSimply(new File(srcFileName), new File(destFileName));
	}

	/**
	 * delete a file or dir without the NOT EMPTY dir limit<br>
	 * 
	 * @param fileOrFolder
	 *            file or dir
	 * @return always true
	 */
	public static boolean deleteFileWithSub(File fileOrFolder) {
		if (fileOrFolder.exists()) {
			File deleteFileOrDir;
			do {
				deleteFileOrDir = fileOrFolder;
				// descend through the first children to the deepest entry,
				// delete it, and repeat until fileOrFolder itself is deleted or a delete fails
				while (true) {
					// Descends through first children until it reaches a plain file, a link or an
					// empty directory, which is the only thing delete can remove. A link is removed
					// itself, never followed into the folder it points to.
					File[] subs = isSymbolicLink(deleteFileOrDir) ? null : deleteFileOrDir.listFiles();
					if (subs == null || subs.length == 0) {
						break;
					} else {
						deleteFileOrDir = subs[0];
					}
				}

				if (!deleteFileOrDir.delete()) {
					break;
				}

			} while (!deleteFileOrDir.equals(fileOrFolder));
		}

		return true;
	}

	/**
	 * true when the file is a symbolic link: resolving it within its resolved parent leads elsewhere
	 */
	public static boolean isSymbolicLink(File file) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			File unresolved = new File(parent == null ? null : parent.getCanonicalFile(), file.getName());
			return !unresolved.getCanonicalFile().equals(unresolved);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * find a file in a folder recursively<br>
	 * 
	 * @param fileFolder
	 *            target folder
	 * @param filename
	 *            file filename which will find
	 * @param isRecursive
	 *            if search order is recursive
	 * @return return first matched File object in specific dir, null if not
	 *         found
	 * @see #findAll
	 */
	public static File find(File fileFolder, final String filename, boolean isRecursive) {
		File[] fileList;

		// begin with siblings
		if (AssignChecker.isAssigned(fileList = fileFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		}))) {
			for (File f : fileList) {
				if (f.getName().equals(filename)) {
					return f;
				}
			}
		}

		if (!isRecursive) {
			return null;
		}

		// get env path children folders RECURSIVELY,
		if (AssignChecker.isAssigned(fileList = fileFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File subFile) {
				return subFile.isDirectory();
			}
		}))) {
			File f;
			for (File subFile : fileList) {
				f = find(subFile, filename, isRecursive);
				if (f != null) {
					return f;
				}
			}
		}

		return null;
	}

	/**
	 * findAll a file in a folder recursively<br>
	 * 
	 * @param fileFolder
	 *            target folder
	 * @param filename
	 *            file filename which will find
	 * @param isRecursive
	 *            if search order is recursive
	 * @return return matched File object's list in specific dir, empty if not
	 *         found
	 * @see #find
	 */
	public static List<File> findAll(File fileFolder, final String filename, boolean isRecursive) {
		File[] fileList;
		List<File> fileCollection = new ArrayList<File>();

		// begin with siblings
		if (AssignChecker.isAssigned(fileList = fileFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.isDirectory();
			}
		}))) {
			for (File f : fileList) {
				if (f.getName().equals(filename)) {
					fileCollection.add(f);
				}
			}
		}

		if (!isRecursive) {
			return fileCollection;
		}

		// get env path children folders RECURSIVELY,
		if (AssignChecker.isAssigned(fileList = fileFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File subFile) {
				return subFile.isDirectory();
			}
		}))) {
			List<File> subFileCollection;
			for (File subFile : fileList) {
				subFileCollection = findAll(subFile, filename, isRecursive);
				// Recursive calls never return null, so this check always passes.
				if (subFileCollection != null) {
					fileCollection.addAll(subFileCollection);
				}
			}
		}

		return fileCollection;
	}

	/**
	 * return the file name with extension(does NOT include '.' mark)<br>
	 * 
	 * @param srcFileName
	 *            original file name
	 * @return null if the file does NOT have a extension<br>
	 *         otherwise the extension name will be returned
	 */
	public static String getExtension(String srcFileName) {
		// For example, "a.txt" gives "txt", "a.tar.gz" gives "gz", ".rc" gives "rc", and both "a."
		// and "noext" give null. A dot in a directory name also counts, so "d.v/f" gives "v/f".
		int lastDotLoc = srcFileName.lastIndexOf('.');

		if (lastDotLoc < 0 || lastDotLoc == srcFileName.length() - 1) {
			return null;
		} else {
			return srcFileName.substring(lastDotLoc + 1);
		}
	}

	/**
	 * touch a file(create an empty file), not overwrite existed file<br>
	 * 
	 * @param pathName
	 *            file name
	 * @throws java.io.FileNotFoundException
	 */
	public static void touch(String pathName) throws FileNotFoundException {
		File f = new File(pathName);
		// An existing regular file is never reopened, so its contents are kept. Only its timestamp
		// is updated below.
		if (!f.exists() || f.isDirectory()) {
			FileOutputStream out = null;
			try {
				if (!f.exists() || f.isDirectory()) {
					// make dir first
					File parentFolder = f.getParentFile();
					// A bare relative name has no parent, so parentFolder is null here.
					if (parentFolder != null && !parentFolder.exists()) {
						parentFolder.mkdirs();
					}
				}

				// Creates the empty file. When f is a directory this throws FileNotFoundException.
				out = new FileOutputStream(f);
			} finally {
				CloseUtil.close(out);
			}
		}

		// Runs for existing files too, so touch always tries to set the modification time to now.
		f.setLastModified(System.currentTimeMillis());
	}

}
