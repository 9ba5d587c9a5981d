package com.pelvaro.wing;

/**
 * A 4 bits per pixel icon.
 */
public class Icon4Bpp extends Icon {

    public Icon4Bpp(byte[] data, int size) {
        super(data, size);
    }
}
