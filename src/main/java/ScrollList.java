/*
 * Shows a scrollable list of ListItems inside a panel, with the selected row marked by a blinking
 * arrow. setLayout must run before moveDown or draw, because rowHeight and visibleRows are
 * computed only there. moveUp and moveDown keep the selection inside the window of visibleRows
 * rows that starts at topIndex, and draw renders exactly that window.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
    private Vector items;
    private int selectedIndex;
    private int topIndex;
    private int visibleRows;
    private int rowHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int contentWidth;
    private int textAreaWidth;
    private int padding;
    private int borderWidth;
    private Image topBgImage;
    private Image bottomBgImage;
    private Image arrowImage;
    private int blinkOffset;

    public ScrollList() {
        this.padding = 6;
        this.borderWidth = 2;
        this.blinkOffset = 0;
        this.items = new Vector();
        this.selectedIndex = 0;
        this.topIndex = 0;
        if (this.topBgImage == null) {
            this.topBgImage = ResourceCache.loadImage("/pic/bj1.gf");
        }
        if (this.bottomBgImage == null) {
            this.bottomBgImage = ResourceCache.loadImage("/pic/bj2.gf");
        }
        if (this.arrowImage == null) {
            this.arrowImage = ResourceCache.loadImage("/pic/arrow.gf");
        }
    }

    public final int[] getBounds() {
        final int[] array = new int[4];
        array[0] = this.listX;
        array[1] = this.listY;
        array[2] = this.listWidth;
        array[3] = this.listHeight;
        return array;
    }

    /**
     * Example: with lineHeight 12, rowHeight is 24 and visibleRows is (133 - 4) / 24 = 5, and a
     * listWidth of 176 leaves a textAreaWidth of 164. contentWidth only sets the x centre of the
     * row text.
     */
    public final void setLayout(final int listWidth, final int contentWidth) {
        this.contentWidth = contentWidth;
        this.listX = 2;
        this.listY = 2;
        this.listWidth = listWidth;
        this.listHeight = 133;
        this.rowHeight = ScriptParser.lineHeight + 12;
        this.visibleRows = (this.listHeight - this.borderWidth * 2) / this.rowHeight;
        this.textAreaWidth = listWidth - this.padding * 2;
    }

    /**
     * Items are only appended; nothing in this class removes them.
     */
    public final void addItem(final String text, final Image icon, final short bindId) {
        this.items.addElement(new ListItem(text, icon, bindId));
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * A negative index is not checked here.
     */
    public final ListItem getItem(final int index) {
        if (index < this.items.size()) {
            return (ListItem)this.items.elementAt(index);
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Stops at the last item without wrapping. When the selection passes the bottom row, the
     * window scrolls by one; for example, with 5 visible rows, moving from 4 to 5 raises topIndex
     * from 0 to 1.
     */
    public final void moveDown() {
        if (this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
            if (this.selectedIndex >= this.topIndex + this.visibleRows) {
                ++this.topIndex;
            }
        }
    }

    /**
     * When the newly selected row is above the window, the window snaps so that row becomes the
     * top row.
     */
    public final void moveUp() {
        if (this.selectedIndex > 0) {
            --this.selectedIndex;
            if (this.selectedIndex < this.topIndex) {
                this.topIndex = this.selectedIndex;
            }
        }
    }

    public final void draw(final Graphics graphics) {
        // The arrow shifts 3 pixels right on one frame out of every 12, which makes it blink.
        if (GameScreen2.instance.frameCounter % 12 == 0) {
            this.blinkOffset = 3;
        }
        else {
            this.blinkOffset = 0;
        }
        UiUtil.drawPanel(graphics, this.bottomBgImage, this.listX, this.listY, this.listWidth, this.listHeight, false, 16307551);
        int rowY = this.listY + this.borderWidth;
        int endIndex = this.topIndex + this.visibleRows;
        if (endIndex > this.items.size()) {
            endIndex = this.items.size();
        }
        // Each separator is three 1-pixel lines (light, dark, light), drawn under every row slot
        // whether or not an item fills it.
        for (int i = 1; i < this.visibleRows + 1; ++i) {
            graphics.setColor(16709092);
            graphics.fillRect(this.listX + this.padding, this.listY + this.rowHeight * i, this.textAreaWidth, 1);
            graphics.fillRect(this.listX + this.padding, this.listY + this.rowHeight * i + 2, this.textAreaWidth, 1);
            graphics.setColor(4458496);
            graphics.fillRect(this.listX + this.padding, this.listY + this.rowHeight * i + 1, this.textAreaWidth, 1);
        }
        // The scroll bar appears only when items outnumber visible rows; its track is inset by
        // twice the border width at top and bottom.
        if (this.items.size() > this.visibleRows) {
            UiUtil.drawArrowScrollBar(graphics, this.listX + this.listWidth - 13, this.listY + (this.borderWidth << 1), this.listHeight - (this.borderWidth << 2), this.items.size(), this.visibleRows, this.topIndex);
        }
        for (int j = this.topIndex; j < endIndex; ++j) {
            final ListItem listItem;
            final Image icon = (listItem = (ListItem)this.items.elementAt(j)).icon;
            if (j == this.selectedIndex) {
                if (this.arrowImage != null) {
                    // A 15x15 region of the arrow image is centred at x 18, or at 21 while
                    // blinking, level with the row.
                    graphics.drawRegion(this.arrowImage, 0, 0, 15, 15, 0, 3 * this.padding + this.blinkOffset, rowY + (this.borderWidth << 2) + 4, 3);
                }
                ScriptParser.drawSelectedText(graphics, listItem.getText(), this.contentWidth / 2, rowY + 5);
            }
            else {
                graphics.setColor(0);
                graphics.drawString(listItem.getText(), this.contentWidth / 2, rowY + 5, 17);
            }
            if (icon != null) {
                graphics.drawImage(icon, this.listX + 4 * this.padding, rowY + this.borderWidth + 4, 20);
            }
            rowY += this.rowHeight;
        }
    }
}
