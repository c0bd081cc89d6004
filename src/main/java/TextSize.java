/**
 * Size of a text as Label.measureText computes it: multiline is 1 when the text holds a control
 * code, width is the widest line and height is the line count times the font height.
 */
public final class TextSize {
    public int multiline;
    public int width;
    public int height;
}
