/*
 * RSA with PKCS1 padding for short messages. Keys come either as Key objects or as encoded bytes:
 * X.509 public keys for encryption and PKCS#8 private keys for decryption. The byte, String and
 * hex overloads funnel into the two Key-object methods, which create a new Cipher per call.
 * generateRSAKeyPairHexString produces a 2048-bit pair as hex in exactly those two encodings, so
 * its results can be passed to the ByHexKey methods directly.
 */
package udk.android.util.enc;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import udk.android.code.KeepName;

@KeepName
public class RSAUtil extends CipherUtil {

    /**
     * Both String overloads encode with the platform default charset and resolve to the
     * encoded-key byte-array overloads.
     */
    public byte[] decrypt(String data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.decrypt(data.getBytes(), key);
    }

    public byte[] encrypt(String data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.encrypt(data.getBytes(), key);
    }


    /**
     * Each call creates and initialises its own Cipher, so calls share no cipher state. With PKCS1
     * padding the input must be exactly one key-sized block, 256 bytes for a 2048-bit key.
     */
    public byte[] decrypt(byte[] data, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Plaintext may be at most the key size in bytes minus 11, which is 245 bytes for a 2048-bit
     * key; longer input makes doFinal throw IllegalBlockSizeException.
     */
    public byte[] encrypt(byte[] data, PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Parses the bytes as a PKCS#8 private key; malformed bytes throw InvalidKeySpecException
     * before any decryption.
     */
    public byte[] decrypt(byte[] data, byte[] privateKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey ps = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        return this.decrypt(data, ps);
    }

    /**
     * Parses the bytes as an X.509 public key, then delegates to the PublicKey overload.
     */
    public byte[] encrypt(byte[] data, byte[] publicKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pls = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        return this.encrypt(data, pls);
    }


    /**
     * Static here, unlike the instance versions in the other helpers. It masks each byte to 0..255
     * and pads values under 16, so every byte yields two uppercase digits.
     */
    public static String BinaryToHexString(byte[] src) {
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
     * Odd lengths throw a RuntimeException; otherwise each two-digit pair becomes one byte, so
     * "0A" gives 10.
     */
    public static byte[] HexStringToBinary(String src) {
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
     * The size is fixed at 2048 bits whatever algorithm is named, so an algorithm that rejects
     * that size fails in initialize.
     */
    public static KeyPair generateKeyPair(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        keyPairGenerator.initialize(2048);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * getEncoded yields X.509 bytes for the public key and PKCS#8 bytes for the private key, the
     * formats that encrypt and decrypt parse.
     */
    public static String[] generateRSAKeyPairHexString() throws NoSuchAlgorithmException {
        String[] ret = new String[2]; //index 0 : public, 1 : private
        KeyPair rsaKeyPair = generateKeyPair("RSA");
        ret[0] = BinaryToHexString(rsaKeyPair.getPublic().getEncoded());
        ret[1] = BinaryToHexString(rsaKeyPair.getPrivate().getEncoded());

        return ret;
    }


    public static void main(String[] args) {
    }


    /**
     * Hex ciphertext in, trimmed text out; key must be PKCS#8 private key bytes.
     */
    public String decryptFromHexString(String content, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(decrypt(RSAUtil.HexStringToBinary(content), key)).trim();
    }

    /**
     * Both the ciphertext and the PKCS#8 private key arrive as hex, for example element 1 of
     * generateRSAKeyPairHexString.
     */
    @KeepName
    public String decryptFromHexStringByHexKey(String content, String keyHex) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(decrypt(RSAUtil.HexStringToBinary(content), RSAUtil.HexStringToBinary(keyHex))).trim();
    }


    /**
     * key must be X.509 public key bytes; the hex result has two characters per ciphertext byte.
     */
    public String encryptToHexString(String content, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return RSAUtil.BinaryToHexString(this.encrypt(content.getBytes(), key));
    }

    /**
     * With a 2048-bit key the ciphertext is 256 bytes, so the result is 512 hex characters; keyHex
     * is the X.509 public key, as in element 0 of generateRSAKeyPairHexString.
     */
    @KeepName
    public String encryptToHexStringByHexKey(String content, String keyHex) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return RSAUtil.BinaryToHexString(encrypt(content.getBytes(), RSAUtil.HexStringToBinary(keyHex)));
    }
}
