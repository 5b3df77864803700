/*
 * Draws text along any direction, one character at a time. Each character is drawn upright into an
 * offscreen image. Its pixels are read back, mapped with 8.8 fixed-point stepping into a square
 * ARGB buffer, and that buffer is drawn with alpha onto the Graphics set by setTarget. Only the
 * Font constructor prepares the image, buffers and baseline that drawText needs, and setTarget
 * must be called first. Static helpers also read little-endian 3- or 4-byte integers from a byte
 * array.
 */
package prirotor.map.draw;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p> A renderer for text in multiple directions (rotated text). </p>
 */
public final class GlyphRenderer {
  private int bufferSize, glyphWidth, glyphHeight, baseline, mode, color;
  private boolean antialias;
  private Font font;
  private Graphics target, graphics;
  private Image glyphImage;

  private int[] outlineBuffer, glyphPixels;

  public GlyphRenderer(Font font) {
    mode = 0; antialias = true; color = 0;
    this.font = font;
    glyphWidth = font.charWidth('M');
    glyphHeight = font.getHeight();
    // The buffer side is the diagonal of the 'M' cell, so a rotated glyph fits. Example: width 10
    // and height 14 give sqrt(296), truncated to 17.
    bufferSize = (int) Math.sqrt(glyphWidth * glyphWidth + glyphHeight * glyphHeight);
    glyphPixels = new int[glyphWidth * glyphHeight];
    outlineBuffer = new int[bufferSize * bufferSize];
    glyphImage = Image.createImage(bufferSize, bufferSize);
    graphics = glyphImage.getGraphics();
    graphics.setFont(font);
    baseline = measureBaseline();
  }

  /**
   * Draws 'M' with its baseline at the cell bottom and finds the topmost inked row y. It returns
   * half the ink height, (glyphHeight - y + 1) / 2; drawText adds this to the cell centre to
   * centre the ink vertically. Example: height 14, ink from row 4, gives 5.
   */
  private int measureBaseline() {
    int measuredBaseline;
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, glyphImage.getWidth(), glyphImage.getHeight());
    graphics.setColor(0);
    graphics.drawChar('M', 0, glyphHeight, Graphics.BASELINE | Graphics.LEFT);
    glyphImage.getRGB(glyphPixels, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);
    measured : {
      for (int y = 0; y < glyphHeight - 1; y++) {
      for (int x = glyphWidth - 1; x >= 0; x--) {
        // getRGB returns opaque white as 0xFFFFFFFF, so any other value is ink.
        if (glyphPixels[x + glyphWidth * y] != 0xFFFFFFFF) {
          measuredBaseline = (glyphHeight - y + 1) / 2;
          break measured;
        }
      }
      }
      // Used when no ink is found above the last row: a quarter of the font height, rounded up.
      measuredBaseline = (font.getHeight() + 3) / 4;
    }
    return measuredBaseline;
  }

  /**
   * <p>Draws the specified text at the specifed position with the current colour.</p>
   * <p>The method can render the text in multiple directions by giving the slope of the
   * text direction. Pass (256,0) as (slopeX,slopeY) to draw horizontal text.</p>
   *
   * @param string the string to render into target
   * @param x the x position of the centre of the string
   * @param y the y position of the centre of the string
   * @param slopeX the x component of the direction vector (the horizontal movement vector of the given text)
   * @param slopeY the y component of the direction vector (the vertical movement vector of the given text)
   */
  public final void drawText(String string, int x, int y, int slopeX, int slopeY) {
    int stringLength;
    if (((stringLength = string.length()) == 0)) {
      return;
    }

    // Forces full alpha so the buffer pixels are opaque where written.
    color = target.getColor() | 0xFF000000;
    // Slanted text uses mode 3, which spreads each pixel over four cells. Mode 1, handled by the
    // default case, is used when either component is under 32: within about 7 degrees of an axis
    // for a slope of length 256.
    if (antialias) {
      mode = 3;
      if (Math.abs(slopeX) < 32 || Math.abs(slopeY) < 32)
        mode = 1;
    }

    int originX, originY, totalLength; totalLength = 0;
    int[] charWidths = new int[stringLength];
    {
      int i;
      for (i = 0; i < stringLength; i++) {
        totalLength += charWidths[i] = font.charWidth(string.charAt(i));
      }
    }
    // Origins are 8.8 fixed point and start half the string's advance back along the slope,
    // centring the string. Example: widths 6 and 7, slope (256, 0), x 50 give 12800 - 1664 =
    // 11136, that is 43.5 pixels.
    originY = (y << 8) - (slopeY * totalLength) / 2;
    int slopeCorrectedX, slopeCorrectedY;
    originX = (x << 8) - (slopeX * totalLength) / 2;
    int penX, penY;
    int charIndex, charCode;
    // The pen advances by each character's width times the slope. Each buffer is drawn at the
    // character's centre, pen plus half its advance, minus half the buffer.
    for (charIndex = 0; charIndex < stringLength; originX += slopeX * charWidths[charIndex], originY += slopeY * charWidths[charIndex], charIndex++) {
      charCode = string.charAt(charIndex);
      /* clear the buffer */
      int q = outlineBuffer.length;
      int tmpPenX, tmpPenY;
      for (int i = 0; i < q; i++) {
        outlineBuffer[i] = 0;
      }
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, glyphImage.getWidth(), glyphImage.getHeight());
      graphics.setColor(0);
      // Centres the character horizontally within the 'M' cell.
      graphics.drawChar((char)charCode, glyphWidth / 2 - charWidths[charIndex] / 2, glyphHeight / 2 + baseline,
                        Graphics.BASELINE | Graphics.LEFT);
      glyphImage.getRGB(glyphPixels, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);

      /* render the glyph into the buffer with rotation */
      switch (mode) {
        case 2: {
          for (tmpPenX = (bufferSize / 2) * 256 - glyphWidth / 2 * slopeX +
                         glyphHeight / 2 * slopeY + 128,
               tmpPenY = (bufferSize / 2) * 256 - glyphWidth / 2 * slopeY -
                         glyphHeight / 2 * slopeX + 128, penY = 0; penY < glyphHeight;
               penY++, tmpPenX -= slopeY, tmpPenY += slopeX) {
            for (penX = 0, slopeCorrectedX = tmpPenX, slopeCorrectedY = tmpPenY; penX < glyphWidth;
                 penX++, slopeCorrectedX += slopeX, slopeCorrectedY += slopeY) {
              if (glyphPixels[penX + glyphWidth * penY] < -0x800000) {
                outlineBuffer[((slopeCorrectedY - slopeY / 8) >> 8) * bufferSize +
                              ((slopeCorrectedX - slopeX / 8) >> 8)] = color;
                outlineBuffer[((slopeCorrectedY + slopeY / 8) >> 8) * bufferSize +
                              ((slopeCorrectedX + slopeX / 8) >> 8)] = color;
              }
            }
          }
          break;
        }
        case 3: {
          // Rows start at the buffer centre less half the glyph along the slope and half its
          // height across it, plus 128 for pixel centres. Each column steps by (slopeX, slopeY)
          // and each row by (-slopeY, slopeX). With (256, 0) and width 10, the first pixel lands
          // five columns left of centre.
          for (tmpPenX = (bufferSize / 2) * 256 - glyphWidth / 2 * slopeX +
                         glyphHeight / 2 * slopeY + 128,
               tmpPenY = (bufferSize / 2) * 256 - glyphWidth / 2 * slopeY -
                         glyphHeight / 2 * slopeX + 128, penY = 0; penY < glyphHeight;
               penY++, tmpPenX -= slopeY, tmpPenY += slopeX) {
            for (penX = 0, slopeCorrectedX = tmpPenX, slopeCorrectedY = tmpPenY; penX < glyphWidth;
                 penX++, slopeCorrectedX += slopeX, slopeCorrectedY += slopeY) {
              // Opaque pixels read as negative ints, so this keeps those whose red part is below
              // 0xA0; the default case uses 0xB0.
              if (glyphPixels[penX + glyphWidth * penY] < -0x600000) {
                // Bilinear spread: the four weights come from the 8-bit fractions and total 65536.
                // Example: fractions 0x40 and 0x80 add 96, 96, 32 and 32 to alpha.
                blendPixel(outlineBuffer,
                           (slopeCorrectedY >> 8) * bufferSize + (slopeCorrectedX >> 8),
                           (256 - (slopeCorrectedY & 0xff)) *
                           (256 - (slopeCorrectedX & 0xff)), color & 0x00FFFFFF);
                blendPixel(outlineBuffer,
                           (slopeCorrectedY >> 8) * bufferSize + ((slopeCorrectedX + 256) >> 8),
                           (256 - (slopeCorrectedY & 0xff)) *
                           (slopeCorrectedX & 0xff), color & 0x00FFFFFF);
                blendPixel(outlineBuffer,
                           ((slopeCorrectedY + 256) >> 8) * bufferSize + (slopeCorrectedX >> 8),
                           (slopeCorrectedY & 0xff) *
                           (256 - (slopeCorrectedX & 0xff)), color & 0x00FFFFFF);
                blendPixel(outlineBuffer,
                           ((slopeCorrectedY + 256) >> 8) * bufferSize + ((slopeCorrectedX + 256) >> 8),
                           (slopeCorrectedY & 0xff) *
                           (slopeCorrectedX & 0xff), color & 0x00FFFFFF);
              }

            }
          }
          break;
        }
        default: {
          for (tmpPenX = (bufferSize / 2) * 256 - glyphWidth / 2 * slopeX +
                         glyphHeight / 2 * slopeY + 128,
               tmpPenY = (bufferSize / 2) * 256 - glyphWidth / 2 * slopeY -
                         glyphHeight / 2 * slopeX + 128, penY = 0; penY < glyphHeight;
               penY++, tmpPenX -= slopeY, tmpPenY += slopeX) {
            for (penX = 0, slopeCorrectedX = tmpPenX, slopeCorrectedY = tmpPenY; penX < glyphWidth;
                 penX++, slopeCorrectedX += slopeX, slopeCorrectedY += slopeY) {
              if (glyphPixels[penX + glyphWidth * penY] < -0x500000) {
                outlineBuffer[(slopeCorrectedY >> 8) * bufferSize +
                              (slopeCorrectedX >> 8)] = color;
              }
            }
          }
          break;
        }
      }
      /* blits the buffer into the destination graphics */
      target.drawRGB(outlineBuffer,
                     0, bufferSize, ( (originX + (slopeX * charWidths[charIndex]) / 2) >> 8) - bufferSize / 2,
                     ( (originY + (slopeY * charWidths[charIndex]) / 2) >> 8) -
                     bufferSize / 2, bufferSize, bufferSize, true);

    }
  }

  /**
   * Adds weight / 256 to the existing alpha, capped at 255, and replaces the colour bits.
   */
  private static void blendPixel(int[] dst, int offset, int weight, int color) {
    int alpha = (dst[offset] >> 24 & 0xff) + (weight >> 8);
    dst[offset] = ( (alpha > 255 ? 255 : alpha) << 24) | color;
  }

  public final void setTarget(Graphics target) {
    this.target = target;
  }

  /**
   * Leaves font, image and buffers unset.
   */
  public GlyphRenderer() {
  }

  public static int readFirstField(final byte[] bytes) {
    return readField(bytes, 0, 3);
  }

  public static int readSecondField(final byte[] bytes) {
    return readField(bytes, 3, 3);
  }

  public static int readThirdField(final byte[] bytes) {
    return readField(bytes, 6, 4);
  }

  /**
   * Little-endian: bytes 01 02 03 give 0x030201. Any length other than 3 reads a fourth byte into
   * the top 8 bits, which can make the result negative.
   */
  private static int readField(final byte[] buffer, final int offset,
                               final int length) {
    int value;
    value = (buffer[offset + 0] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 |
        (buffer[offset + 2] & 0xFF) << 16;
    if (length != 3) {
      value |= (buffer[offset + 3] & 0xFF) << 24;
    }
    return value;
  }

}
