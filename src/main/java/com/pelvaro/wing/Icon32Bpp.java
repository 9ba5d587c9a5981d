package com.pelvaro.wing;

/**
 * A 32 bits per pixel icon.
 */
public class Icon32Bpp extends Icon {

    public Icon32Bpp(byte[] data, int size) {
        super(data, size);
    }
}
