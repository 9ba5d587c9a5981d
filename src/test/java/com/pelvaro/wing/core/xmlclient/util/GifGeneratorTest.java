/*
 * Writes indexed images through GifGenerator into memory and decodes them with javax.imageio,
 * checking that width, height, palette and every pixel index come back unchanged for 2, 16 and 256
 * colours.
 */
package com.pelvaro.wing.core.xmlclient.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class GifGeneratorTest {

    /** Writes the image and checks that javax.imageio reads back its size, palette and pixels. */
    private static void roundTrip(int width, int height, int colours, int transparent) throws Exception {
        int[] palette = new int[colours];
        // Each entry is an RGB value made from its index, and the mask keeps it inside 24 bits.
        for (int i = 0; i < colours; i++) palette[i] = (i * 0x3F1D27 + 0x102030) & 0xFFFFFF;
        byte[] pixels = new byte[width * height];
        // Every index stays below colours; for width 5 and 2 colours, pixel 6 gives (42 + 1) % 2 =
        // 1.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) ((i * 7 + i / width) % colours);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GifGenerator gif = new GifGenerator(bytes);
        gif.writeGif(width, pixels, palette, transparent);
        gif.flush();

        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        String what = colours + " colours: ";
        assertEquals(what, width, img.getWidth());
        assertEquals(what, height, img.getHeight());
        IndexColorModel cm = (IndexColorModel) img.getColorModel();
        // getRGB carries alpha in its top byte, which the transparent index may change, so only
        // the RGB bits are compared.
        for (int i = 0; i < colours; i++) assertEquals(what + "palette " + i, palette[i], cm.getRGB(i) & 0xFFFFFF);
        for (int i = 0; i < pixels.length; i++)
            assertEquals(what + "pixel " + i, pixels[i] & 0xFF, img.getRaster().getSample(i % width, i / width, 0));
    }

    @Test
    public void decodesToSizePaletteAndPixels() throws Exception {
        roundTrip(5, 3, 2, 0);      // smallest code size
        roundTrip(32, 32, 16, 15);  // a 4 bpp icon
        roundTrip(48, 40, 256, 0);  // indices above 127 and many data sub-blocks
    }
}
