/*
 * Encrypts and decrypts strings with AES, using a key that getKey derives from a salt string.
 * encryptWithKey Base64-encodes the plain bytes, encrypts them and Base64-encodes the cipher text.
 * decryptWithKey undoes those three steps in reverse order, so it only decodes strings that
 * encryptWithKey produced with the same salt. Both methods return null for null or empty input and
 * whenever they catch an exception.
 */
package com.dalmemex.sdk;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
* Helper class for encrypt and decrypt data
* AES encryption is used for encrypt and decrypt data
*
*/

public class EncryptUtil {
     
    public static String encryptWithKey(String value, String salt) {
        String encryptedValue = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                // The plain text is Base64-encoded before encryption, which is why decryption ends
                // with a second Base64 decode.
                byte[] base64Encoded = Base64.encode(value.getBytes(), Base64.DEFAULT);
                SecretKeySpec aesKey = new SecretKeySpec(getKey(salt), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                encryptedValue = Base64.encodeToString(cipher.doFinal(base64Encoded), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
         
        return encryptedValue;
    }
     
    public static String decryptWithKey(String value, String salt) {
        String decyptedValue = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                Cipher cipher = Cipher.getInstance("AES");
                SecretKeySpec aesKey = new SecretKeySpec(getKey(salt), "AES");
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
                byte[] decordedValue = Base64.decode(value.getBytes(), Base64.DEFAULT);
                byte[] decValue = cipher.doFinal(decordedValue);
                String escapedString = new String(decValue);
                decyptedValue = new String(Base64.decode(escapedString, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decyptedValue;
    }
 	
 	// Derives a 128-bit AES key from the SHA-1 digest of the salt
    private static byte[] getKey(String salt) {
      byte[] key = null;
    	try {
    		// A null salt throws here and is caught, so a null key is returned; the SecretKeySpec
    		// constructor in the callers then throws, and they return null.
    		key = salt.getBytes("UTF-8");
    		MessageDigest sha = MessageDigest.getInstance("SHA-1");
    		key = sha.digest(key);
    		key = Arrays.copyOf(key, 16);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		key = null;
    	}
        return key;
    }
}
