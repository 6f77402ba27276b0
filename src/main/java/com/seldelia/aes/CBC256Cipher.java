/*
 * Decrypts 33-byte frames: the first byte picks a 32-byte AES key from the static keyBlock table,
 * and the next 32 bytes are AES-256-CBC ciphertext. The plaintext is then turned into a string of
 * hex digits. McpDecode and AesDecode share one pipeline: key assembly, CBC_Decode, per-word byte
 * reversal, nibble split and a digit scan. AesDecode differs only in also reversing each 4-byte
 * word of the ciphertext before decrypting.
 */
package com.seldelia.aes;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CBC256Cipher {
    // 257 rows of 16 key bytes; two consecutive rows form one 32-byte AES key,
    // so each key index 0-255 has its rows keyIndex and keyIndex + 1.
    // Placeholder values: the real key table is supplied separately.
    static byte[][] keyBlock = new byte[257][16];

    /**
     * Uses AES in CBC mode with no padding, so the message length must be a multiple of 16 bytes,
     * and the key must be 16, 24 or 32 bytes. Any of the caught exceptions is printed and null is
     * returned instead.
     */
    public static byte[] CBC_Encode(byte[] key, byte[] message) {
        byte[] results = null;
        // create an IvParameterSpec object with the 16-byte IV
        byte[] ivbytes = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(ivbytes);

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, aps);
            results = cipher.doFinal(message);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Mirrors CBC_Encode with the same fixed IV. A ciphertext whose length is not a multiple of
     * 16, or a bad key length, prints a stack trace and yields null.
     */
    public static byte[] CBC_Decode(byte[] key, byte[] input) {
        byte[] results = null;
        // create an IvParameterSpec object with the 16-byte IV
        byte[] ivbytes = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
        try {
            AlgorithmParameterSpec aps = new IvParameterSpec(ivbytes);

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            AlgorithmParameters.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, aps);
            results = cipher.doFinal(input);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return results;
    }

    public static String McpDecode(byte[] rx_bytes) {
        String msrString = "";
        // Java bytes are signed, so an index byte of 0xFF reads as -1 and becomes 255 below. The
        // result is always 0-255.
        int keyIndex = rx_bytes[0];
        byte[] ciphertext_bytes = new byte[32];
        byte[] normal_bytes = new byte[32];
        byte[] final_bytes = new byte[64];
        if (keyIndex < 0) {
            keyIndex = 256 + keyIndex;
        }

        // The ciphertext is rx_bytes[1..32]; a frame shorter than 33 bytes throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 32; i++) {
            ciphertext_bytes[i] = rx_bytes[i + 1];
        }
        byte[] cipherkey = new byte[32];
        byte[] cipherData = null;
        // Key index 255 uses rows 255 and 256, the last row of the table.
        for (int i = 0; i < 16; i++) {
            cipherkey[i] = keyBlock[keyIndex][i];
        }
        for (int i = 0; i < 16; i++) {
            cipherkey[i + 16] = keyBlock[keyIndex + 1][i];
        }

        cipherData = CBC_Decode(cipherkey, ciphertext_bytes);
        for (int i = 0; i < 32; i++) {
            // Reverses the byte order inside each 4-byte word: i=0 reads cipherData[3], i=1 reads
            // [2], and i=5 reads [6].
            normal_bytes[i] = cipherData[i / 4 * 4 + 3 - (i % 4)];
        }
        for (int i = 0; i < 32; i++) {
            // Splits each byte into its high nibble, then its low nibble, so 0xB4 gives 11 then 4.
            // The mask drops the sign bits that >> copies from a negative byte.
            final_bytes[i * 2 + 1] = (byte) (normal_bytes[i] & 0x0f);
            final_bytes[i * 2] = (byte) ((normal_bytes[i] >> 4) & 0x0f);
        }

        // Only the first 40 of the 64 nibbles are scanned. A value of 11 clears what was built so
        // far, 13 appends "=", and 15 ends the scan. Any other value is appended as an uppercase
        // hex digit, so 10, 12 and 14 become A, C and E.
        for (int i = 0; i < 40; i++) {
            if (final_bytes[i] == 11)
                msrString = "";
            else if (final_bytes[i] == 13)
                msrString += "=";
            else if (final_bytes[i] == 15)
                return msrString;
            else
                msrString += Integer.toHexString(final_bytes[i]).toUpperCase();
            // Output stops at 37 characters even if scanned nibbles remain.
            if (msrString.length() == 37) {
                break;
            }

        }
        return msrString;
    }

    /**
     * Same as McpDecode, except that the ciphertext words are byte-reversed before decryption.
     */
    public static String AesDecode(byte[] rx_bytes) {
        String msrString = "";
        int keyIndex = rx_bytes[0];
        byte[] ciphertext_bytes = new byte[32];
        byte[] normal_bytes = new byte[32];
        byte[] final_bytes = new byte[64];
        if (keyIndex < 0) {
            keyIndex = 256 + keyIndex;
        }

        // reverse byte order within each 4-byte word
        for (int i = 0; i < 32; i++) {
            // The +1 skips the key-index byte: i=0 reads rx_bytes[4], i=3 reads rx_bytes[1], and
            // i=4 reads rx_bytes[8].
            ciphertext_bytes[i] = rx_bytes[i / 4 * 4 + 3 - (i % 4) + 1];
        }
        byte[] cipherkey = new byte[32];
        byte[] cipherData = null;
        for (int i = 0; i < 16; i++) {
            cipherkey[i] = keyBlock[keyIndex][i];
        }
        for (int i = 0; i < 16; i++) {
            cipherkey[i + 16] = keyBlock[keyIndex + 1][i];
        }

        cipherData = CBC_Decode(cipherkey, ciphertext_bytes);
        for (int i = 0; i < 32; i++) {
            normal_bytes[i] = cipherData[i / 4 * 4 + 3 - (i % 4)];
        }
        for (int i = 0; i < 32; i++) {
            final_bytes[i * 2 + 1] = (byte) (normal_bytes[i] & 0x0f);
            final_bytes[i * 2] = (byte) ((normal_bytes[i] >> 4) & 0x0f);
        }
        for (int i = 0; i < 40; i++) {
            if (final_bytes[i] == 11)
                msrString = "";
            else if (final_bytes[i] == 13)
                msrString += "=";
            else if (final_bytes[i] == 15)
                return msrString;
            else
                msrString += Integer.toHexString(final_bytes[i]).toUpperCase();
            if (msrString.length() == 37) {
                break;
            }

        }

        return msrString;
    }
}
