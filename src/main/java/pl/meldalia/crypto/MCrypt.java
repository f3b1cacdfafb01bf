package pl.meldalia.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the fixed key and IV below. Text is encrypted as UTF-8 and the result
 * is written as lowercase hex, so it can travel in a URL unescaped. The app encrypts the login
 * password with it and the REST server decrypts it with the same class, so both sides must keep
 * KEY and IV equal. Uses plain Java only, so it also runs outside Android.
 */
public class MCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CHARSET = "UTF-8";
    /** 16 ASCII characters, so 16 bytes: AES-128. */
    private static final String KEY = "q7Vd2Lx9Fk4Tz1Wm";
    /** 16 ASCII characters, one AES block. */
    private static final String IV = "h3Nc8Rb5Js0Gp6Ye";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final SecretKeySpec mKeySpec;
    private final IvParameterSpec mIvSpec;

    public MCrypt() {
        try {
            mKeySpec = new SecretKeySpec(KEY.getBytes(CHARSET), "AES");
            mIvSpec = new IvParameterSpec(IV.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the hex of the encrypted UTF-8 bytes of text, always a multiple of 32 characters. The
     * same text always gives the same result, because the IV is fixed.
     */
    public String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKeySpec, mIvSpec);
            return bytesToHex(cipher.doFinal(text.getBytes(CHARSET)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encrypt. Throws IllegalArgumentException when hex was not made by encrypt with
     * this key (bad length, bad padding).
     */
    public String decrypt(String hex) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKeySpec, mIvSpec);
            return new String(cipher.doFinal(hexToBytes(hex)), CHARSET);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
