/*
 * Writes a single-frame GIF89a image, with one global palette and a transparent colour index, to
 * the wrapped stream. writeGif drives the steps in file order: header, logical screen with
 * palette, graphic control extension, image descriptor with pixel codes, then trailer. Each pixel
 * is written as its own uncompressed code, with clear codes inserted often enough that the code
 * width never has to grow. writeImageData packs those codes into 255-byte sub-blocks inside the
 * shared buffer.
 */
package com.pelvaro.wing.core.xmlclient.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**

Writes GIF images to an output stream.

*/
public class GifGenerator extends DataOutputStream
   {
   static final byte HEADER[] = new byte[] {'G','I','F','8','9','a'};

   // Terminatation block value.
   private static final int TERMINATION_BLOCK_VALUE = 0;

   // Screen data bits.
   private static final int GLOBAL_COLOR_TABLE_BIT  = 0x80;
   private static final int GLOBAL_COLOR_TABLE_SORTED_BIT = 1<<3;
   private static final int THREE_BIT_MASK          = 0x7;
   private static final int COLOR_RESOLUTION_OFFSET = 4;

   // own globals
   private int colorResolution;
   private int globalColorTableSize;
   private int backgroundColor = 0;
   private int pixelAspect = 0;
   private int [] globalColorTable;


   // Graphic control block values.
   private static final int EXTENSION_CODE      = 0x21;
   private static final int GRAPHIC_CONTROL_LABEL = 0xf9;
   private static final int GRAPHIC_CONTROL_BLOCK_SIZE = 4;
   private static final int GRAPHIC_CONTROL_TRANSPARENCY = 1;

   // Image descriptor block values.
   private static final int IMAGE_SEPARATOR = 0x2c;
   private static final int LOCAL_COLORS_BIT = 0x80;
   private static final int INTERLACE_BIT = 0x40;
   private static final int COLORS_SORTED_BIT = 0x20;

   // Block terminator values.
   private static final int GIF_TRAILER = 0x3b;

   // Used for dispersing bytes.
   private byte [] buffer = new byte [256];

   public GifGenerator(OutputStream out)
      {
      super(out);
      }

   private void setPalette(int [] rgbPalette)
      {
      int size = rgbPalette.length;
      globalColorTableSize = 0;

      // Counts halvings to get N, the GIF size field, where the table holds 2^(N+1) entries: 16
      // colours give N=3 (16 entries), and 5 colours give N=2 (8 entries, 3 of them padding).
      for (int i = size - 1; i > 1; i >>= 1) ++globalColorTableSize;
      globalColorTable = new int[size];

      System.arraycopy(rgbPalette, 0, globalColorTable, 0, size);
      }

   /**
    * Little-endian, as GIF requires for 16-bit fields.
    */
   private final void writeGifShort(int value) throws IOException
      {
      buffer[0] = (byte)value;
      buffer[1] = (byte)(value >> 8);
      write(buffer,0,2);
      }

   public final void write(byte[] bytes) throws IOException
      {
      write(bytes,0,bytes.length);
      }

   private void writeRGB(int rgb) throws IOException
      {
      buffer[0] = (byte)(rgb >> 16);
      buffer[1] = (byte)(rgb >> 8);
      buffer[2] = (byte)rgb;
      write(buffer,0,3);
      }

   private void writeScreenData(int width, int height) throws IOException
      {
      // Write the logical screen width and height.
      writeGifShort(width);
      writeGifShort(height);

      // Global RGB palette, padded with black entries to the table size.
         {
         // Packed field holding the table-present flag, colorResolution in the bits from 4 upward,
         // and the table size N in the low bits.
         writeByte((byte)(GLOBAL_COLOR_TABLE_BIT | (colorResolution << COLOR_RESOLUTION_OFFSET) | globalColorTableSize));
         writeByte((byte)backgroundColor);
         writeByte((byte)pixelAspect);

         int i = 0;
         int colorCount = globalColorTable.length;
         int entryCount = 1 << (globalColorTableSize + 1);// 0:2, 1:4, 2:8, 3:16
         for (; i < colorCount;)
            {
            writeRGB(globalColorTable[i++]);
            }// for

         // Zero
         buffer[0] = buffer[1] = buffer[2] = 0;

         // Writes entryCount minus colorCount black entries, for example 3 for a 5-colour palette
         // in an 8-entry table.
         for (; i++ < entryCount;)
            {
            write(buffer, 0, 3);
            }// for
         }

      }

   private void writeGraphicControlExtension(int transparentIndex) throws IOException
      {
      // Write graphic control block.
      writeByte(EXTENSION_CODE);
      writeByte(GRAPHIC_CONTROL_LABEL);
      writeByte(GRAPHIC_CONTROL_BLOCK_SIZE);
      // Flags byte 1 marks transparentIndex as transparent; the zero that follows is the frame
      // delay.
      writeByte(GRAPHIC_CONTROL_TRANSPARENCY);
      writeGifShort(0);
      writeByte((byte)transparentIndex);
      writeByte(TERMINATION_BLOCK_VALUE);
      }

   private void writeImage(int width, int height, byte [] imageData) throws IOException
      {
      // Write Image decriptor block.
      writeByte(IMAGE_SEPARATOR);
      writeGifShort(0); // Screen position
      writeGifShort(0);
      writeGifShort(width); // Image size
      writeGifShort(height);
      writeByte(0);// No local color table

      // Write image data.
      int minCodeSize = colorResolution==0 ? 2 : colorResolution + 1;
      int clearCode = (1 << minCodeSize);
      int initCodeSize = minCodeSize + 1;
      int eofCode = clearCode + 1;
      int t[] = {1, 0};// buffer index, bit location

      // compute clear interval
      int clearInterval = ((clearCode << 1) - (clearCode + 2));
      int codesUntilClear = clearInterval;

      writeByte((byte)(initCodeSize-1));
      writeImageData(clearCode, initCodeSize, t);
      for (int w = 0; w < imageData.length; w++)
         {
         if (--codesUntilClear == 0)
            {
            writeImageData(clearCode, initCodeSize, t);
            codesUntilClear = clearInterval;
            }// if

         writeImageData(imageData[w] & 0xff, initCodeSize, t);
         }

      writeImageData(eofCode, initCodeSize, t);
      // t[0] is the next free byte; if no bits were used in it, that byte is left out of the
      // block. The length byte goes in buffer[0] and is written together with the block.
      int blockSize = t[0];

      if (0 == t[1])
         {
         --blockSize;
         }
      buffer[0] = (byte)blockSize;

      write(buffer, 0, blockSize + 1);
      writeByte(TERMINATION_BLOCK_VALUE);
      }

   /**
    * Appends one code least-significant bit first. t[0] is the next buffer index, starting at 1
    * because index 0 is reserved for the length, and t[1] is the number of bits already used
    * there. A partly filled byte is reread from the buffer, so nothing else may write the buffer
    * between calls. For example, a 3-bit code with 6 bits used puts its low 2 bits in that byte
    * and its top bit in the next, leaving t[1] = 1.
    */
   private void writeImageData(int data, int codeSize, int [] t) throws IOException
      {
      int packIndex = t[0];
      int bitLocation = t[1];

      int tmpbuf = (0 == bitLocation ? 0 : buffer[packIndex] & 0xff);
      int bitLocation2 = 0;
      while(codeSize > 0)
         {
         bitLocation2 = 8 - bitLocation;
         int bitsLeft = codeSize - bitLocation2;
         if (bitsLeft >= 0)
            {
            buffer[packIndex++] = (byte)(tmpbuf | (data << bitLocation));

            data = data >> bitLocation2;// drop the bits already written

            tmpbuf = 0;
            bitLocation = 0;
            codeSize = bitsLeft;

            // A full 255-byte sub-block is written with its length byte, and packing restarts at
            // index 1.
            if (packIndex >= 256)
               {
               // flush
               buffer[0] = (byte)0xFF;
               write(buffer);
               packIndex = 1;
               }
            }
         else
            {
            buffer[packIndex] = (byte)(tmpbuf | (data << bitLocation));
            bitLocation = bitLocation + codeSize;

            break;
            }
         }

      t[0] = packIndex;
      t[1] = bitLocation;
      }


   /**
    * imageData holds one palette index per pixel, row by row. Height is its length divided by
    * width, rounding down, and a zero width throws ArithmeticException.
    */
   public void writeGif(int width, byte [] imageData, int [] rgbPalette, int transparentIndex) throws IOException
      {
      setPalette(rgbPalette);
      // If the transparent index lies past the palette table, codes get one more bit so that index
      // can still be encoded; for example, 16 colours and index 20 give colorResolution 4 instead
      // of 3.
      colorResolution = transparentIndex < (1 << (globalColorTableSize+1)) ?
         globalColorTableSize : globalColorTableSize+1;
      write(HEADER);

      // Create logical screen data.
      int height = imageData.length / width;
      writeScreenData(width, height);
      // Create graphic control extension data.
      writeGraphicControlExtension(transparentIndex);
      // Create image descriptor data.
      writeImage (width, height, imageData);
      writeByte(GIF_TRAILER);
      }

   }
