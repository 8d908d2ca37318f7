/*
 * Encrypts text with triple DES and returns it as Base64. When the caller passes no key, a 24-byte
 * key made once when the class loads is used. The same text therefore gives the same output within
 * one process, but different output after a restart.
 */
package com.gardevik.cp.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede/ECB/PKCS5Padding）加密，用于本地保存的密码不以明文存放。
 */
public class DESedeUtil {

    private static final String ALGORITHM = "DESede";

    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** keybyte 为 null 时使用的 24 字节密钥，每次运行随机生成、不写入任何地方；保存的密码只用作已登录的标记，从不解密 */
    private static final byte[] DEFAULT_KEY = new SecureRandom().generateSeed(24);

    /**
     * 加密 src，返回 Base64 文本；src 为 null 或加密失败时返回 null。
     *
     * @param keybyte 密钥，null 时用本次运行的随机密钥；不足 24 字节补 0，超出部分截掉
     */
    public static String encryptMode(byte[] keybyte, String src) {
        if (src == null) {
            return null;
        }
        try {
            // A caller key of 16 bytes keeps those bytes and gets eight zero bytes appended, while
            // one of 30 bytes loses its last six.
            SecretKey deskey = new SecretKeySpec(toKey24(keybyte == null ? DEFAULT_KEY : keybyte), ALGORITHM);
            Cipher c1 = Cipher.getInstance(TRANSFORMATION);
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            byte[] encrypted = c1.doFinal(src.getBytes(UTF_8));
            // NO_WRAP keeps the Base64 output on a single line, with no line breaks inserted.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            LogMgr.e("DESedeUtil.encryptMode: " + e.getMessage());
            return null;
        }
    }

    private static byte[] toKey24(byte[] key) {
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, Math.min(key.length, 24));
        return key24;
    }
}
