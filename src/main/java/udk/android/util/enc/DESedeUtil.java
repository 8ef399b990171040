/*
 * Triple-DES in ECB mode with no cipher padding, using a key stored by setKey and zero bytes added
 * by hand before encryption. Each call builds the key through SecretKeyFactory from a
 * DESedeKeySpec, which uses the first 24 bytes of the stored key, so shorter keys throw
 * InvalidKeyException and longer ones are cut. The hex-string methods pair encryption with
 * uppercase hex output, and after decryption they strip the zero padding through String.trim.
 */
package udk.android.util.enc;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import udk.android.code.KeepName;

@KeepName
public class DESedeUtil extends CipherUtil {

    /**
     * Both String overloads encode with the platform default charset before delegating to the
     * byte-array methods.
     */
    public byte[] decrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.decrypt(data.getBytes());
    }

    public byte[] encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.encrypt(data.getBytes());
    }


    /**
     * Input must be a multiple of 8 bytes, since NoPadding leaves nothing to fill a short block.
     * The result still carries the trailing zero bytes added by encrypt.
     */
    public byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        DESedeKeySpec ks = new DESedeKeySpec(this.m_baKey);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESEDE");
        SecretKey sk = skf.generateSecret(ks);
        Cipher cipher = Cipher.getInstance("DESEDE/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sk);
        return cipher.doFinal(data);
    }

    /**
     * The rounding formula gives 8 bytes for a 5-byte input and 16 for an 8-byte input. Each call
     * builds a new key and Cipher, so nothing carries over between calls.
     */
    public byte[] encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // NoPadding needs whole 8-byte blocks, so zero-pad (always adding at least one zero byte)
        byte[] paddedData = new byte[(data.length + 8) / 8 * 8];
        for (int i = 0; i < paddedData.length; i++)
            paddedData[i] = 0x00;
        System.arraycopy(data, 0, paddedData, 0, data.length);

        DESedeKeySpec ks = new DESedeKeySpec(this.m_baKey);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESEDE");
        SecretKey sk = skf.generateSecret(ks);
        Cipher cipher = Cipher.getInstance("DESEDE/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sk);
        return cipher.doFinal(paddedData);
    }

    /**
     * Rounds up without the extra block that encrypt adds. With blockSize 8, a 5-byte input
     * becomes 8 bytes, a 16-byte input stays 16, and an empty input stays empty. blockSize 0
     * throws ArithmeticException.
     */
    public static byte[] getPaddedData(byte[] data, int blockSize) {
        byte[] ret = new byte[(data.length + blockSize - 1) / blockSize * blockSize];
        for (int i = 0; i < ret.length; i++)
            ret[i] = 0x00;
        System.arraycopy(data, 0, ret, 0, data.length);
        return ret;
    }

    /**
     * Hashes a text key with SHA-256 to get 32 bytes, of which the key spec uses the first 24. It
     * then prints the hex ciphertext of a sample string.
     */
    public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String keyString = "KEY_STRING";
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes());
        DESedeUtil du = new DESedeUtil();
        du.setKey(key);
        String encryptedString = du.encryptToHexString("Encrypt me!!!");
        System.out.println(encryptedString);
    }


    /**
     * Two uppercase hex digits per byte; masking with 0xFF turns negative bytes into 128..255
     * before formatting.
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
     * Odd lengths throw before parsing; each pair of digits becomes one byte, so "FF" gives -1.
     */
    public byte[] HexStringToBinary(String src) {
        if (src.length() % 2 > 0)
            throw new RuntimeException("WRONG LENGTH");
        byte[] ret = new byte[src.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            int offSet = i * 2;
            ret[i] = (byte) (Integer.parseInt(src.substring(offSet, offSet + 2), 16));
        }
        return ret;
    }

    /**
     * trim removes the zero bytes added by encrypt, because String.trim strips characters up to
     * U+0020. It removes such characters just the same if the plaintext itself began or ended with
     * them.
     */
    @KeepName
    public String decryptFromHexString(String content) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(this.decrypt(this.HexStringToBinary(content))).trim();
    }

    @KeepName
    public String encryptToHexString(String content) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptBytes = this.encrypt(content.getBytes());
        String hexStr = this.BinaryToHexString(encryptBytes);
        return hexStr;
    }


    /**
     * Hands out the stored array itself, so changes through it affect later encryption and
     * decryption.
     */
    public byte[] getKey() {
        return m_baKey;
    }

    private byte[] m_baKey;

    /**
     * Copies the array so the caller's later changes do not reach the stored key; must run before
     * any encrypt or decrypt call.
     */
    @KeepName
    public void setKey(byte[] key) {
        m_baKey = new byte[key.length];
        System.arraycopy(key, 0, m_baKey, 0, key.length);
    }
}
