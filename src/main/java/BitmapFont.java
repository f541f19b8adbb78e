import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BitmapFont
{
    private byte resourceIndex;
    private Image pageImage;  // Image of the character glyphs, tinted with the glyph color.
    private Image shadowImage;
    private boolean fixedWidth;  // Indicates whether characters have the same width.
    private int glyphWidth;  // Width of a character glyph (in pixels).
    private int glyphHeight;  // Height of a character glyph (in pixels).
    private int ascent;  // The distance (in pixels) from the line origin to the top of the glyphs.
    private int spacing;  // Extra horizontal white space (in pixels) between characters.
    private int padding;  // Extra vertical white space (in pixels) between lines.
    private int spaceWidth;  // The width (in pixels) of the space character.
    private int styleFlags;  // Style flags: 1 bold, 2 italic, 4 underline, 8 shadow.
    private int color;  // Tint color of the glyphs, also used for underlines.
    private int shadowColor;
    private int columns;  // Amount of columns on the image.
    private int extraWidth = 0;  // Additional horizontal white space (in pixels) for bold characters.
    private byte widths[];  // Widths of the character glyphs.
    private String charset;  // String of the characters supported by the font.

    
    /**
     * Creates a bitmap font.
     */
    public BitmapFont(byte resourceIndex, byte widths[], int height, int ascent, int spacing, int padding, int spaceWidth, String charset)
    {
        this.resourceIndex = resourceIndex;

        this.glyphHeight = height;
        this.ascent = ascent;
        this.spacing = spacing;
        this.padding = padding;
        this.spaceWidth = spaceWidth;
        this.charset = charset;
        
        styleFlags = 0;
        color = 0;

        if (widths.length == 1)
        {
            glyphWidth = widths[0];
            this.widths = null;
            fixedWidth = true;
        }
        else
        {
            glyphWidth = 0;
            this.widths = widths;
        }

        int length = charset.length();

        Image image = ConcreteApplication.gameView.loadImage(this.resourceIndex);
        int imageWidth = image.getWidth();

        // Calculate the number of glyph columns on the image.
        if (fixedWidth)
            columns = imageWidth / glyphWidth;
    }

    /**
     * Sets the color used to tint the character glyphs.
     */
    public void setColor(int newColor)
    {
        if (color != newColor)
        {
            color = newColor;
            if (newColor == 0)
            {
                pageImage = null;
            }
            else
            {
                Image image = loadImage(newColor);  // This may return null.
                if (image != null)
                    pageImage = image;
            }
        }
    }
    
    /**
     * Sets the color used to tint the shadow.
     */
    public void setShadowColor(int newColor)
    {
        if (shadowColor != newColor)
        {
            shadowColor = newColor;
            if (newColor == 0)
            {
                shadowImage = null;
            }
            else if (newColor == color)
            {
                shadowImage = pageImage;
            }
            else
            {
                Image image = loadImage(newColor);  // This may return null.
                if (image != null)
                    shadowImage = image;
            }
        }
    }

    /**
     * Sets text style flags.
     */
    public void setStyle(int style)
    {
        styleFlags = style;
        extraWidth = 0;
        if ((style & 1) != 0)  // bold
             extraWidth++;
    }
    
    /**
     * Returns the distance from one line origin to another.
     */
    public int getLineHeight()
    {
        return glyphHeight + padding;
    }
    
    /**
     * Returns the index of a character in the charset.
     */
    public int indexOf(char c)
    {
        try
        {
            return charset.indexOf(c);
        }
        catch (IndexOutOfBoundsException x)
        {
            return -1;
        }
    }
    
    /**
     * Returns the distance from the line origin to the top the font.
     */
    public int getAscent()
    {
        return ascent + padding;
    }

    /**
     * Displays a string of characters in this font.
     */
    public int drawString(Graphics graphics, String string, int x, int y, int anchor)
    {
        return drawSubstring(graphics, string, 0, string.length(), x, y, anchor);
    }
    
    /**
     * Displays a sub-string of string of characters in this font.
     */
    public int drawSubstring(Graphics graphics, String string, int start, int end, int x, int y, int anchor)
    {
        x = alignHorizontal(string, start, end, x, anchor);
        y = alignVertical(y, anchor);
        for (int i = start; i < end; i++)
        {
            char c = string.charAt(i);
            int advance = drawChar(graphics, c, x, y) + spacing;

            if ((styleFlags & 4) != 0 && spacing > 0)  // underline
            {
                // Draw underline of the character spacing.
                graphics.setColor(color);
                int lineY = y + glyphHeight - 1;
                graphics.drawLine(advance - spacing, lineY, advance - 1, lineY);
            }
            x = advance;
        }
        return x;
    }
    
    /**
     * Returns horizontal coordinate of the upper-left corner of the full string's bounding rectangle.
     */
    private int alignHorizontal(String string, int start, int end, int x, int anchor)
    {
        if ((anchor & Graphics.RIGHT) != 0)
            x -= substringWidth(string, start, end - start);
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= substringWidth(string, start, end - start) / 2;
        return x;
    }
        
    /**
     * Returns vertical coordinate of the upper-left corner of the full string's bounding rectangle.
     */
    private int alignVertical(int y, int anchor)
    {
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= glyphHeight;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= getAscent() / 2;
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= getAscent();
        return y;
    }

    /**
     * Displays a character in this font.
     * Returns horizontal coordinate of the next character.
     */
    public int drawChar(Graphics graphics, char c, int x, int y)
    {
        y += padding;
        
        int charSpaceWidth = spaceWidth;  // The width of a space character.
        int charWidth;  // The width of a character.

        if (c == ' ')  // character is space?
        {
            if ((styleFlags & 4) != 0)  // underline
            {
                // Draw underline for the space character.
                graphics.setColor(color);
                int lineY = y + glyphHeight - 1;
                graphics.drawLine(x, lineY, x + charSpaceWidth - 1, lineY);
            }
            return x + charSpaceWidth;
        }

        int index = indexOf(c);
        if (index < 0)  // character isn't exists?
            return x;

        int offsetX;  // Left corner of the character on the image.
        int offsetY;  // Top corner of the character on the image.

        // Defines offset and width of the character.
        if (fixedWidth)
        {
            offsetX = (index % columns) * glyphWidth;
            offsetY = (index / columns) * glyphHeight;
            charWidth = fixedWidth ? glyphWidth : widths[index];
        }
        else
        {
            offsetX = 0;
            offsetY = index * glyphHeight;

            charWidth = fixedWidth ? glyphWidth : widths[index];
        }

        int advance = charWidth + extraWidth;  // The distance from character origin to the next character origin.
        
        if (pageImage == null)
            pageImage = ConcreteApplication.gameView.loadImage(resourceIndex);
        if ((styleFlags & 8) != 0 && shadowImage == null)  // shadow
            shadowImage = ConcreteApplication.gameView.loadImage(resourceIndex);
        if ((styleFlags & 3) == 0)  // neither bold nor italic
        {
            // Draw shadow to the character glyph in eight directions.
            if ((styleFlags & 8) != 0)
            {
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x - 1, y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x    , y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 1, y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x - 1, y    , (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 1, y    , (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x - 1, y + 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x    , y + 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 1, y + 1, (Graphics.LEFT|Graphics.TOP));
            }

            // Finally, draw character glyph itself.
            graphics.drawRegion(pageImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if ((styleFlags & 2) != 0)  // italic
        {
            int halfHeight = glyphHeight / 2;  // Half of the glyph's height (in pixels).

            // Draw the shadow of the top and bottom halves separately.
            if ((styleFlags & 8) != 0)
            {
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x    , y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 1, y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x    , y    , (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x - 1, y + halfHeight    , (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x - 1, y + 1 + halfHeight, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x    , y + 1 + halfHeight, (Graphics.LEFT|Graphics.TOP));

                if ((styleFlags & 1) != 0)  // bold
                {
                    graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 3, y - 1, (Graphics.LEFT|Graphics.TOP));
                    graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 3, y    , (Graphics.LEFT|Graphics.TOP));
                    graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x + 2, y + halfHeight    , (Graphics.LEFT|Graphics.TOP));
                    graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x + 2, y + 1 + halfHeight, (Graphics.LEFT|Graphics.TOP));
                }
                else
                {
                    graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 2, y - 1, (Graphics.LEFT|Graphics.TOP));
                    graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 2, y    , (Graphics.LEFT|Graphics.TOP));
                    graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x + 1, y + halfHeight    , (Graphics.LEFT|Graphics.TOP));
                    graphics.drawRegion(shadowImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x + 1, y + 1 + halfHeight, (Graphics.LEFT|Graphics.TOP));
                }
            }

            graphics.drawRegion(pageImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 1, y, (Graphics.LEFT|Graphics.TOP));
            graphics.drawRegion(pageImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x, y + halfHeight, (Graphics.LEFT|Graphics.TOP));
                    
            if ((styleFlags & 1) != 0)  // bold
            {
                // Draw the bold copy of each half separately.
                graphics.drawRegion(pageImage, offsetX, offsetY, charWidth, halfHeight, Sprite.TRANS_NONE, x + 2, y, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(pageImage, offsetX, offsetY + halfHeight, charWidth, halfHeight, Sprite.TRANS_NONE, x + 1, y + halfHeight, (Graphics.LEFT|Graphics.TOP));
            }
        }
        else  // style is bold
        {
            // Draw the shadow to character glyph.
            if ((styleFlags & 8) != 0)
            {
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x - 1, y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x    , y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 2, y - 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x - 1, y    , (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 2, y    , (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x - 1, y + 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x    , y + 1, (Graphics.LEFT|Graphics.TOP));
                graphics.drawRegion(shadowImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 2, y + 1, (Graphics.LEFT|Graphics.TOP));
            }
            // Draw the character itself.
            graphics.drawRegion(pageImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x, y, (Graphics.LEFT|Graphics.TOP));
            graphics.drawRegion(pageImage, offsetX, offsetY, charWidth, glyphHeight, Sprite.TRANS_NONE, x + 1, y, (Graphics.LEFT|Graphics.TOP));
        }
        if ((styleFlags & 4) != 0)  // underline
        {
            // Draw underline to character glyph.
            graphics.setColor(color);
            int lineY = y + glyphHeight - 1;
            graphics.drawLine(x, lineY, x + advance - 1, lineY);
        }
        return x + advance;
    }

    /**
     * Returns width of character.
     */
    public int charWidth(char c)
    {
        if (c == ' ')
            return spaceWidth + spacing;
        if (fixedWidth)
            return glyphWidth + extraWidth + spacing;

        int index = indexOf(c);
        if (index < 0)
            return 0;
        return widths[index] + extraWidth + spacing;
    }
    
    /**
     * Returns width of string's bounding rectangle.
     */
    public int stringWidth(String string)
    {
        return substringWidth(string, 0, string.length());
    }
    
    /**
     * Returns width of the specified sub-string's bounding rectangle.
     */
    public int substringWidth(String string, int offset, int len)
    {
        int width = 0;
        for (int i = offset; i < offset + len; i++)
            width += charWidth(string.charAt(i));
        return width;
    }
    
    /**
     * Loads the font image and tints its palette with the specified color.
     */
    private Image loadImage(int newColor)
    {
        int chunkOffset;

        byte bytes[] = null;
        byte buffer[] = new byte[128];
        int dataLength = 0;

        InputStream inputStream = getClass().getResourceAsStream("/" + BowlingCanvas.imageFileNames[resourceIndex]);
        DataInputStream inputData = new DataInputStream(inputStream);
        
        try
        {
            int k = 0;
            while ((k = inputData.read(buffer, 0, 128)) > 0)
            {
                if (bytes == null)
                    bytes = new byte[k];
                else
                {
                    byte grown[] = new byte[dataLength + k];
                    System.arraycopy(bytes, 0, grown, 0, dataLength);
                    bytes = grown;
                }
                System.arraycopy(buffer, 0, bytes, dataLength, k);
                dataLength += k;
            }

            if (!chunkTypeMatches(bytes, 0, ""))
            {
                System.err.println("Image " + resourceIndex + " isn't a PNG file");
                return null;
            }

            chunkOffset = findChunk(bytes, 8, "PLTE");
            if (chunkOffset < 0)
            {
                System.err.println("Image " + resourceIndex + " hasn't palette");
                return null;
            }

            tintPalette(bytes, chunkOffset, newColor);

            return Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try { inputStream.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Returns the offset of the chunk of the specified type in the PNG image, or -1 if not found.
     */
    private int findChunk(byte bytes[], int offset, String chunk)
    {
        try
        {
            do
            {
                int length = readInt(bytes, offset);
                if (chunkTypeMatches(bytes, offset + 4, chunk))
                    return offset;
                offset += 8 + length + 4;
            }
            while (true);
        }
        catch (Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Returns whether chunk type matches a specified type or not.
     */
    private boolean chunkTypeMatches(byte bytes[], int offset, String chunk)
    {
        for (int i = 0; i < chunk.length(); i++)
            if ((byte)chunk.charAt(i) != bytes[i + offset])
                return false;
        return true;
    }

    /**
     * Extracts integer from the bytes array.
     */
    private int readInt(byte bytes[], int offset)
    {
        return (bytes[offset++] << 24) | (bytes[offset++] << 16 & 0xff0000) | bytes[offset++] << 8 & 0xff00 | bytes[offset] & 0xff;
    }

    /**
     * Writes integer in the bytes array.
     */
    private void writeInt(byte bytes[], int offset, int value)
    {
        bytes[offset++] = (byte)((value & 0xff000000) >>> 24);
        bytes[offset++] = (byte)((value & 0x00ff0000) >>> 16);
        bytes[offset++] = (byte)((value & 0x0000ff00) >>> 8);
        bytes[offset  ] = (byte)((value & 0x000000ff));
    }
    
    /**
     * Tints the colors in the palette of the PNG image.
     */
    private void tintPalette(byte[] bytes, int offset, int newColor)
    {
        int length = readInt(bytes, offset);
        int pos = offset + 8;
        int r = (newColor & 0x00ff0000) >>> 16;
        int g = (newColor & 0x0000ff00) >>> 8;
        int b = (newColor & 0x000000ff);
        int n = length / 3;
        for (int i = 0; i < n; i++)
        {
            int intensity = ((bytes[pos + 0] & 0xff) + (bytes[pos + 1] & 0xff) + (bytes[pos + 2] & 0xff)) / 3;
            bytes[pos++] = (byte)(r + intensity * (255 - r) / 255);
            bytes[pos++] = (byte)(g + intensity * (255 - g) / 255);
            bytes[pos++] = (byte)(b + intensity * (255 - b) / 255);
        }

        // Calculate CRC32 for the chunk.
        int crc32 = crc32(bytes, offset + 4, length + 4);
        writeInt(bytes, offset + 8 + length, crc32);
    }
    
    /**
     * Returns the CRC32 checksum of the specified data.
     */
    public static int crc32(byte[] bytes, int offset, int length)
    {
        int value = -1;
        while (length-- != 0)
        {
            int data = (value ^ bytes[offset++]) & 0xff;
            for (int i = 8; i > 0; i--)
            {
                if ((data & 1) == 1)
                    data = (data >>> 1) ^ 0xedb88320;
                else
                    data = (data >>> 1);
            }
            value = (value >>> 8) ^ data;
        }
        return ~value;
    }

}
