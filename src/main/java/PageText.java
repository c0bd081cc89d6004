/*
 * Splits text into pages that fit a box framed by a 3x3 sprite-sheet background, keeping each
 * page's text with its measured width and height, and paints the selected page. Callers size the
 * box with setBounds before append, since wrapping compares against pageWidth and pageHeight, then
 * choose a page with setCurrentPage and draw it with paintAt; onDispose releases everything.
 * Inline two-character codes starting with '\t' or '\r' are copied through without counting toward
 * line width.
 */
import javax.microedition.lcdui.Graphics;

public final class PageText extends Label {
    public int color;
    
    private int pageCount;
    private int currentPage;
    private int fontId;
    private String[] pageTexts;
    private int[] pageWidths;
    private int[] pageHeights;
    private int pageWidth;
    private int pageHeight;
    /**
     * Argument of the most recent '\t' code; it survives across append calls and is written again
     * before the first visible character of each later page, so every page repeats it.
     */
    private char pendingChar;
    private SpriteSheet background;
    private boolean scaled;
    
    /**
     * There are no pages yet, so currentPage stays -1 until append produces the first one.
     */
    public PageText(Sprite parent) {
        super(parent);
        this.fontId = AppState.smallFontLevel;
        // Pages live in fixed 32-slot arrays, so the text given to append must fit in 32 pages.
        this.pageTexts = new String[32];
        this.pageWidths = new int[32];
        this.pageHeights = new int[32];
        this.pageCount = 0;
        this.currentPage = -1;
    }
    
    public final PageText setBounds(int width, int height, int padding) {
        if (this.background != null) {
            this.background.release();
            this.background = null;
        }
        this.background = new SpriteSheet(1102, 3, 3);
        this.scaled = true;
        
        // Width and height are cut down to whole cells and the page area is one cell smaller,
        // leaving half a cell of frame per side: width 100 with 12-pixel cells becomes 96,
        // pageWidth 84 and a 6-pixel inset.
        int widthRemainder;
        if ((widthRemainder = width % this.background.cellWidth) != 0) {
            width -= widthRemainder;
        }
        this.width = width;
        
        int heightRemainder;
        if ((heightRemainder = height % this.background.cellHeight) != 0) {
            height -= heightRemainder;
        }
        this.height = height;
        
        this.pageWidth = this.width - this.background.cellWidth;
        this.pageHeight = this.height - this.background.cellHeight;
        this.setAlignment(3);
        return this;
    }
    
    public final void append(String text, boolean newPage) {
        int lineHeight = getFontHeight(this.fontId);
        // Unless a new page is requested, the last page is removed and rewrapped together with the
        // new text; its slot's recorded width and height are kept by the Math.max updates, so they
        // never shrink.
        if (!newPage && this.pageCount != 0) {
            text = this.pageTexts[--this.pageCount] + text;
            this.pageTexts[this.pageCount] = null;
        }
        int textLength = text.length();
        int currentHeight = 0;
        int currentWidth = 0;
        int position = 0;
        boolean isNewLine = true;
        StringBuffer pageBuffer = new StringBuffer();
        while (position < textLength) {
            char ch = text.charAt(position++);
            // Codes 13 and below are control characters handled by the switch; anything above is
            // measured and placed on the current line.
            if (ch > 13) {
                int charWidth;
                if ((currentWidth += charWidth = charWidth(this.fontId, ch)) <= this.pageWidth) {
                    if (isNewLine) {
                        isNewLine = false;
                        if (this.pendingChar != 0) {
                            pageBuffer.append('\t');
                            pageBuffer.append(this.pendingChar);
                        }
                    }
                    pageBuffer.append(ch);
                    continue;
                }
                // the character does not fit: wrap and retry it on the next line
                currentWidth -= charWidth;
                position--;
                ch = '\n';
            }
            switch (ch) {
                case '\t': {
                    // control code with one argument character, repeated at the start of each page
                    pageBuffer.append(ch);
                    // The argument character is read unconditionally, so a '\t' or '\r' must never
                    // be the last character of the text.
                    this.pendingChar = text.charAt(position++);
                    pageBuffer.append(this.pendingChar);
                    continue;
                }
                case '\n': {
                    // With lineHeight 10 and pageHeight 35, the first two newlines reach 10 and 20
                    // with room for another line, but the third reaches 30 and 30 + 10 > 35, so
                    // the page closes after three lines.
                    if ((currentHeight += lineHeight) + lineHeight <= this.pageHeight) {
                        this.pageWidths[this.pageCount] = Math.max(this.pageWidths[this.pageCount], currentWidth);
                        currentWidth = 0;
                        pageBuffer.append('\n');
                        continue;
                    }
                    // page is full: start a new one
                    break;
                }
                case '\f': {
                    // explicit page break
                    break;
                }
                case '\r': {
                    pageBuffer.append(ch);
                    pageBuffer.append(text.charAt(position++));
                    continue;
                }
                default:
                    continue;
            }
            // An empty buffer is not stored, so a '\f' right after a page was closed does not
            // produce a blank page.
            if (pageBuffer.length() != 0) {
                this.pageWidths[this.pageCount] = Math.max(this.pageWidths[this.pageCount], currentWidth);
                this.pageHeights[this.pageCount] = Math.max(this.pageHeights[this.pageCount], currentHeight);
                this.pageTexts[this.pageCount++] = pageBuffer.toString();
                pageBuffer.setLength(0);
                isNewLine = true;
            }
            currentHeight = currentWidth = 0;
        }
        if (pageBuffer.length() != 0) {
            this.pageWidths[this.pageCount] = Math.max(this.pageWidths[this.pageCount], currentWidth);
            this.pageHeights[this.pageCount] = Math.max(this.pageHeights[this.pageCount], currentHeight);
            this.pageTexts[this.pageCount++] = pageBuffer.toString();
            pageBuffer.setLength(0);
        }
        // Selects the first page once content exists, leaving any page already chosen unchanged.
        if (this.pageCount != 0 && this.currentPage == -1) {
            this.currentPage = 0;
        }
    }
    
    public final int getPageCount() {
        return this.pageCount;
    }
    
    public final int getCurrentPage() {
        return this.currentPage;
    }
    
    public final void setCurrentPage(int page) {
        // Out-of-range pages are clamped: 5 with three pages selects 2, and with no pages the
        // result is -1, which paintAt treats as nothing to draw.
        if (page < 0) {
            page = 0;
        }
        if (page >= this.pageCount) {
            page = this.pageCount - 1;
        }
        this.currentPage = page;
    }
    
    /**
     * This frees every array, so append cannot be called on this instance afterwards.
     */
    public final void onDispose() {
        for (int n = this.pageCount - 1; n >= 0; --n) {
            this.pageTexts[n] = null;
        }
        this.pageCount = 0;
        this.currentPage = -1;
        if (this.background != null) {
            this.background.release();
            this.background = null;
        }
        this.pageTexts = null;
        this.pageWidths = null;
        this.pageHeights = null;
    }
    
    public final void paintAt(Graphics graphics, int x, int y) {
        if (this.currentPage != -1) {
            if (this.background != null) {
                if (this.scaled) {
                    this.background.drawTiled(graphics, x, y, this.width / this.background.cellWidth, this.height / this.background.cellHeight);
                }
                else {
                    this.background.drawPanel(graphics, x, y, this.width, this.height);
                }
            }
            setFont(this.fontId);
            // The page area is centered in the box, and a page whose text leaves at most
            // lineHeight of slack is centered within that area too; pages with more slack stay at
            // its top left.
            int contentX = x + (this.width - this.pageWidth >> 1);
            int contentY = y + (this.height - this.pageHeight >> 1);
            if (this.pageWidth - this.pageWidths[this.currentPage] <= lineHeight) {
                contentX += this.pageWidth - this.pageWidths[this.currentPage] >> 1;
            }
            if (this.pageHeight - this.pageHeights[this.currentPage] <= lineHeight) {
                contentY += this.pageHeight - this.pageHeights[this.currentPage] >> 1;
            }
            // The shared foreground value caches the last color set, so setColor is called only
            // when it differs.
            if (foreground != this.color) {
                graphics.setColor(foreground = this.color);
            }
            Label.drawString(this.pageTexts[this.currentPage], contentX, contentY, this.pageWidth, 0);
        }
    }
}
