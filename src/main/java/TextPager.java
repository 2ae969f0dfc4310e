/*
 * Word-wraps a string to a pixel width with the canvas font, centres the lines in a box, and
 * paints a scrollable window of them with optional arrows. The constructor lays the text out once;
 * scroll moves scrollIndex within the lines, and paint draws visibleLines rows starting there. The
 * glyph set is handed to the canvas before measuring and again before painting, because both go
 * through the canvas.
 */
import app.ui.Graphics;
import java.util.Vector;

public final class TextPager {
    public String[] lines;
    int x;
    int y;
    int width;
    int height;
    private GameCanvas canvas;
    private SpriteFrame[] glyphs;
    private int[] lineOffsets;
    private int lineHeight = 0;
    private int topPadding = 0;
    public int visibleLines = 0;
    public int scrollIndex = 0;

    public TextPager(GameCanvas canvas, SpriteFrame[] glyphs, String text, int x, int y, int width, int height) {
        layout(canvas, glyphs, text, x, y, width, height);
    }

    private void layout(GameCanvas canvas, SpriteFrame[] glyphs, String text, int x, int y, int width, int height) {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.glyphs = glyphs;
        // Must come before measureChar, measureText and textHeight below, which measure with the
        // canvas's current glyphs.
        this.canvas.setGlyphs(glyphs);
        Vector lineList = new Vector();
        // lastBreak is the latest break index; breakAfter is 1 when the line ends after it,
        // keeping it, or 0 when it ends at it, dropping it.
        int lastBreak = -1;
        int lineWidth = 0;
        int breakAfter = 0;
        int lineStart = 0;
        // Word-wrap: break at spaces, or just after '.', '/', '@', unless followed by '?', '!' or ':'
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' && i < text.length() - 1 && text.charAt(i + 1) != '?' && text.charAt(i + 1) != '!' && text.charAt(i + 1) != ':') {
                breakAfter = 0;
                lastBreak = i;
            }
            if ((text.charAt(i) == '.' || text.charAt(i) == '/' || text.charAt(i) == '@') && i < text.length() - 1 && text.charAt(i + 1) != '?' && text.charAt(i + 1) != '!' && text.charAt(i + 1) != ':') {
                breakAfter = 1;
                lastBreak = i;
            }
            lineWidth += this.canvas.measureChar(text.charAt(i));
            if (text.charAt(i) == '\n') {
                // A newline forces the overflow branch, which ends the line at the newline and
                // then skips it.
                lineWidth = width + 1;
                breakAfter = 0;
                lastBreak = i;
            }
            // Example, one unit per character and width 8: in "hello world" the overflow at i = 8
            // breaks at the space at index 5, emits "hello" and resumes at 'w'.
            if (lineWidth > width) {
                // A word with no break point on this line is cut before the character that
                // overflows, or after it when it is the line's first.
                if (lastBreak < lineStart) {
                    breakAfter = 1;
                    lastBreak = Math.max(i - 1, lineStart);
                }
                if (breakAfter != 0) {
                    i = lastBreak + 1;
                } else {
                    i = lastBreak;
                }
                String line = text.substring(lineStart, i);
                // A carriage return before the newline is dropped, so CRLF text leaves no stray
                // character at the line end.
                if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                    line = line.substring(0, line.length() - 1);
                }
                lineList.addElement(line);
                lineStart = breakAfter != 0 ? i : i + 1;
                // The loop goes on at lineStart, so the next line's first character is measured.
                i = lineStart - 1;
                lineWidth = 0;
                lastBreak = i;
                breakAfter = 0;
            }
        }
        // The remainder is always added, so empty text still yields one empty line.
        lineList.addElement(text.substring(lineStart, text.length()));
        String[] result = new String[lineList.size()];
        for (int i = 0; i < lineList.size(); i++) {
            result[i] = (String) lineList.elementAt(i);
        }
        lines = result;
        lineHeight = this.canvas.textHeight();
        visibleLines = Math.min(height / lineHeight, lines.length);
        lineOffsets = new int[lines.length];
        // Half of the unused height goes above the block to centre it, and each line is centred
        // the same way; a 60-wide line in width 100 is offset by 20.
        topPadding = height - visibleLines * lineHeight >> 1;
        for (int i = 0; i < lines.length; i++) {
            lineOffsets[i] = width - this.canvas.measureText(lines[i]) >> 1;
        }
        GameCanvas.getInstance().hud.refresh();
    }

    /**
     * 1 scrolls up and 2 scrolls down by one line, keeping scrollIndex between 0 and lines.length
     * - visibleLines; any other value does nothing.
     */
    public final void scroll(int dir) {
        if (dir == 1 && scrollIndex > 0) {
            scrollIndex--;
        }
        if (dir == 2 && scrollIndex + visibleLines < lines.length) {
            scrollIndex++;
        }
    }

    public final void paint(Graphics graphics) {
        paint(graphics, null, null);
    }

    public final void paint(Graphics graphics, SpriteFrame up, SpriteFrame down) {
        // Sets this pager's glyphs again before drawing, as layout did before measuring.
        this.canvas.setGlyphs(this.glyphs);
        for (int row = this.scrollIndex; row < visibleLines + this.scrollIndex; row++) {
            String text = lines[row];
            int lineX = lineOffsets[row] + this.x;
            int lineY = y + topPadding;
            this.canvas.drawText(graphics, text, lineX, (row - this.scrollIndex) * lineHeight + lineY, 0);
        }
        // An arrow is drawn, centred on the top or bottom edge, only when rows lie above or below
        // the window and its frame is given.
        if (this.scrollIndex > 0 && up != null) {
            up.draw(graphics, this.x + width / 2, y, 0);
        }
        if (this.scrollIndex + visibleLines < lines.length && down != null) {
            down.draw(graphics, this.x + width / 2, y + height, 0);
        }
    }
}
