/*
 * Encrypts a string with AES (ECB mode, PKCS5 padding) and returns the ciphertext as lowercase
 * hex. encrypt space-pads or truncates the key to 16 characters, uses its bytes as the key and
 * passes the result to toHexString.
 */
package com.nortadex.echosdk;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    private static String toHexString(byte[] buf) {
        StringBuffer strbuf = new StringBuffer(buf.length << 1);

        for (int i = 0; i < buf.length; i++) {
            // Bytes below 0x10 get a leading zero so each byte is exactly two digits, e.g. 0x0a
            // becomes 0a.
            if ((buf[i] & 0xff) < 0x10) {
                strbuf.append("0");
            }

            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }

    protected static String encrypt(String msg, String key) throws Exception {

        // Pad or cut the key to exactly 16 characters
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            if (key.length() > i)
                sbuf.append(key.substring(i, i + 1));
            else
                sbuf.append(" ");
        }
        key = sbuf.toString();

        SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        byte[] encrypted = cipher.doFinal(msg.getBytes());
        return toHexString(encrypted);
    }

}
