/*
 * Encrypts and decrypts strings with AES, deriving the key from a caller-supplied passphrase with
 * PBKDF2 and a random 32-byte salt kept in the crypto_info SharedPreferences file. encrypt returns
 * uppercase hex ciphertext, decrypt turns that hex back into plaintext, and either one returns an
 * empty string when the cipher step fails. The salt is created once, stored as comma-separated
 * signed byte values via toStr, read back via toArr and cached in a static field. Text can be
 * decrypted only while the same stored salt and passphrase are available.
 */
package com.example.pdfmaker.pay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    private static final String HEX = "0123456789ABCDEF";
    static EncryptUtils instance = null;

    /**
     * Keeps the first context it is given; later calls return that same instance whatever ctx they
     * pass.
     */
    public static EncryptUtils getInstance(Context ctx) {
        if (instance == null) {
            instance = new EncryptUtils(ctx);
        }
        return instance;
    }

    Context mCtx;

    public EncryptUtils(Context ctx) {
        mCtx = ctx;
    }

    /**
     * @param key:带加密密钥
     * @param src:待加密内容
     * @return 返回为加密后的数据
     */
    public String encrypt(String key, String src) {
        // Plaintext bytes use the platform default charset, as does new String in decrypt, so both
        // sides must run with the same charset.
        byte[] rawKey = getBytesKey2(key);
        byte[] result = en_de_crypt(rawKey, src.getBytes(), Cipher.ENCRYPT_MODE);

        /****************加密后的数据由16进制的字节数组，变换成为字符串*********************/
        if (result == null) return "";
        return toHex(result);
    }

    /**
     * @param key：解密密钥
     * @param hex_encrypted_data：待解密内容（16进制编码的密文）
     * @return 返回解密之后的数据
     */
    public String decrypt(String key, String hex_encrypted_data) {
        /************先将原始的16进制编码密文转换成字节数组**************/
        byte[] rawKey = getBytesKey2(key);
        // Hex is read two characters per byte; an odd trailing character is dropped.
        byte[] enc = toBytes(hex_encrypted_data);
        byte[] result = en_de_crypt(rawKey, enc, Cipher.DECRYPT_MODE);
        if (result == null) return "";
        return new String(result);
    }

    /**
     * Shared by all instances; any value that is not exactly 32 bytes long is treated as absent.
     */
    private static byte[] mSaltCache = null;

    private byte[] getBytesKey2(String seed) {
        byte[] salt;
        if (mSaltCache == null || mSaltCache.length != 32) {
            SharedPreferences sp = mCtx.getSharedPreferences("crypto_info", Context.MODE_PRIVATE);
            String str = sp.getString("salt", "");
            if (!TextUtils.isEmpty(str)) {
                // A stored string with the wrong number of entries fails the length check below
                // and is replaced. Entries that do not parse become 0, but they keep the length at
                // 32.
                mSaltCache = toArr(str);
            }
            if (mSaltCache == null || mSaltCache.length != 32) {
                SecureRandom secureRandom = new SecureRandom();
                byte[] tmpSalt = new byte[32];
                secureRandom.nextBytes(tmpSalt);
                // commit writes synchronously, so the salt is saved before any data is encrypted
                // with it. A newly generated salt yields different keys, so ciphertext made with
                // an earlier salt no longer decrypts.
                sp.edit().putString("salt", toStr(tmpSalt)).commit();
                mSaltCache = tmpSalt;
            }
        }
        salt = mSaltCache;


        // PBKDF2 with HMAC-SHA1 runs 1000 iterations to produce 128 bits, a 16-byte AES key. The
        // same seed and salt always give the same key.
        KeySpec spec = new PBEKeySpec(seed.toCharArray(), salt, 1000, 128);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(spec).getEncoded();

            SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
            return sKeySpec.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String toStr(byte[] arr) {
        return toStr(arr, null);
    }

    /**
     * Example: {-1, 16} gives "-1,16". An empty array gives "", null gives null, and an empty
     * separator falls back to a comma.
     */
    public static String toStr(byte[] arr, String splitStr) {
        if (arr == null) return null;

        StringBuilder strBld = new StringBuilder();
        int len = arr.length;

        if (len <= 0) return "";

        if (TextUtils.isEmpty(splitStr)) splitStr = ",";

        for (int i = 0; i < len; i++) {
            strBld.append(String.valueOf(arr[i]));
            if (i != len - 1) {
                strBld.append(splitStr);
            }

        }

        return strBld.toString();
    }

    public static byte[] toArr(String str) {
        return toArr(str, null, (byte) 0);
    }

    /**
     * Inverse of toStr: "-1,16" gives {-1, 16}. Empty input gives null, and each piece that
     * Byte.parseByte rejects, such as "200", becomes defaultVal. The separator is used as a
     * String.split regular expression.
     */
    public static byte[] toArr(String str, String splitStr, byte defaultVal) {
        if (TextUtils.isEmpty(str)) return null;

        if (TextUtils.isEmpty(splitStr)) splitStr = ",";

        String[] strs = str.split(splitStr);

        byte[] dst = new byte[strs.length];

        for (int i = 0; i < dst.length; i++) {
            try {
                dst[i] = Byte.parseByte(strs[i]);
            } catch (Exception e) {
                dst[i] = defaultVal;
                continue;
            }
        }

        return dst;
    }

    private byte[] getBytesKey(String token) {
        try {
            /******** 采用AES密码算法 *******/
            KeyGenerator generator = KeyGenerator.getInstance("AES");

            int keySize = 128;

            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            random.setSeed(token.getBytes());
            generator.init(keySize, random);

            SecretKey keySecret = generator.generateKey();

            return keySecret.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 该部分为加密解密过程，加密时Cipher.ENCRYPT_MODE 解密时Cipher.DECRYPT_MODE
     */
    private byte[] en_de_crypt(byte[] key, byte[] data, int crypt_type) {
        SecretKeySpec securekey = new SecretKeySpec(key,
                "AES");
        try {
            // Both directions request the same transformation, so ciphertext is decrypted with the
            // settings that produced it. Any failure, including a wrong key or corrupt input,
            // returns null.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(crypt_type, securekey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] toBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    private String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private void appendHex(StringBuffer sb, byte b) {
        // Each nibble is masked to 0-15, so sign extension of negative bytes has no effect: -85
        // (0xAB) gives 'A' then 'B'.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
