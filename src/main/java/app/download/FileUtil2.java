package app.download;

import android.util.Log;

import app.log.ErrorLogger;
import app.storage.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtil2 {

    private static String logTag = "InnFileUtil";

    /**
     * Read a file from a filepath
     *
     * @param filePath The file to read from
     * @return The data from the file.
     */
    public static byte[] readFile(String filePath) throws IOException {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                File[] listFile = file.getParentFile().getParentFile().listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    if (listFile[i].getName().startsWith("backup_")) {
                        Log.e("test2", listFile[i].getName() + "catch");
                        ZipUtil.unzip(listFile[i], new File(listFile[i].getParentFile().getAbsolutePath()));
                        break;
                    }
                }
                input = new FileInputStream(filePath);
            } else {
                input = new FileInputStream(filePath);
            }
            output = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            input.close();
            byte[] bytes = output.toByteArray();
            return bytes;
        } catch (Exception e) {
            ErrorLogger.log(e);
            Log.e("inno", logTag + ", ReadFile , path: " + filePath);
            throw e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e2) {
                    ErrorLogger.log(e2);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                    ErrorLogger.log(e2);
                }
            }
        }
    }

    /**
     * Write contents to a file
     *
     * @param filePath The file to write to.
     * @param contents The contents to write to the file.
     */
    public static void writeFile(String filePath, byte[] contents) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));
            out.write(contents);
            out.flush();
            out.close();
        } catch (FileNotFoundException ex) {
            ErrorLogger.log(ex);
            Log.e("inno", logTag + ", WriteFile , path: " + filePath);
            throw ex;
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            Log.e("inno", logTag + ", WriteFile , path: " + filePath);
            throw ex;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            Log.e("inno", logTag + ", WriteFile , path: " + filePath);
            throw ex;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
    }

    /**
     * 파일 복사하기
     *
     * @param src   원본파일
     * @param dst   복사할 파일
     * @param force 덮어쓰기 여부 ( true이면 기존파일이 있을 때 기존 파일을 지우고 덮어쓴다.)
     */
    public static boolean copyFile(File src, File dst, boolean force) {
        try {
            InputStream input = new FileInputStream(src);
            try {
                return writeStream(input, dst, force);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * 파일 복사하기
     *
     * @param input  InputStream from which to read the source data.
     * @param dst    The target File to copy the data to.
     * @param force  덮어쓰기 여부 ( true이면 기존파일이 있을 때 기존 파일을 지우고 덮어쓴다.)
     * @return If the stream writing was successful.
     */
    public static boolean writeStream(InputStream input, File dst, boolean force) {
        try
        {
             // 덮어쓰기 옵션이고 기존에 파일이 존재하는경우 기존 파일을 지운다.
            if (force && dst.exists())
            	dst.delete();

            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = input.read(buf)) >= 0)
                    out.write(buf, 0, len);
            }
            finally
            {
                out.close();
            }
            return true;
        }
        catch (IOException e)
        {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * 디렉토리를 복사한다.
     * 이름이 같은 파일은 덮어씌움
     */
    public static boolean copyDirectory(File src, File dst, Boolean force) {
        boolean result = true;
        for (File file : src.listFiles()) {
            File copyFile = new File(dst.getAbsolutePath() + File.separator + file.getName());
            if (file.isDirectory()) {
                copyFile.mkdir();
                result &= copyDirectory(file, copyFile, force);
            } else {
                result &= copyFile(file, copyFile, force);
            }
        }
        return result;
    }
}
