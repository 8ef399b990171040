/*
 * Encrypts and decrypts with AES in ECB mode and PKCS5 padding. Byte arrays use a key held by the
 * instance, and streams use a key passed with each call. setKey must run before any instance
 * method, since each of them builds a fresh key spec and Cipher from the stored key. The
 * hex-string methods wrap the byte methods: encryption output becomes uppercase hex, and hex input
 * is turned back into bytes before decryption.
 */
package udk.android.util.enc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import udk.android.code.KeepName;
import udk.android.util.CloseUtil;

@KeepName
public class AESUtil extends CipherUtil {

    /**
     * Decrypts a file stream chunk by chunk. A read counts as the last one when available()
     * reports nothing left, and that chunk's exact bytes go to doFinal, which checks and strips
     * the padding. An empty file never enters the loop, so nothing is written and doFinal is never
     * called. keyData must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
     */
    public static void decryptWrite(FileInputStream in, OutputStream out, byte[] keyData, int bufferSize) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sks);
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

    /**
     * Same loop as the file-stream decryptWrite, in encrypt mode. The last chunk goes through
     * doFinal, which appends PKCS5 padding, so the total output rounds up to the next multiple of
     * 16 (a 1000-byte file gives 1008 bytes).
     */
    public static void encryptWrite(FileInputStream in, OutputStream out, byte[] keyData, int bufferSize) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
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


    /**
     * Both String overloads encode the text with the platform default charset before delegating to
     * the byte-array methods, so the bytes fed to the cipher depend on that default.
     */
    public byte[] decrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.decrypt(data.getBytes());
    }

    public byte[] encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.encrypt(data.getBytes());
    }

    /**
     * Works on any InputStream. Every read goes through update with only the bytes actually read,
     * and one doFinal after end of stream checks and removes the padding. update returns null when
     * it has too little input to emit a block, hence the null check.
     */
    public static void decryptWrite(InputStream in, OutputStream out, byte[] keyData, int bufferSize, long contentLength) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            byte[] result = cipher.update(buffer, 0, read);
            if (result != null) {
                out.write(result, 0, result.length);
            }
        }
        byte[] result = cipher.doFinal();
        out.write(result, 0, result.length);
        out.flush();
    }

    /**
     * Same loop in encrypt mode. The closing doFinal emits the buffered tail plus padding, so even
     * an empty stream yields one 16-byte block.
     */
    public static void encryptWrite(InputStream in, OutputStream out, byte[] keyData, int bufferSize, long contentLength) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec sks = new SecretKeySpec(keyData, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            byte[] result = cipher.update(buffer, 0, read);
            if (result != null) {
                out.write(result, 0, result.length);
            }
        }
        byte[] result = cipher.doFinal();
        out.write(result, 0, result.length);
        out.flush();
    }

    /**
     * Builds the key spec from the array stored by setKey; before setKey it is null and
     * SecretKeySpec throws IllegalArgumentException. data must be whole 16-byte blocks ending in
     * valid padding, or doFinal throws.
     */
    public byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec ks = new SecretKeySpec(this.m_baKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, ks);
        return cipher.doFinal(data);
    }

    /**
     * One-shot encryption of the whole array. Output is the input length rounded up to a multiple
     * of 16, with a full extra block when the input is already aligned (16 bytes in, 32 out).
     */
    public byte[] encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec ks = new SecretKeySpec(this.m_baKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, ks);
        return cipher.doFinal(data);
    }

    /**
     * Encrypts a local file with a fixed 32-byte key and a 1024-byte buffer, closing both streams
     * in every case. Because in is a FileInputStream, the four-argument FileInputStream overload
     * is chosen.
     */
    public static void main(String[] args) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            byte[] key = new byte[32];
            for (int i = 0; i < 32; i++) {
                key[i] = 3;
            }
            in = new FileInputStream(new File("d:/empty.pdf"));
            out = new FileOutputStream(new File("d:/empty.pdf.enc"));
            AESUtil.encryptWrite(in, out, key, 1024);
        } finally {
            CloseUtil.close(in, out);
        }
    }


    /**
     * Writes each byte as exactly two uppercase hex digits. Masking with 0xFF maps the signed byte
     * to 0..255, so byte -1 becomes 255, "FF". Values under 16 get a leading zero, so 10 becomes
     * "0A".
     */
    public String BinaryToHexString(byte[] src) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0x0FF;
            if (v < 16) {
                ret.append("0");
            }
            ret.append(Integer.toHexString(v).toUpperCase());
        }
        return ret.toString();
    }

    /**
     * Reads two hex digits per output byte, so "0AFF" gives {10, -1}. An odd length throws a
     * RuntimeException before any parsing, and a non-hex pair throws NumberFormatException from
     * Integer.parseInt.
     */
    public byte[] HexStringToBinary(String src) {
        if (src.length() % 2 > 0)
            throw new RuntimeException("대상문자열 길이가 올바르지 않습니다");
        byte[] ret = new byte[src.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            int offSet = i * 2;
            ret[i] = (byte) (Integer.parseInt(src.substring(offSet, offSet + 2), 16));
        }
        return ret;
    }

    /**
     * Reverses encryptToHexString. trim also drops any leading or trailing characters up to U+0020
     * that were part of the plaintext itself.
     */
    @KeepName
    public String decryptFromHexString(String content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(this.decrypt(this.HexStringToBinary(content))).trim();
    }

    @KeepName
    public String encryptToHexString(String content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptBytes = this.encrypt(content.getBytes());
        String hexStr = this.BinaryToHexString(encryptBytes);
        return hexStr;
    }

    /**
     * Returns the stored array itself, not a copy, so writing through it changes the key that
     * later calls use.
     */
    public byte[] getKey() {
        return m_baKey;
    }

    private byte[] m_baKey;

    /**
     * Copies the caller's array so later changes to it do not reach the stored key; a null key
     * throws NullPointerException here.
     */
    @KeepName
    public void setKey(byte[] key) {
        m_baKey = new byte[key.length];
        System.arraycopy(key, 0, m_baKey, 0, key.length);
    }
}
