package com.pelvaro.wing.util;

import java.util.Base64;

/**
 * Wire encodings of the XML protocols.
 * <ul>
 * <li>A-P: each byte as two letters 'A'..'P', high 4 bits first, e.g. 0x1F gives "BP".</li>
 * <li>XOR: each byte XOR the key (the "ctx1" password encoding); decoding is the same step.</li>
 * <li>Base64: the standard alphabet.</li>
 * </ul>
 */
public final class CitrixCodec {

    private CitrixCodec() {
    }

    public static String encodeAtoP(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append((char) ('A' + ((data[i] >> 4) & 0x0F)));
            sb.append((char) ('A' + (data[i] & 0x0F)));
        }
        return sb.toString();
    }

    public static byte[] decodeAtoP(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = text.charAt(2 * i) - 'A';
            int low = text.charAt(2 * i + 1) - 'A';
            data[i] = (byte) (((high & 0x0F) << 4) | (low & 0x0F));
        }
        return data;
    }

    public static byte[] encodeXOR(byte[] data, byte key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key);
        }
        return out;
    }

    public static byte[] decodeXOR(byte[] data, byte key) {
        return encodeXOR(data, key);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] base64Decode(char[] text) {
        return Base64.getMimeDecoder().decode(new String(text));
    }

    public static char[] b64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }
}
