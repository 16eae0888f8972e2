package com.lanvovex.privatebackup.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    
    public static String md5Hex(String message) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes("UTF8"));
            byte[] res = md.digest();
            digest = toHex(res);
            } catch(Exception e) {
            Log.e(CryptoHelper.class.getSimpleName(), e.toString());
        }
        return digest;
    }

    public static String encrypt(String token, String content)
    {
        String res = null;
        if (content != null){
            try {
                // Without a token the key is the hex-encoded license id
                byte[] key = token != null ? deriveKey(token.getBytes()) : hexToBytes(ProductConfig.getLicenseId());
                byte[] encBytes = aesEncrypt(key, content.getBytes());
                res = toHex(encBytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    private static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }


    private static final String HEX = "0123456789ABCDEF";
    private static void appendHexByte(StringBuffer buf, byte b) {
        buf.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    private static byte[] deriveKey(byte[] password) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The first 128 bits of a SHA-256 digest: the same key from the same password on every
        // platform (a seeded "Crypto" SHA1PRNG no longer exists on current Android).
        return java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password), 16);
    }

    private static byte[] aesEncrypt(byte[] key, byte[] cleartext) {
        byte[] encryptedData = null;
        try
        {
            // We need a Key instance to build our Cipher to encrypt with.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // Now build an AES Cipher.
            Cipher encrypter = Cipher.getInstance("AES");

            // Initialize it to encrypt using the given key.
            encrypter.init(Cipher.ENCRYPT_MODE, keySpec);

            // Encrypt the clear text passed into us.
            encryptedData = encrypter.doFinal(cleartext);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedData;
    }


    public static String decrypt(String token, String content)
    {
        String res = null;
        if (content != null && content.length() > 0) {
            try {
                // Without a token the key is the hex-encoded license id
                byte[] key = token != null ? deriveKey(token.getBytes()) : hexToBytes(ProductConfig.getLicenseId());
                byte[] decryptedData = aesDecrypt(key, hexToBytes(content));
                res = new String(decryptedData);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    private static byte[] hexToBytes(String hex) {
        int l = hex.length()/2;
        byte[] ret = new byte[l];
        for (int i=0; i<l; i++)
            ret[i] = Integer.valueOf(hex.substring(2*i, 2*i+2), 16).byteValue();
        return ret;
    }

    private static byte[] aesDecrypt(byte[] key, byte[] cipherText) {
        byte[] decryptedData = null;
        try
        {
            // We need a Key instance to build our Cipher to decrypt with.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // Now build an AES Cipher.
            Cipher decrypter = Cipher.getInstance("AES");

            // Initialize it to decrypt using the given key.
            decrypter.init(Cipher.DECRYPT_MODE, keySpec);

            // Decrypt the cipher text passed into us.
            decryptedData = decrypter.doFinal(cipherText);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

}
