import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RichTextList
{
    public RichTextList() 
    {
        x = 15;
        y = 30;
        width = 0;
        scrollBarHeight = 0;
        visibleRows = 3;
        tagColors = (new int[] {
            0xff0000, 0xff00, 255
        });
    }

    public final void addItems(String text, int width, int color)
    {
        if(text == null)
        {
            // A null text adds only a -1 marker row, which has no item or color.
            rowIds = ScriptParser.append(rowIds, -1);
            return;
        }
        String tokens[] = ScriptParser.wrapLines(text, width);
        // New ids continue after the existing items, so rows added by later calls never share an
        // id.
        int nextId = items == null ? 0 : items.length;
        for(int i = 0; i < tokens.length; i++)
        {
            rowIds = ScriptParser.append(rowIds, nextId + i);
            items = ScriptParser.append(items, tokens[i]);
            colors = ScriptParser.append(colors, color);
        }

    }

    public final void clear()
    {
        rowIds = null;
        items = null;
        colors = null;
    }

    public final void setBounds(int x, int y, int width, int sH, int visRows)
    {
        // Values are cast to short, so anything outside the short range wraps around.
        this.x = (short)x;
        this.y = (short)y;
        this.width = (short)width;
        scrollBarHeight = (short)sH;
        visibleRows = (short)visRows;
    }

    public final void drawList(Graphics g, RichTextList txt, int firstRow, boolean isRichText, boolean aux)
    {
        if(txt == null || txt.items == null) return;
        
        if(isRichText)
        {
            UiUtil.drawScrollingText(g, txt.items, x, y + 3, width, 5, visibleRows, txt.colors, aux);
            return;
        }
        
        g.setColor(0);
        
        // Rows are drawn at firstRow minus their index times the line height, so firstRow shows at
        // y; at most visibleRows rows are drawn.
        for(int i = firstRow; i < txt.items.length && i < firstRow + visibleRows; i++)
        {
            g.setColor(txt.colors[i]);
            if(!aux) g.drawString(txt.items[i], x + 4, y + i * ScriptParser.lineHeight - firstRow * ScriptParser.lineHeight, 20);
            else    g.drawString(txt.items[i], x + width / 2, y + i * ScriptParser.lineHeight - firstRow * ScriptParser.lineHeight, 17);
        }

        // The scroll bar only appears when there are more rows than fit, and sits 15 pixels in
        // from the right edge.
        if(txt.items.length > visibleRows)
        {
            UiUtil.drawArrowScrollBar(g, x + width - 15, y, scrollBarHeight, txt.items.length, visibleRows, firstRow);
        }
    }

    public final void wrapText(String text, String separator, int width)
    {
        char oldLine = '\0';
        String cxtAtWrappedLine = null;
        boolean flag = false;
        Vector vWords = new Vector();
        int i = 0;
        String arr[] = null;
        String tokens[] = ScriptParser.split(text, separator);
        // a space may break the line once it comes close to the full width
        int breakWidth = width - ScriptParser.font.stringWidth("nhung");
        for(int index = 0; text != null && index < tokens.length; index++)
        {
            i = 0;
            int startIndex = 0;
            int formatLength = 0;
            String context = null;
            boolean hasTag = false;
            String line = tokens[index];
            int lineWidth = 0;
            do
            {
                if(i >= line.length())
                    break;
                if((oldLine = line.charAt(i)) == '<')
                {
                    // A "<0x" tag is taken as exactly ten characters, "<" plus an eight-character
                    // value, so the line must hold that many characters after "<" or substring
                    // throws.
                    if(line.charAt(++i) == '0' && line.charAt(i + 1) == 'x')
                    {
                        context = line.substring(i - 1, i + 9);
                        hasTag = true;
                        i += 9;
                        continue;
                    }
                    // Any other opening tag is a single character between "<" and ">", for example
                    // "<2>", which drawTaggedLine reads as a 1-based index into tagColors.
                    if((oldLine = line.charAt(i)) != '/' && line.charAt(i + 1) == '>')
                    {
                        context = line.substring(i - 1, i + 2);
                        hasTag = true;
                        i += 2;
                        continue;
                    }
                    if(oldLine == '/' && line.charAt(i + 1) == '>')
                    {
                        i += 2;
                        hasTag = false;
                    }
                    continue;
                }
                // A line breaks when the width passes the full width, or at a space once it passes
                // breakWidth; the character that overflowed starts the next line and its width
                // seeds lineWidth.
                if((lineWidth += ScriptParser.font.charWidth(oldLine)) > width || oldLine == ' ' && lineWidth > breakWidth)
                {
                    String l = line.substring(startIndex, i);
                    // Reopens the tag carried over from the previous piece, so every stored line
                    // has balanced tags on its own for parseTags.
                    if(flag && !l.equals(""))
                    {
                        l = (new StringBuffer()).append(cxtAtWrappedLine).append(l).toString();
                        cxtAtWrappedLine = "";
                        flag = false;
                    }
                    // A line cut inside an open tag is closed with "</>" here, and the opening tag
                    // is kept so it can be put back in front of each following non-empty piece.
                    if(hasTag && !l.equals(""))
                    {
                        l = (new StringBuffer()).append(l).append("</>").toString();
                        flag = true;
                        cxtAtWrappedLine = context;
                    }
                    vWords.addElement(l);
                    startIndex = i;
                    lineWidth = ScriptParser.font.charWidth(oldLine);
                }
                i++;
            } while(true);
            String l = line.substring(startIndex, i);
            if(flag && !l.equals(""))
            {
                l = (new StringBuffer()).append(cxtAtWrappedLine).append(l).toString();
                cxtAtWrappedLine = "";
                flag = false;
            }
            if(hasTag && !l.equals(""))
            {
                l = (new StringBuffer()).append(l).append("</>").toString();
                flag = true;
                cxtAtWrappedLine = context;
            }
            vWords.addElement(l);
        }

        if(vWords.size() > 0)
        {
            arr = new String[vWords.size()];
            vWords.copyInto(arr);
        }
        for(int j = 0; arr != null && j < arr.length; j++)
            parseTags(arr[j], j);

    }

    /**
     * Each row is appended to plainTexts and its ranges to tagRanges with row number num, so rows
     * must be parsed in order starting from an empty list.
     */
    private void parseTags(String line, int num)
    {
        try
        {
            int spanStart = 0;
            StringBuffer sb = new StringBuffer();
            String context = null;
            int forRemoveFromPosition = 0;
            Vector vTmpLocs = new Vector();
            int i = 0;
            do
            {
                if(i >= line.length())
                    break;
                int spanEnd = line.indexOf("<", i);
                int tagEnd = line.indexOf(">", i);
                if(spanEnd == -1 && tagEnd == -1)
                {
                    sb.append(line.substring(i));
                    break;
                }
                // The "<" and ">" positions are assumed to come as a pair with "<" first; a lone
                // bracket makes substring throw, and the catch then keeps the line as it is.
                sb.append(line.substring(i, spanEnd));
                String tagString = line.substring(spanEnd + 1, tagEnd);
                if(!tagString.equals("/"))
                {
                    // Offsets are counted in the text with tags removed: forRemoveFromPosition
                    // grows by the tag length, so in "ab<1>cd</>" the span becomes start 2, end 4
                    // in "abcd".
                    spanStart = spanEnd - forRemoveFromPosition;
                    context = line.substring(spanEnd + 1, tagEnd);
                    forRemoveFromPosition += (new StringBuffer()).append("<").append(context).append(">").toString().length();
                } else
                {
                    // An empty span adds no range, but the three characters of "</>" are still
                    // subtracted from later offsets.
                    if(spanStart != spanEnd - forRemoveFromPosition)
                        vTmpLocs.addElement(new String[] {
                            String.valueOf(num), String.valueOf(spanStart), String.valueOf(spanEnd - forRemoveFromPosition), context
                        });
                    forRemoveFromPosition += 3;
                }
                i = tagEnd + 1;
            } while(true);
            String tempLocs[][] = null;
            if(vTmpLocs.size() > 0)
            {
                tempLocs = new String[vTmpLocs.size()][];
                vTmpLocs.copyInto(tempLocs);
            }
            for(int j = 0; tempLocs != null && j < tempLocs.length; j++)
                tagRanges = ScriptParser.append(tagRanges, tempLocs[j]);

            plainTexts = ScriptParser.append(plainTexts, sb.toString());
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            plainTexts = ScriptParser.append(plainTexts, line);
        }
    }

    public final void drawTaggedLine(Graphics g, String line, int num, int tX, int tY, int reserved)
    {
        int i = 0;
        g.setColor(0xffffff);
        g.drawString(line, tX, tY, 20);
        do
        {
            if(tagRanges == null || i >= tagRanges.length)
                break;
            // Ranges of every row are scanned; only those of row num are drawn over the white base
            // text, offset by the width of the plain text before the span.
            int urut = ScriptParser.parseInt(tagRanges[i][0]);
            if(num == urut)
            {
                int x2 = ScriptParser.parseInt(tagRanges[i][2]);
                if(num == urut && x2 <= line.length())
                {
                    if(tagRanges[i][3].startsWith("0x") || tagRanges[i][3].startsWith("0X"))
                    {
                        g.setColor(ScriptParser.parseInt(tagRanges[i][3]));
                    } else
                    {
                        int lol = ScriptParser.parseInt(tagRanges[i][3]);
                        // Named tags are 1-based, so "1" picks red; 0 or a value above the table
                        // size throws.
                        g.setColor(tagColors[lol - 1]);
                    }
                    int x1 = ScriptParser.parseInt(tagRanges[i][1]);
                    g.drawString(line.substring(x1, x2), tX + ScriptParser.font.stringWidth(plainTexts[num].substring(0, x1)), tY, 20);
                }
            }
            i++;
        } while(true);
    }

    private short rowIds[];
    public String items[];
    private int colors[];
    private short x;
    private short y;
    private short width;
    private short scrollBarHeight;
    private short visibleRows;
    int tagColors[];
    String plainTexts[];
    String tagRanges[][]; // { row_num , start, end, color}
}
