import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Word-wraps text lazily. lineStarts holds the character index where each wrapped line begins,
 * computed only as far as scrolling has reached.
 */
class TextCanvas extends Canvas {
    protected static final int  ANCHOR_TOPLEFT = Graphics.TOP | Graphics.LEFT;
    protected Font              font1          = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Image[]           font0;
    protected int               currentFont     = 1;
    protected int               width,      height;
    protected Vector            lineStarts;
    protected int               numLines;
    protected String            text;
    protected int               offset;
    int                         fgColor         = 0x000000,
                                bgColor         = 0xFFFFFF;

    TextCanvas() {
        width  = getWidth();
        height = getHeight();
        calcNumLines();
    }

    void calcNumLines() {
        // Whole lines that fit, e.g. height 208 with a 13-pixel font gives 16.
        numLines = height / getFontHeight();
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
        // A single 0 entry discards wraps from any earlier text, and setOffset(0) then wraps the
        // first screen.
        lineStarts = new Vector();
        lineStarts.addElement(new Integer(0));
        setOffset(0);
    }

    protected void keyPressed(int keyCode) {
        processKey(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        processKey(keyCode);
    }

    protected void processKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                setOffset(offset - 1);
                break;
            case DOWN:
                setOffset(offset + 1);
                break;
            case LEFT:
                setOffset(offset - numLines);
                break;
            case RIGHT:
                setOffset(offset + numLines);
                break;
        }
        repaint();
    }

    protected int getCharWidth(char ch) {
        if (currentFont == 1)   return font1.charWidth(ch);
        else                    return 4;
    }

    protected int getFontHeight() {
        if (currentFont == 1)   return font1.getHeight();
        else                    return 6;
    }

    int getFont() {
        return currentFont;
    }

    void setFont(int font) {
        this.currentFont = font;
        calcNumLines();
        // Line breaks depend on glyph widths, so wraps from the old font are dropped.
        lineStarts = new Vector();
        lineStarts.addElement(new Integer(0));
        setOffset(0);
        repaint();
    }

    void setOffset(int offset) {
        // Only wraps up to line offset+numLines, so long text is never wrapped past what has been
        // scrolled to.
        if (offset + numLines >= lineStarts.size()) {  // Need to generate more lines
            int textLength = text.length();

            int lineNum = lineStarts.size() - 1;
            int lineWidth = 0;
            int lineStart = ((Integer)lineStarts.elementAt(lineNum)).intValue();
            int lastBreak = lineStart;

            for (int i = lineStart; i < textLength && lineNum < offset + numLines; i++) {
                char ch = text.charAt(i);

                // Remember the position after the last space or newline
                if (ch == ' ' || ch == '\n') lastBreak = i + 1; 
                // A newline ends the line even with room left. Width includes this char, so
                // breaking at lastBreak keeps the line within width.
                if ((lineWidth += getCharWidth(ch)) > width || ch == '\n') {
                    // If there wasn't any space or newline in the line,
                    // we just have to break it at whatever character we're on.
                    if (lastBreak == lineStart)
                        lastBreak = i;
                    lineStarts.addElement(new Integer(lastBreak));
                    lineStart = lastBreak;
                    lineNum++;
                    lineWidth = 0;
                    // The loop's i++ makes scanning resume exactly at lastBreak.
                    i = lastBreak - 1;
                }
            }     
            // Once the text runs out, its last line ends at the text's end.
            if (lineNum < offset + numLines && lineStart < textLength)
                lineStarts.addElement(new Integer(textLength));
        }

        // The last entry starts a line not wrapped yet or is the text's end, so size-1 lines are
        // drawable. E.g. 20 entries and 16 lines caps offset at 3, showing lines 3..18.
        if (offset >= lineStarts.size() - numLines)   // Check the upper bound
            offset = lineStarts.size() - numLines - 1; 
        // Applied after the upper bound, so text shorter than the screen scrolls to 0.
        if (offset < 0)                     // Check the lower bound
            this.offset = 0;
        else
            this.offset = offset;
    }

    protected void drawSubstring(Graphics g, int start, int len, int x, int y) {
        if (currentFont != 1) {
            // If font0.png isn't loaded yet, load it
            if (font0 == null) {
                try {
                    Image font0Txt = Image.createImage("font0.png");
                    // 65 cells cover ' ' through '`'. The sheet has 13 columns of 4x6 cells, and
                    // the top-left 3x5 of each is copied, e.g. index 14 comes from (4,6).
                    font0 = new Image[65];
    
                    for (int i = 0; i < font0.length; i++) {
                        font0[i] = Image.createImage(3, 5);
                        font0[i].getGraphics().drawImage(font0Txt, -(i % 13 * 4), -(i / 13 * 6), ANCHOR_TOPLEFT);
                    }
    
                }
                catch (Exception e) {
                    System.out.println("Error loading font image:\n" + e.toString());
                    // font0 stays null, so the next paint retries loading and draws nothing
                    // meanwhile.
                    return;
                }
            }
            // Draw each character. Control characters are skipped; characters
            // beyond '`' are drawn with the glyph at index 3.
            for (int i = start; i < start + len; i++) {
                // Upper-casing brings letters into the sheet's range. The 4-pixel advance matches
                // getCharWidth.
                char ch = Character.toUpperCase(text.charAt(i));
                if (ch < ' ') continue;
                g.drawImage(font0[ch > '`' ? 3 : ch - ' '], x + (i - start) * 4, y, ANCHOR_TOPLEFT);
            }
        }
        else {
            // fgColor only affects the native font; bitmap glyphs keep their image colors.
            g.setColor(fgColor);
            g.setFont(font1);
            g.drawSubstring(text, start, len, x, y, ANCHOR_TOPLEFT);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);

        for (int i = 0; i < numLines; ++i) {
            // Stops at the last entry: its line is not wrapped yet, or it is the text's end.
            if (i + offset >= lineStarts.size() - 1)   break;
            int start  = ((Integer)lineStarts.elementAt(i + offset)).intValue(),
                len    = ((Integer)lineStarts.elementAt(i + offset + 1)).intValue() - start;

            drawSubstring(g, start, len, 0, i * getFontHeight());
        }
    }
}
