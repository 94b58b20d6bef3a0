/*
 * Builds framed packets for a byte link and encrypts 16-byte blocks with AES keys derived from a
 * four-byte key. buildFrame writes an eight-byte header and the data, appends the crc16 checksum
 * and hands the result to escape, which adds the frame markers and escapes marker bytes in the
 * content. Each AES method fills a fixed 16-byte template from the key; encryptAesRotate also
 * rotates and reorders that template using bytes of the plaintext. The static buffer, offsets,
 * ready flag and packetLength are shared by all callers, and only reset() changes them here.
 */
package tic.sensecure.crypto;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * escape() writes each frameByte or escapeByte in the content as escapeByte followed by
     * escapedFrameByte or escapedEscapeByte.
     */
    static byte escapeByte = (byte) 0x7d;
    static byte escapedEscapeByte = (byte) 0x5d;
    static byte frameByte = (byte) 0x7e;
    static byte escapedFrameByte = (byte) 0x5e;

    public static byte[] buffer = new byte[1024];
    static int readOffset = 0;
    static int writeOffset = 0;
    static boolean ready = false;
    static int packetLength = 0;

    // Table-driven CRC-16 (polynomial 0x1021), processed one nibble at a time
    public static int crc16(byte[] buffer) {
        int[] table = {0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
                0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef};
        int crc = 0x0000;
        for (int i = 0; i < buffer.length; i++) {
            // Folds in the byte's high nibble; the & 0x0f removes the sign extension of negative
            // bytes, so the table index stays in 0..15.
            int temp = (table[((crc >> 12) ^ ((buffer[i] >> 4) & 0x0f)) & 0xff] ^ ((crc << 4) & 0xffff)) & 0xffff;
            // Folds in the low nibble; the & 0xffff masks keep crc in 0..65535, and an empty array
            // returns the start value 0.
            crc = (((temp << 4) & 0xffff) ^ table[((temp >> 12) ^ (buffer[i] & 0x0f)) & 0xff]) & 0xffff;
        }
        return crc;
    }


    public static byte[] escape(byte[] buffer) {
        int specialCase1 = 0;
        int specialCase2 = 0;
        int i = 0, j = 0;

        for (i = 0; i < buffer.length; i++) {
            if (buffer[i] == frameByte) specialCase1++;
        }

        for (i = 0; i < buffer.length; i++) {
            if (buffer[i] == escapeByte) specialCase2++;
        }

        // One leading and two trailing frame bytes, plus one extra slot per special byte. Example:
        // input [frameByte, 0x01] gives 2+1+0+3 = 6 bytes: frameByte, escapeByte,
        // escapedFrameByte, 0x01, frameByte, frameByte. Empty input gives three frame bytes.
        byte[] tempBuffer = new byte[buffer.length + specialCase1 + specialCase2 + 3];
        tempBuffer[0] = frameByte;
        tempBuffer[tempBuffer.length - 2] = frameByte;
        tempBuffer[tempBuffer.length - 1] = frameByte;
        j = 1;
        for (i = 0; i < buffer.length; i++) {
            if (buffer[i] == frameByte || buffer[i] == escapeByte) {
                if (buffer[i] == frameByte) {
                    tempBuffer[j++] = escapeByte;
                    tempBuffer[j++] = escapedFrameByte;
                }
                if (buffer[i] == escapeByte) {
                    tempBuffer[j++] = escapeByte;
                    tempBuffer[j++] = escapedEscapeByte;
                }
            } else {
                tempBuffer[j++] = buffer[i];
            }
        }
        return tempBuffer;
    }

    /**
     * key needs at least four bytes and inputbytes a multiple of 16 bytes, as NoPadding adds none;
     * otherwise the exception is caught, its trace printed and null returned.
     */
    public static byte[] encryptAes(byte[] inputbytes, byte[] key) {
        try {
            Log.d("Security", "I am in encryptAES");

//initialize the part that's variable;
            byte[] password = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) ~0x00, (byte) ~0x00, (byte) ~0x00, (byte) ~0x00};
            // key[0..3] fill positions 4-7 and their bitwise complements fill 12-15; the other
            // positions keep the template, so only these four key bytes affect the AES key.
            password[4] = key[0];
            password[5] = key[1];
            password[6] = key[2];
            password[7] = key[3];
            password[12] = (byte) (~key[0]);
            password[13] = (byte) (~key[1]);
            password[14] = (byte) (~key[2]);
            password[15] = (byte) (~key[3]);
            SecretKeySpec skeySpec = new SecretKeySpec(password, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(inputbytes);
            System.out.print("Encrypted string: ");
            StringBuilder sb = new StringBuilder();

            for (byte b : encrypted) {
                sb.append(String.format("%02X ", b));
            }
            System.out.print(sb.toString());
            System.out.println("");
            return encrypted;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the same key as encryptAes, so decrypting its output with the same key returns the
     * original blocks; the same length and failure rules hold.
     */
    public static byte[] decryptAes(byte[] inputbytes, byte[] key) {
        try {
            Log.d("Security", "I am in decryptAES");

//initialize the part that's variable;
            byte[] raw = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) ~0x00, (byte) ~0x00, (byte) ~0x00, (byte) ~0x00};
            raw[4] = key[0];
            raw[5] = key[1];
            raw[6] = key[2];
            raw[7] = key[3];
            raw[12] = (byte) (~key[0]);
            raw[13] = (byte) (~key[1]);
            raw[14] = (byte) (~key[2]);
            raw[15] = (byte) (~key[3]);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(inputbytes);
            System.out.print("Encrypted string: ");
            StringBuilder sb = new StringBuilder();

            for (byte b : encrypted) {
                sb.append(String.format("%02X ", b));
            }
            System.out.print(sb.toString());
            System.out.println("");
            return encrypted;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static byte[] encryptAesRotate(byte[] inputbytes, byte[] key) {
        try {
            //initialize the part that's variable;

            byte[] rotString = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) ~0x00, (byte) ~0x00, (byte) ~0x00, (byte) ~0x00};
            byte[] newString = new byte[16];
            rotString[4] = key[0];
            rotString[5] = key[1];
            rotString[6] = key[2];
            rotString[7] = key[3];
            rotString[12] = (byte) (~key[0]);
            rotString[13] = (byte) (~key[1]);
            rotString[14] = (byte) (~key[2]);
            rotString[15] = (byte) (~key[3]);

            // Reads byte 15, so inputbytes needs at least 16 bytes. Adding 1 to the signed byte
            // and then 0x100 when negative gives (unsigned value + 1) mod 256: 0x7F gives 128,
            // 0x80 gives 129, 0xFF gives 0.
            int input15 = inputbytes[15] + 1;
            int temp1, temp2;
            if (input15 < 0) input15 = input15 + 0x100;
            Log.e("Security", "I am in encryptAESrotate" + input15);
            // The low nibble is the left rotation and the high nibble the swap position. Example:
            // byte 15 = 0x24 gives 37, so temp1 = 5 and temp2 = 2: newString[i] = rotString[(i +
            // 5) mod 16], then positions 2 and 3 swap.
            temp1 = input15 % 16;                 //remainder
            temp2 = input15 / 16;        //quotient
            for (int i = 0; i < 16; i++) {
                if (i + temp1 < 16) {
                    Log.e("Security", "temp1=" + temp1);
                    Log.e("Security", "i=" + i);
                    newString[i] = rotString[i + temp1];
                } else newString[i] = rotString[i + temp1 - 16];
            }
            byte[] exchange = new byte[1];
            // Positions 0-14 swap with their right neighbour; position 15 swaps with position 0.
            if (temp2 < 15) {
                exchange[0] = newString[temp2];
                newString[temp2] = newString[temp2 + 1];
                newString[temp2 + 1] = exchange[0];
            }

            else {
                exchange[0] = newString[temp2];
                newString[temp2] = newString[0];
                newString[0] = exchange[0];
            }
            // Runs after the rotation and swap, so plaintext bytes 4 and 5 always end at key
            // positions 0 and 15.
            newString[0] = inputbytes[4];
            newString[15] = inputbytes[5];

            // The key depends on key[0..3] and on plaintext bytes 4, 5 and 15, so the same key
            // with different plaintext can give a different AES key.
            SecretKeySpec skeySpec = new SecretKeySpec(newString, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(inputbytes);
            System.out.print("encryptAESrotate Encrypted string: ");
            StringBuilder sb1 = new StringBuilder();

            for (byte b : encrypted) {
                sb1.append(String.format("%02X ", b));
            }
            System.out.print(sb1.toString());
            System.out.println("");
            return encrypted;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Restores the shared offsets, flag and length to their start values; the buffer's bytes are
     * left in place.
     */
    public static void reset() {
        readOffset = 0;
        writeOffset = 0;
        ready = false;
        packetLength = 0;
    }

    /**
     * Example: 3 data bytes give an 11-byte body, 13 bytes with the CRC, and at least 16 bytes
     * once escape adds three frame bytes plus one per escaped byte.
     */
    public static byte[] buildFrame(byte byte0,
                                    byte byte1, byte byte2, byte byte3, int package_index,
                                    int totalLength, byte[] data) {
        //append 8 to data length to account for the 8 bytes header
        byte[] buf = new byte[data.length + 8];

        // Packet Header
        buf[0] = byte0;
        buf[1] = byte1;
        buf[2] = byte2;
        buf[3] = byte3;
        // package_index and totalLength are stored big-endian in two bytes each; higher bits are
        // dropped, so 70000 is stored as 4464.
        buf[4] = (byte) ((package_index >> 8) & 0xFF);
        buf[5] = (byte) (package_index & 0xFF);
        buf[6] = (byte) ((totalLength >> 8) & 0xFF);
        buf[7] = (byte) (totalLength & 0xFF);

        for (int i = 0; i < data.length; i++)
            buf[i + 8] = data[i];

        // The CRC covers header and data only, not the frame and escape bytes added later.
        int crc = CryptoUtils.crc16(buf);

        byte[] tempBuffer = new byte[buf.length + 2];

        for (int i = 0; i < buf.length; i++)
            tempBuffer[i] = buf[i];

        tempBuffer[tempBuffer.length - 1] = (byte) (crc & 0xFF);
        // The CRC's high byte comes before its low byte at the end of the body.
        tempBuffer[tempBuffer.length - 2] = (byte) ((crc >> 8) & 0xFF);

        // Escaping runs after the CRC is added, so CRC bytes equal to frameByte or escapeByte are
        // escaped as well.
        return CryptoUtils.escape(tempBuffer);
    }


}
