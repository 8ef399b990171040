/*
 * Base class for the cipher helpers, offering stream encryption and decryption. The algorithm,
 * mode and padding arrive as separate strings and are joined into one transformation such as
 * "AES/CBC/PKCS5Padding". Loading the class first tries to register the Bouncy Castle provider, so
 * transformations only that provider offers become available when it is on the classpath.
 */
package udk.android.util.enc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    static {
        try {
            Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Uses contentLength to spot the last chunk: when the running total reaches it exactly, that
     * chunk goes through doFinal. With contentLength 2048 and a 1024-byte buffer, the first read
     * goes through update, the second through doFinal, and the closing check is skipped. A null
     * ivData suits modes without an IV, such as ECB.
     */
    public static void decryptWrite(InputStream in, OutputStream out, byte[] keyData, byte[] ivData, int bufferSize, long contentLength, String cipherAlgorithm, String cipherMode, String cipherPadding) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keyData, cipherAlgorithm);
        Cipher cipher = Cipher.getInstance(cipherAlgorithm + "/" + cipherMode + "/" + cipherPadding);
        if (ivData == null)
            cipher.init(Cipher.DECRYPT_MODE, sks);
        else
            cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(ivData));
        byte[] buffer = new byte[bufferSize];
        int read;
        long totalRead = 0;
        while ((read = in.read(buffer)) >= 0) {
            totalRead += read;
            byte[] result;
            if (totalRead == contentLength) {
                byte[] lastBuf = new byte[read];
                System.arraycopy(buffer, 0, lastBuf, 0, read);
                result = cipher.doFinal(lastBuf);
            } else {
                result = cipher.update(buffer, 0, read);
            }
            if (result != null)
                out.write(result, 0, result.length);
        }
        // Reached when the total never matched contentLength, for instance when -1 is passed for
        // an unknown length, so the cipher is finished here instead.
        if (totalRead != contentLength) {
            byte[] result = cipher.doFinal();
            out.write(result, 0, result.length);
        }
        out.flush();
    }

    /**
     * Like decryptWrite, but the last chunk is the one after which available() reports nothing
     * left rather than the one reaching a known length. It therefore needs a stream whose
     * available() reflects the remaining bytes, as for a local file. An empty file produces no
     * output at all.
     */
    public static void encryptWrite(FileInputStream in, OutputStream out, byte[] keyData, byte[] ivData, int bufferSize, String cipherAlgorithm, String cipherMode, String cipherPadding) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keyData, cipherAlgorithm);
        Cipher cipher = Cipher.getInstance(cipherAlgorithm + "/" + cipherMode + "/" + cipherPadding);
        if (ivData == null)
            cipher.init(Cipher.ENCRYPT_MODE, sks);
        else
            cipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(ivData));
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            byte[] result;
            if (in.available() <= 0) {
                byte[] lastBuf = new byte[read];
                System.arraycopy(buffer, 0, lastBuf, 0, read);
                result = cipher.doFinal(lastBuf);
            } else {
                result = cipher.update(buffer);
            }
            out.write(result, 0, result.length);
        }
        out.flush();
    }

}
