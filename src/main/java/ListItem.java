/*
 * Holds one list row's text, icon and bindId, all set by the constructor; getText returns the
 * public text field.
 */
import javax.microedition.lcdui.Image;

/** One row of a ScrollList. */
public final class ListItem {
    public String text;
    public Image icon;
    public short bindId;

    public ListItem(String text, Image icon, short bindId) {
        this.text = text;
        this.icon = icon;
        this.bindId = bindId;
    }

    public String getText() {
        return text;
    }
}
