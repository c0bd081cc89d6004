import javax.microedition.lcdui.Graphics;

/**
 * Draws a vertical list of text items over a background tiled from a 3-by-3 sheet, with a blinking
 * selector beside the selected item, and maps pointer events back to item indices. setItems stores
 * the strings and calls layoutItems, which measures each item, sizes the widget to whole
 * background tiles and centres the text block. paintAt and indexAt both read the sizes and offsets
 * layoutItems leaves behind. The sheets are created lazily in layoutItems, so setItems must run
 * again after onDispose before painting.
 */
public final class MenuList extends Label {

    private static int selectorImageId = 1100; // resource image containing selector animation
    private static int backgroundImageId = 1101; // resource image containing background tiles

    private static int normalColor = 0xa0a0a0;
    private static int transparentColor = 0;
    private static int focusTextColor = 0xeeff4f;
    private static int focusOutlineColor = 0xcb0000;

    private int fontId;
    private String[] items;
    private TextSize[] itemSizes;
    private int itemCount;
    private int maxItemWidth;
    private int selectedIndex;
    private int totalHeight;
    private boolean blinkOn;
    private long nextBlinkTime;
    private int offsetX;
    private int offsetY;
    private SpriteSheet selectorSprite;
    private int itemTextInset;
    private SpriteSheet backgroundSprite;
    private int columns;
    private int rows;

    public MenuList(Sprite innerSprite) {
        super(innerSprite);
        fontId = AppState.smallFontLevel;
        nextBlinkTime = GameScreen.now;
    }

    public final MenuList setItems(String[] itemTexts, int currentIndex) {
        items = itemTexts;
        itemCount = itemTexts.length;
        layoutItems();
        // shrink the font until the list fits the screen width
        while (width >= GameScreen.width - 8 && fontId != 0) {
            // Each step down re-measures every item, because width depends on the font. The loop
            // stops at font 0 even if the list is still too wide.
            fontId--;
            layoutItems();
        }
        setAlignment(3);
        selectedIndex = currentIndex;
        return this;
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    private void layoutItems() {
        if (selectorSprite == null) {
            selectorSprite = new SpriteSheet(selectorImageId, 8, 1);
        }
        if (backgroundSprite == null) {
            backgroundSprite = new SpriteSheet(backgroundImageId, 3, 3);
        }
        if (itemSizes == null || itemSizes.length < items.length) {
            itemSizes = new TextSize[items.length];
        }
        totalHeight = 0;
        maxItemWidth = 0;
        for (int i = 0; i < items.length; i++) {
            if (itemSizes[i] == null) {
                itemSizes[i] = new TextSize();
            }
            measureText(itemSizes[i], fontId, items[i]);
            // Two extra pixels in each direction leave room for the one-pixel outline drawn on
            // both sides of the text.
            itemSizes[i].width += 2;
            itemSizes[i].height += 2;
            if (itemSizes[i].width > maxItemWidth) {
                maxItemWidth = itemSizes[i].width;
            }
            totalHeight += itemSizes[i].height;
        }
        // Text starts to the right of the selector cell, after a gap that grows with
        // AppState.fontLevel.
        itemTextInset = selectorSprite.cellWidth + AppState.fontLevel + 2;
        int requiredWidth = maxItemWidth + itemTextInset;
        int requiredHeight = totalHeight;
        columns = requiredWidth / backgroundSprite.cellWidth;
        rows = requiredHeight / backgroundSprite.cellHeight;
        if (requiredWidth != columns * backgroundSprite.cellWidth) {
            columns++;
        }
        if (requiredHeight != rows * backgroundSprite.cellHeight) {
            rows++;
        }
        // The extra tile in each direction adds a border. For example, a 50-pixel text block on
        // 16-pixel tiles needs 4 tiles, plus one makes 5 tiles (80 pixels), and offsetX becomes
        // (80 - 50) / 2 = 15.
        columns++;
        rows++;
        width = columns * backgroundSprite.cellWidth;
        height = rows * backgroundSprite.cellHeight;
        offsetX = (width - requiredWidth) / 2;
        offsetY = (height - requiredHeight) / 2;
    }

    public final void onDispose() {
        if (backgroundSprite != null) {
            backgroundSprite.release();
            backgroundSprite = null;
        }
        if (selectorSprite != null) {
            selectorSprite.release();
            selectorSprite = null;
        }
        items = null;
        itemSizes = null;
    }

    public final void paintAt(Graphics g, int posX, int posY) {
        // The selector toggles between its two animation cells every 500 ms of GameScreen.now, and
        // only when a repaint happens.
        if (GameScreen.now >= nextBlinkTime) {
            nextBlinkTime = GameScreen.now + 500;
            blinkOn = !blinkOn;
        }

        backgroundSprite.drawTiled(g, posX, posY, columns, rows);

        setFont(fontId);

        int textX = posX + offsetX + itemTextInset;
        int curY = posY + offsetY;

        for (int i = 0; i < itemCount; i++) {
            if (selectedIndex == i) {
                // The selector is centred vertically on the item's row and uses cell 4 or 5
                // depending on the blink state.
                selectorSprite.drawCell(
                        g,
                        posX + offsetX,
                        curY + (itemSizes[i].height - selectorSprite.cellHeight) / 2,
                        blinkOn ? 4 : 5, 0);
            }
            drawItemText(g, i, textX, curY);
            curY += itemSizes[i].height;
        }

        // drawItemText sets colours on Graphics directly, bypassing Label's cached foreground, so
        // -1 forces the next widget that checks that cache to set its colour again.
        Label.foreground = -1;
    }

    // Draws one item with a one-pixel outline; the selected item uses the focus colours.
    private void drawItemText(Graphics g, int index, int x, int y) {
        int textColor = normalColor;
        int outlineColor = 0;
        if (selectedIndex == index) {
            textColor = focusTextColor;
            outlineColor = focusOutlineColor;
        }
        // Shifting by one pixel keeps the left and top outline passes inside the item's padded
        // box.
        x++;
        y++;
        // The outline is four copies of the text, offset one pixel left, right, up and down; the
        // text itself is then drawn over them in the fill colour.
        g.setColor(outlineColor);
        String text = items[index];
        if (itemSizes[index].multiline == 0) {
            g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(textColor);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Multi-line items go through Label's drawString, with maxItemWidth as the width.
            drawString(text, x - 1, y, maxItemWidth, 0);
            drawString(text, x + 1, y, maxItemWidth, 0);
            drawString(text, x, y - 1, maxItemWidth, 0);
            drawString(text, x, y + 1, maxItemWidth, 0);
            g.setColor(textColor);
            drawString(text, x, y, maxItemWidth, 0);
        }
    }

    // Returns the item under a pointer event, or -1.
    public final int indexAt(int pointer) {
        if ((pointer & 0xfff) == 241) {
            // The pointer packs x in bits 12-21 and y in bits 22-31. x is made relative to the
            // text column, so a touch on the selector area left of it does not hit.
            int px = ((pointer >>> 12) & 0x3ff) - posX - offsetX - itemTextInset;
            int py = ((pointer >>> 22) & 0x3ff) - posY - offsetY;
            for (int i = 0; i < itemCount; i++) {
                if (px >= 0 && px < itemSizes[i].width && py >= 0 && py < itemSizes[i].height) {
                    return i;
                }
                // py moves down by each row's height, so the next item is tested against its own
                // top.
                py -= itemSizes[i].height;
            }
            return -1;
        }
        return -1;
    }
}
