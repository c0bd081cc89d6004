/*
 * Draws and measures text for labels that sit in a Sprite's child list or in GameScreen.overlays,
 * and holds each label's position, size, visibility and screen alignment. The static half keeps
 * three system fonts, per-font width tables and a current font index. initFonts must run before
 * setGraphics, setFont, the width methods, drawString or measureText, because they all read those
 * tables. setGraphics binds the Graphics that drawString and setFont draw with, so it must come
 * before drawString. drawString reads inline colour, newline and alignment codes and draws text in
 * runs, and measureText sizes the same markup without drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Label extends LinkedNode {
    /**
     * Applied by setGraphics, restored at the end of drawString, and chosen by a '\t' code whose
     * argument is not a digit.
     */
    public static int foreground;
    public static int strokeStyle = Graphics.SOLID;
    private static Font[] fonts;
    private static int fontIndex = -1;
    private static Graphics currentGraphics;
    /**
     * Width of each character code below 128 for each font, indexed as [font][code]; entry 0 is
     * never filled and stays 0.
     */
    private static byte[][] charWidths;
    /**
     * One width per font that is used for every character at or above 0x80, measured from a single
     * sample character.
     */
    private static int[] wideCharWidths;
    private static int[] fontHeights;
    /**
     * Height of the current font, kept in step by initFonts and setFont; drawString moves down by
     * this much on each '\n'.
     */
    public static int lineHeight;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int keyCode;
    public boolean visible;
    public static int defaultFontIndex;

    /**
     * Shared result that measureText fills when the caller passes null, so each such call
     * overwrites the previous one.
     */
    private static TextSize sizeResult;
    /**
     * Reused by every drawString call; it only grows, to the length of the longest text drawn so
     * far.
     */
    private static char[] charBuffer;

    /**
     * Indexed by the digit after a '\t' code in drawString, so '0' selects the first entry and '9'
     * the last.
     */
    private static final int[] colorPalette = new int[]{
            0x000000, 0x808080, 0x404040, 0xFF, 0xFF00,
            0xFFFF, 0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF};

    public abstract void onDispose();

    public abstract void paintAt(Graphics graphics, int x, int y);

    /**
     * Adds the label to the parent's children, or to GameScreen.overlays when parent is null, and
     * starts it visible.
     */
    public Label(Sprite parent) {
        NodeList list;
        if (parent != null) {
            list = parent.children;
        } else {
            list = GameScreen.overlays;
        }

        list.add(this);
        visible = true;
    }

    /**
     * Sprite.dispose() relies on this unlink to walk its children backwards.
     */
    public final void dispose() {
        unlink();
        onDispose();
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    public final void setX(int x) {
        posX = x;
    }

    public final void setY(int y) {
        posY = y;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Bit 4 puts x at 0; bit 1 or 8 puts the right edge at the screen edge, halved by bit 1 to
     * centre it. With a screen width of 240, a width of 40 and flags 1, x becomes (240 - 40) >> 1
     * = 100. Bit 8 or 1 wins over bit 4 when both are set.
     */
    public final void setAlignment(int flags) {
        int x = posX;
        if ((flags & 4) != 0) {
            x = 0;
        }
        if ((flags & 9) != 0) {
            int diff = GameScreen.width - width;
            if ((flags & 1) != 0) {
                diff >>= 1;
            }
            x = diff;
        }
        posX = x;

        int y = posY;
        if ((flags & 16) != 0) {
            y = 0;
        }
        // 162 is bits 2, 32 and 128. The result is the bottom edge minus GameScreen.softKeyMask
        // unless bit 128 is set, and bit 2 halves it to centre the label.
        if ((flags & 162) != 0) {
            int diff = GameScreen.height - height;
            if ((flags & 128) == 0) {
                diff -= GameScreen.softKeyMask;
            }
            if ((flags & 2) != 0) {
                diff >>= 1;
            }
            y = diff;
        }
        posY = y;
    }

    /**
     * Needs initFonts first, because fontIndex starts at -1 and fonts is null until then.
     */
    public static final void setGraphics(Graphics graphics) {
        currentGraphics = graphics;
        graphics.setColor(foreground);
        graphics.setStrokeStyle(strokeStyle);
        graphics.setFont(fonts[fontIndex]);
    }

    public static final void initFonts() {
        defaultFontIndex = 0;
        // The device's default font size picks index 0, 1 or 2, which matches the small, medium
        // and large order used to fill fonts below.
        int pixelSize = Font.getDefaultFont().getSize();
        if (pixelSize == Font.SIZE_MEDIUM) {
            defaultFontIndex = 1;
        } else if (pixelSize == Font.SIZE_LARGE) {
            defaultFontIndex = 2;
        }

        sizeResult = new TextSize();
        fonts = new Font[3];
        charWidths = new byte[3][128];
        wideCharWidths = new int[3];
        fontHeights = new int[3];

        int i = 0;
        while (i < 3) {
            // pixelSize is reused as scratch: first the size constant for font i, then the
            // character code in the inner loop.
            pixelSize = Font.SIZE_SMALL;
            if (i == 1) {
                pixelSize = Font.SIZE_MEDIUM;
            } else if (i == 2) {
                pixelSize = Font.SIZE_LARGE;
            }

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, pixelSize);
            fonts[i] = font;
            wideCharWidths[i] = font.stringWidth("\u58F9");
            fontHeights[i] = font.getHeight();
            pixelSize = 127;

            // Fills codes 127 down to 1, leaving entry 0 at its default of 0.
            while (pixelSize > 0) {
                charWidths[i][pixelSize] = (byte) font.charWidth((char) pixelSize);
                pixelSize--;
            }

            i++;
        }

        fontIndex = defaultFontIndex;
        lineHeight = fontHeights[fontIndex];
    }

    public static final int getFontHeight(int fontId) {
        return fontHeights[fontId];
    }

    /**
     * Codes below 128 come from the table and all others share the one wide width; unlike
     * measureChars and stringWidth, this takes an explicit font.
     */
    public static final int charWidth(int fontId, char ch) {
        if (ch < '\u0080') {
            return charWidths[fontId][ch];
        } else {
            return wideCharWidths[fontId];
        }
    }

    /**
     * Sums the widths of buf[off] to buf[off + len - 1] in the current font; drawString uses it to
     * size aligned lines and drawn runs.
     */
    private static int measureChars(char[] buf, int off, int len) {
        byte[] widths = charWidths[fontIndex];
        int wide = wideCharWidths[fontIndex];
        int end = off + len;
        int total = 0;

        int i = off;
        while (i < end) {
            char ch = buf[i];
            if (ch < '\u0080') {
                total += widths[ch];
            } else {
                total += wide;
            }
            i++;
        }

        return total;
    }

    /**
     * Sums every character in the current font and reads no control codes, so '\t' and its
     * argument both add their table widths, unlike in measureText.
     */
    public static final int stringWidth(String text) {
        byte[] widths = charWidths[fontIndex];
        int wide = wideCharWidths[fontIndex];
        int total = 0;
        int i = text.length() - 1;

        while (i >= 0) {
            char ch = text.charAt(i);
            if (ch < '\u0080') {
                total += widths[ch];
            } else {
                total += wide;
            }
            i--;
        }

        return total;
    }

    /**
     * Does nothing when the index is unchanged, and otherwise also switches the bound Graphics so
     * later drawString calls use the new font.
     */
    public static final void setFont(int index) {
        if (fontIndex != index) {
            fontIndex = index;
            lineHeight = fontHeights[index];
            if (currentGraphics != null) {
                currentGraphics.setFont(fonts[index]);
            }
        }
    }

    // Control codes: '\t' + digit sets a palette color, '\n' starts a new line,
    // '\r' + l/c/r (upper case also sets the default) changes the alignment.
    public static final void drawString(String text, int x, int y, int maxWidth, int flags) {
        // Printable characters collect in charBuffer and are drawn as one run whenever the colour
        // changes, a line or alignment code appears, or the text ends. Flags 0 draws from x, 1
        // centres each line within maxWidth, and any other value aligns it right. A '\t' or '\r'
        // must be followed by its argument character, or charAt throws.
        int len = text.length();
        if (charBuffer == null || charBuffer.length < len) {
            charBuffer = new char[len];
        }

        Graphics graphics = currentGraphics;
        char[] buf = charBuffer;
        int bufLen = 0;
        int pos = 0;
        int startX = x;
        int curColor = foreground;
        int defaultFlags = flags;
        int curFlags = flags;
        boolean atLineStart = true;

        while (pos < len) {
            char ch = text.charAt(pos);
            pos++;
            // Any character above code 13 is drawn; only '\t', '\n' and '\r' are read as codes,
            // and other low codes are skipped.
            if (ch > '\r') {
                buf[bufLen] = ch;
                bufLen++;
                // A line's alignment offset is worked out once, when its first drawable character
                // arrives.
                if (atLineStart) {
                    if (curFlags != 0) {
                        // collect the rest of the line to align it
                        int scanPos = pos;
                        int scanLen = bufLen;
                        while (scanPos < len) {
                            ch = text.charAt(scanPos);
                            scanPos++;
                            if (ch > '\r') {
                                buf[scanLen] = ch;
                                scanLen++;
                                continue;
                            }

                            if (ch == '\t' || ch == '\r') {
                                scanPos++;
                                // Clearing the flag marks that the line holds a code, so below the
                                // scan is used only for its width and the main loop reads those
                                // characters again.
                                atLineStart = false;
                                continue;
                            }

                            if (ch == '\n') {
                                break;
                            }
                        }

                        int lineWidth = measureChars(buf, bufLen - 1, scanLen - bufLen + 1);
                        int offset = maxWidth - lineWidth;
                        if (curFlags == 1) {
                            offset >>= 1;
                        }
                        x += offset;
                        if (atLineStart) {
                            // A line without codes is taken whole from the scan; stepping back one
                            // puts pos on the '\n' that stopped the scan, so the main loop still
                            // handles it.
                            pos = scanPos;
                            bufLen = scanLen;
                            if (ch == '\n') {
                                pos--;
                            }
                        }
                    }
                    atLineStart = false;
                }
                continue;
            }

            if (ch == '\t') {
                int next = pos;
                pos = next + 1;
                ch = text.charAt(next);
                int color2;
                if (ch >= '0' && ch <= '9') {
                    color2 = colorPalette[ch - '0'];
                } else {
                    color2 = foreground;
                }

                // Choosing the colour already in use flushes nothing and makes no Graphics call.
                if (color2 != curColor) {
                    // Pending characters are drawn in the old colour before switching.
                    if (bufLen != 0) {
                        graphics.drawChars(buf, 0, bufLen, x, y, Graphics.TOP | Graphics.LEFT);
                        x += measureChars(buf, 0, bufLen);
                        bufLen = 0;
                    }
                    curColor = color2;
                    graphics.setColor(color2);
                }
            } else if (ch == '\n') {
                // x is not advanced after this flush, because the next line starts again from
                // startX.
                if (bufLen != 0) {
                    graphics.drawChars(buf, 0, bufLen, x, y, Graphics.TOP | Graphics.LEFT);
                    bufLen = 0;
                }
                x = startX;
                y += lineHeight;
                atLineStart = true;
                curFlags = defaultFlags;
            } else if (ch == '\r') {
                int next = pos;
                pos = next + 1;
                ch = text.charAt(next);
                // The upper-case codes fall through, so they set the default that each new line
                // returns to as well as the current line's alignment.
                switch (ch) {
                    case 'L':
                        defaultFlags = 0;
                    case 'l':
                        curFlags = 0;
                        break;
                    case 'C':
                        defaultFlags = 1;
                    case 'c':
                        curFlags = 1;
                        break;
                    case 'R':
                        defaultFlags = 2;
                    case 'r':
                        curFlags = 2;
                        break;
                    default:
                        break;
                }

                // The text so far is drawn and x goes back to startX while y stays put, so the
                // text after the code is realigned on the same line.
                if (bufLen != 0) {
                    graphics.drawChars(buf, 0, bufLen, x, y, Graphics.TOP | Graphics.LEFT);
                    bufLen = 0;
                }
                x = startX;
                atLineStart = true;
            }
        }

        if (bufLen != 0) {
            graphics.drawChars(buf, 0, bufLen, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Puts the Graphics back to the base colour so that drawing after this call is not left in
        // a palette colour.
        if (foreground != curColor) {
            graphics.setColor(foreground);
        }
    }

    /**
     * Width is the widest line and height is the line count times the font height; multiline
     * becomes 1 when any '\t', '\r' or '\n' appears. "ab\ncd" counts two lines, "ab\n" one, and an
     * empty text gives 0 by 0.
     */
    public static final TextSize measureText(TextSize result, int fontId, String text) {
        byte[] widths = charWidths[fontId];
        int wide = wideCharWidths[fontId];
        int len = text.length();
        int lineWidth = 0;
        int multiline = 0;
        int numLines = 0;
        int maxWidth = 0;

        int i = 0;
        while (i < len) {
            char ch = text.charAt(i);
            if (ch > '\r') {
                if (ch < '\u0080') {
                    lineWidth += widths[ch];
                } else {
                    lineWidth += wide;
                }
            } else if (ch == '\t' || ch == '\r') {
                // Skips the argument of a colour or alignment code so it is not measured.
                i++;
                multiline = 1;
            } else if (ch == '\n') {
                multiline = 1;
                numLines++;
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                lineWidth = 0;
            }
            i++;
        }

        // The last line counts only if it has width, so a trailing '\n' adds no empty line.
        if (lineWidth != 0) {
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
            numLines++;
        }

        if (result == null) {
            result = sizeResult;
        }
        result.multiline = multiline;
        result.width = maxWidth;
        result.height = numLines * fontHeights[fontId];
        return result;
    }
}
