/*
 * Holds a list of colored text rows and draws a window of them, and separately wraps tagged text
 * into rows with colored spans. addItems wraps plain text through ScriptParser into items and
 * colors, which drawList paints from firstRow, adding a scroll bar when the rows exceed
 * visibleRows; setBounds sets the shared geometry. wrapText splits text into width-limited lines
 * that keep color tags balanced. parseTags then strips the tags into plainTexts and records the
 * spans in tagRanges, which drawTaggedLine reads to overlay colored substrings. clear resets only
 * the plain-list arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RichTextList
{
    /**
     * The default box sits at (15, 30) with zero width and three visible rows until setBounds is
     * called; tagColors maps tag numbers 1, 2 and 3 to red, green and blue.
     */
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
        // A null text adds only a -1 entry to rowIds, with no item or color, so rowIds can grow
        // longer than items.
        if(text == null)
        {
            rowIds = ScriptParser.append(rowIds, -1);
            return;
        }
        String tokens[] = ScriptParser.wrapLines(text, width);
        // Each wrapped line gets its position in items as its id: with 2 items already held and
        // text wrapping to 3 lines, rowIds gains 2, 3 and 4, and all three lines share the one
        // color.
        int nextId = items == null ? 0 : items.length;
        for(int i = 0; i < tokens.length; i++)
        {
            rowIds = ScriptParser.append(rowIds, nextId + i);
            items = ScriptParser.append(items, tokens[i]);
            colors = ScriptParser.append(colors, color);
        }

    }

    /**
     * Leaves plainTexts and tagRanges untouched, so tagged text from wrapText survives a clear.
     */
    public final void clear()
    {
        rowIds = null;
        items = null;
        colors = null;
    }

    public final void setBounds(int x, int y, int width, int scrollBarHeight, int visibleRows)
    {
        // The casts to short wrap any value outside -32768..32767.
        this.x = (short)x;
        this.y = (short)y;
        this.width = (short)width;
        this.scrollBarHeight = (short)scrollBarHeight;
        this.visibleRows = (short)visibleRows;
    }

    /**
     * The geometry comes from this list while the rows and colors come from txt, so one list's
     * bounds can draw another list's content.
     */
    public final void drawList(Graphics g, RichTextList txt, int firstRow, boolean autoScroll, boolean centered)
    {
        if(txt == null || txt.items == null) return;
        
        if(autoScroll)
        {
            UiUtil.drawScrollingText(g, txt.items, x, y + 3, width, 5, visibleRows, txt.colors, centered);
            return;
        }
        
        g.setColor(0);
        
        // Row i is drawn (i - firstRow) line heights below y, so firstRow lands at y; anchor 20 is
        // TOP|LEFT with a 4-pixel indent, and anchor 17 is TOP|HCENTER at the middle of the box.
        for(int i = firstRow; i < txt.items.length && i < firstRow + visibleRows; i++)
        {
            g.setColor(txt.colors[i]);
            if(!centered) g.drawString(txt.items[i], x + 4, y + i * ScriptParser.lineHeight - firstRow * ScriptParser.lineHeight, 20);
            else    g.drawString(txt.items[i], x + width / 2, y + i * ScriptParser.lineHeight - firstRow * ScriptParser.lineHeight, 17);
        }

        if(txt.items.length > visibleRows)
        {
            // The bar sits 15 pixels in from the right edge and gets the total rows, the visible
            // rows and firstRow to place itself.
            UiUtil.drawArrowScrollBar(g, x + width - 15, y, scrollBarHeight, txt.items.length, visibleRows, firstRow);
        }
    }

    public final void wrapText(String text, String separator, int width)
    {
        char ch = '\0';
        String carriedTag = null;
        boolean reopenTag = false;
        Vector wrappedLines = new Vector();
        int i = 0;
        String lines[] = null;
        // Each separator-delimited token is wrapped on its own and yields at least one line,
        // possibly an empty one; carriedTag and reopenTag live outside the token loop, so an open
        // tag carries into the next token.
        String tokens[] = ScriptParser.split(text, separator);
        // a space may break the line once it comes close to the full width
        int breakWidth = width - ScriptParser.font.stringWidth("nhung");
        for(int index = 0; text != null && index < tokens.length; index++)
        {
            i = 0;
            int startIndex = 0;
            String openTag = null;
            boolean hasTag = false;
            String line = tokens[index];
            int lineWidth = 0;
            do
            {
                if(i >= line.length())
                    break;
                if((ch = line.charAt(i)) == '<')
                {
                    // A color tag, made of "<0x", six hex digits and ">", is ten characters:
                    // substring(i - 1, i + 9) takes it from the "<", and i += 9 moves past the
                    // ">". Tags add no width.
                    if(line.charAt(++i) == '0' && line.charAt(i + 1) == 'x')
                    {
                        openTag = line.substring(i - 1, i + 9);
                        hasTag = true;
                        i += 9;
                        continue;
                    }
                    // A one-character tag such as "<2>" spans three characters; a closing "</>"
                    // only clears hasTag. The tag text itself stays in line and ends up in the
                    // pieces.
                    if((ch = line.charAt(i)) != '/' && line.charAt(i + 1) == '>')
                    {
                        openTag = line.substring(i - 1, i + 2);
                        hasTag = true;
                        i += 2;
                        continue;
                    }
                    if(ch == '/' && line.charAt(i + 1) == '>')
                    {
                        i += 2;
                        hasTag = false;
                    }
                    continue;
                }
                // The break leaves out the current character: the piece ends before i, and the
                // next piece starts at i with lineWidth set to that character's width.
                if((lineWidth += ScriptParser.font.charWidth(ch)) > width || ch == ' ' && lineWidth > breakWidth)
                {
                    // With "<1>abcd" cut after "ab", the pieces become "<1>ab</>" and then
                    // "<1>cd</>", since hasTag stays true until a "</>" is read.
                    String piece = line.substring(startIndex, i);
                    if(reopenTag && !piece.equals(""))
                    {
                        piece = (new StringBuffer()).append(carriedTag).append(piece).toString();
                        carriedTag = "";
                        reopenTag = false;
                    }
                    // A line cut inside an open tag is closed with "</>" here, and the opening tag
                    // is kept so it can be put back in front of each following non-empty piece.
                    if(hasTag && !piece.equals(""))
                    {
                        piece = (new StringBuffer()).append(piece).append("</>").toString();
                        reopenTag = true;
                        carriedTag = openTag;
                    }
                    wrappedLines.addElement(piece);
                    startIndex = i;
                    lineWidth = ScriptParser.font.charWidth(ch);
                }
                i++;
            } while(true);
            // Whatever follows the last break becomes a final line, with the same closing and
            // reopening of tags as at a break.
            String piece = line.substring(startIndex, i);
            if(reopenTag && !piece.equals(""))
            {
                piece = (new StringBuffer()).append(carriedTag).append(piece).toString();
                carriedTag = "";
                reopenTag = false;
            }
            if(hasTag && !piece.equals(""))
            {
                piece = (new StringBuffer()).append(piece).append("</>").toString();
                reopenTag = true;
                carriedTag = openTag;
            }
            wrappedLines.addElement(piece);
        }

        if(wrappedLines.size() > 0)
        {
            lines = new String[wrappedLines.size()];
            wrappedLines.copyInto(lines);
        }
        // Rows are numbered from 0 in wrapped order, so plainTexts and tagRanges must be empty
        // beforehand for a row number to index plainTexts.
        for(int j = 0; lines != null && j < lines.length; j++)
            parseTags(lines[j], j);

    }

    /**
     * Each row is appended to plainTexts and its ranges to tagRanges with the given row number, so
     * rows must be parsed in order starting from an empty list.
     */
    private void parseTags(String line, int row)
    {
        try
        {
            int spanStart = 0;
            StringBuffer sb = new StringBuffer();
            String tagValue = null;
            int removedLength = 0;
            Vector ranges = new Vector();
            int i = 0;
            do
            {
                if(i >= line.length())
                    break;
                int tagStart = line.indexOf("<", i);
                int tagEnd = line.indexOf(">", i);
                if(tagStart == -1 && tagEnd == -1)
                {
                    sb.append(line.substring(i));
                    break;
                }
                // The "<" and ">" positions are assumed to come as a pair with "<" first; a lone
                // bracket makes substring throw, and the catch then keeps the line as it is.
                sb.append(line.substring(i, tagStart));
                String tagString = line.substring(tagStart + 1, tagEnd);
                // A tag reading "/" closes the current span; any other tag starts a new span.
                if(!tagString.equals("/"))
                {
                    // Offsets are counted in the text with tags removed: removedLength
                    // grows by the tag length, so in "ab<1>cd</>" the span becomes start 2, end 4
                    // in "abcd".
                    spanStart = tagStart - removedLength;
                    tagValue = line.substring(tagStart + 1, tagEnd);
                    removedLength += (new StringBuffer()).append("<").append(tagValue).append(">").toString().length();
                } else
                {
                    // A span with no text between its opening and closing tags adds no range, and
                    // a tag left open at the end of the line adds none either.
                    if(spanStart != tagStart - removedLength)
                        ranges.addElement(new String[] {
                            String.valueOf(row), String.valueOf(spanStart), String.valueOf(tagStart - removedLength), tagValue
                        });
                    // Three is the length of "</>".
                    removedLength += 3;
                }
                i = tagEnd + 1;
            } while(true);
            String rangeArray[][] = null;
            if(ranges.size() > 0)
            {
                rangeArray = new String[ranges.size()][];
                ranges.copyInto(rangeArray);
            }
            for(int j = 0; rangeArray != null && j < rangeArray.length; j++)
                tagRanges = ScriptParser.append(tagRanges, rangeArray[j]);

            // plainTexts gets one entry for each parsed line, so its index matches row.
            plainTexts = ScriptParser.append(plainTexts, sb.toString());
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure the raw line, tags included, is stored so that the row numbering stays
            // aligned.
            plainTexts = ScriptParser.append(plainTexts, line);
        }
    }

    public final void drawTaggedLine(Graphics g, String line, int row, int tX, int tY, int reserved)
    {
        int i = 0;
        // The whole line is drawn in white first with anchor TOP|LEFT, and the colored spans are
        // then drawn over it.
        g.setColor(0xffffff);
        g.drawString(line, tX, tY, 20);
        do
        {
            if(tagRanges == null || i >= tagRanges.length)
                break;
            // Ranges of every row are scanned; only those of this row are drawn over the white base
            // text, offset by the width of the plain text before the span.
            int rangeRow = ScriptParser.parseInt(tagRanges[i][0]);
            if(row == rangeRow)
            {
                int end = ScriptParser.parseInt(tagRanges[i][2]);
                // Spans that end past the length of the given line are skipped.
                if(row == rangeRow && end <= line.length())
                {
                    // A value such as "0xff00" is parsed as an RGB color; any other value is a
                    // 1-based index into tagColors, so "<1>" picks 0xff0000.
                    if(tagRanges[i][3].startsWith("0x") || tagRanges[i][3].startsWith("0X"))
                    {
                        g.setColor(ScriptParser.parseInt(tagRanges[i][3]));
                    } else
                    {
                        int colorIndex = ScriptParser.parseInt(tagRanges[i][3]);
                        g.setColor(tagColors[colorIndex - 1]);
                    }
                    int start = ScriptParser.parseInt(tagRanges[i][1]);
                    // The span's x offset is the width of plainTexts[row] up to start: for "abcd"
                    // with a span from 2 to 4, "cd" is drawn at tX plus the width of "ab".
                    g.drawString(line.substring(start, end), tX + ScriptParser.font.stringWidth(plainTexts[row].substring(0, start)), tY, 20);
                }
            }
            i++;
        } while(true);
    }

    /**
     * Holds the position in items of each wrapped line, and -1 for each null text added.
     */
    private short rowIds[];
    public String items[];
    private int colors[];
    private short x;
    private short y;
    private short width;
    private short scrollBarHeight;
    private short visibleRows;
    int tagColors[];
    /**
     * Holds the tag-free text of each wrapped row, indexed by row number.
     */
    String plainTexts[];
    String tagRanges[][]; // { row_num , start, end, color}
}
