package com.pelvaro.wing;

/**
 * An application icon: the raw icon bytes as the service sent them and the icon size in pixels.
 */
public abstract class Icon {

    private final byte[] data;
    private final int size;

    protected Icon(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
