/*
 * Draws text with a GlyphSheet used as a bitmap font: a character's index in charset selects the
 * glyph cell at that flat index. Char 182 acts as a line break throughout. wrap turns spaces into
 * it so text fits a width, the measure methods count lines and widths around it, and drawChars
 * starts a new line at it. prepareScroll decides whether one line is wider than its box, and
 * drawScrolling then slides it back and forth one pixel per call with a pause at each end. wrap
 * and prepareScroll cache their last input, so repeated per-frame calls keep their state.
 */
import javax.microedition.lcdui.Graphics;

//text renderer, draws strings with a glyph font, wraps and scrolls them
public final class TextRenderer implements Updatable {
    
    public GlyphSheet font;
    public int spaceWidth;
    public int fontHeight;
    public String charset;
    public int letterSpacing;
    public int lineHeight;
    /**
     * Read only for BASELINE anchoring and never assigned here, so it stays 0 unless a caller sets
     * it.
     */
    public int shift;
    public int lastWidth;
    public int scrollOffset;
    public int overflow;
    public int lastScrollWidth;
    public String lastText;
    public String lastScrollText;
    public char[] lastChars;
    public boolean scrolling;
    public long pauseUntil;
    public boolean scrollBack;
    
    public TextRenderer(int imageId, int dataId, String charset, int letterSpacing) {
        font = new GlyphSheet(imageId, dataId);
        initMetrics(charset, letterSpacing);
    }
    
    public TextRenderer(GlyphSheet sheet, String charset, int letterSpacing) {
        font = sheet.copy();
        initMetrics(charset, letterSpacing);
    }
    
    /**
     * fontHeight becomes the largest y offset plus height, and spaceWidth half the largest x
     * offset plus width, taken over the first row's cells only.
     */
    private void initMetrics(String charset, int letterSpacing) {
        for (int i = 0; i < font.columns; i++) {
            fontHeight = Math.max(fontHeight, font.glyphData[4][i] + font.glyphData[3][i]);
            spaceWidth = Math.max(spaceWidth, font.glyphData[5][i] + font.glyphData[2][i]);
        }
        this.charset = charset;
        this.letterSpacing = letterSpacing;
        lineHeight = fontHeight + 1;
        spaceWidth >>= 1;
    }
    
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), x, y, anchor);
    }
    
    public final void drawChars(Graphics g, char[] chars, int startX, int startY, int anchor) {
        int len = chars.length;
        int x = startX;
        int y = startY;
        int charWidth = 0;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int right = cx + cw;
        int bottom = cy + ch;
        // Vertical anchors shift by measureHeight, which counts one lineHeight per line, the first
        // line included.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= measureHeight(chars) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= measureHeight(chars);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y = y - measureHeight(chars) + (fontHeight - shift);
        }
        int idx = 0;
        // Skips lines lying wholly above the clip without drawing them. idx is left just after the
        // break that starts the first line reaching the clip, and horizontal anchoring measures
        // from there.
        while (y + fontHeight < cy && idx < len) {
            if (chars[idx++] == 182) {
                y += lineHeight;
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureLineWidth(chars, idx) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureLineWidth(chars, idx);
        }
        for (int i = idx; i < len; i++) {
            char c;
            if ((c = chars[i]) == 182) {
                x = startX;
                y += lineHeight;
                // Stops once a new line starts below the clip.
                if (y > bottom) {
                    break;
                }
                // Each line is re-anchored from startX by its own width, so centred or
                // right-aligned text aligns line by line.
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= measureLineWidth(chars, i + 1) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= measureLineWidth(chars, i + 1);
                }
            } else if (c == 32) {
                charWidth = spaceWidth;
                x += charWidth + letterSpacing;
            } else if (x < right) {
                int ci = charIndex(c);
                // A character missing from charset advances by glyph 0's width but draws nothing.
                charWidth = font.glyphData[2][ci < 0 ? 0 : ci];
                if (ci >= 0) {
                    // Only glyphs that overlap the clip horizontally are drawn, and the y offset
                    // from table 4 places each glyph within its line.
                    if (x > -charWidth && x + charWidth > cx) {
                        int h = font.glyphData[4][ci];
                        // The caller's clip is restored before each glyph and again after the
                        // loop, so the Graphics clip ends as it started.
                        g.setClip(cx, cy, cw, ch);
                        GameCanvas2.drawImageRegion(g, font.image,
                            font.glyphData[0][ci], font.glyphData[1][ci],
                            charWidth, font.glyphData[3][ci],
                            font.flips[ci], x, y + h, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += charWidth + letterSpacing;
            } else {
                // Past the right edge, the rest of the line is skipped up to the next break, which
                // the loop then handles as usual.
                while (i + 1 < len && chars[i + 1] != 182) {
                    i++;
                }
                x += charWidth + letterSpacing;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
    
    public final void drawScrolling(Graphics g, String text, int x, int y, int anchor) {
        if (scrolling) {
            int maxRight = 0;
            int maxLeft = -overflow;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Offset limits are -overflow..0 for a left anchor, 0..overflow for RIGHT, and
                // plus or minus overflow/2 rounded up for HCENTER; e.g. an overflow of 5 centred
                // gives -3..3.
                int half = (overflow & 1) != 0 ? 1 : 0;
                maxRight = (overflow >> 1) + half;
                maxLeft = -((overflow >> 1) + half);
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                maxRight = overflow;
                maxLeft = 0;
            }
            // prepareScroll leaves scrollBack true, so the text first slides left, one pixel per
            // call.
            if (!scrollBack) {
                if (scrollOffset < maxRight) {
                    scrollOffset++;
                } else {
                    toggleScroll();
                }
            } else if (scrollOffset > maxLeft) {
                scrollOffset--;
            } else {
                toggleScroll();
            }
        }
        drawText(g, text, x + scrollOffset, y, anchor);
    }
    
    /**
     * Called on every frame spent at an end. The first call sets a 600 ms deadline, later calls
     * wait it out, and the first call after it flips direction and clears the deadline.
     */
    private void toggleScroll() {
        if (pauseUntil == -1L) {
            pauseUntil = System.currentTimeMillis() + 600L;
        } else if (pauseUntil < System.currentTimeMillis()) {
            scrollBack = !scrollBack;
            pauseUntil = -1L;
        }
    }
    
    /**
     * The cached array is returned when text and width match, so callers share one instance and
     * changing it alters later results.
     */
    public final char[] wrap(String text, int maxWidth) {
        if (text.equals(lastText) && lastWidth == maxWidth) {
            return lastChars;
        }
        int len = text.length();
        int spaces = 0;
        int lineWidth = 0;
        char[] chars = text.toCharArray();
        for (int i = 0; i < len; i++) {
            if (chars[i] == 32) {
                int j = i + 1;
                int nextWordWidth = 0;
                if (j < len) {
                    // Measures the word after this space, stopping early once the line would
                    // already overflow.
                    while (j < len && chars[j] != 32 && chars[j] != 182 && lineWidth + nextWordWidth <= maxWidth) {
                        int ci = charIndex(chars[j]);
                        nextWordWidth += font.glyphData[2][ci < 0 ? 0 : ci] + letterSpacing;
                        j++;
                    }
                }
                // With maxWidth 50, spaceWidth 3 and letterSpacing 1, a line at 40 followed by a
                // 12-wide word needs 56, so this space becomes a break and lineWidth restarts at 0
                // below. A word wider than maxWidth is never split.
                if (lineWidth + nextWordWidth + spaceWidth + letterSpacing > maxWidth) {
                    chars[i] = 182;
                } else {
                    lineWidth += spaceWidth + letterSpacing;
                }
            }
            if (chars[i] != 182 && chars[i] != 32) {
                int ci = charIndex(chars[i]);
                lineWidth += font.glyphData[2][ci < 0 ? 0 : ci] + letterSpacing;
            } else if (chars[i] == 182) {
                lineWidth = 0;
            }
        }
        lastText = text;
        lastChars = chars;
        lastWidth = maxWidth;
        return chars;
    }
    
    /**
     * Returns the widest line from start; only the final character of the array leaves out its
     * trailing letterSpacing.
     */
    public final int measureWidth(char[] chars, int start) {
        int maxWidth = 0;
        int total = 0;
        int i = start;
        while (i < chars.length) {
            char c;
            int w;
            if ((c = chars[i++]) == 32) {
                w = spaceWidth;
            } else if (c == 182) {
                maxWidth = Math.max(maxWidth, total);
                total = 0;
                continue;
            } else {
                int ci = charIndex(c);
                w = font.glyphData[2][ci < 0 ? 0 : ci];
            }
            if (i >= chars.length) {
                total += w;
            } else {
                total += w + letterSpacing;
            }
        }
        return Math.max(maxWidth, total);
    }
    
    /**
     * Width of one line from start up to the next break or the end, with letterSpacing after every
     * character including the last, so it can exceed measureWidth by letterSpacing.
     */
    public final int measureLineWidth(char[] chars, int start) {
        int total = 0;
        for (int i = start; i < chars.length; i++) {
            char c;
            int w;
            if ((c = chars[i]) == 32) {
                w = spaceWidth;
            } else if (c == 182) {
                break;
            } else {
                int ci = charIndex(c);
                w = font.glyphData[2][ci < 0 ? 0 : ci];
            }
            total += w + letterSpacing;
        }
        return total;
    }
    
    public final int measureText(String text) {
        return measureLineWidth(text.toCharArray(), 0);
    }
    
    public final int measureHeight(char[] chars) {
        int len = chars.length;
        int h = lineHeight;
        for (int i = 0; i < len; i++) {
            if (chars[i] == 182) {
                h += lineHeight;
            }
        }
        return h;
    }
    
    /**
     * Falls back to the opposite case, so a charset holding only one case serves both; returns -1
     * if neither case is present.
     */
    private int charIndex(char c) {
        int idx;
        if ((idx = charset.indexOf(c)) >= 0) {
            return idx;
        }
        if (Character.isLowerCase(c)) {
            return charset.indexOf(Character.toUpperCase(c));
        }
        if (Character.isUpperCase(c)) {
            return charset.indexOf(Character.toLowerCase(c));
        }
        return idx;
    }
    
    /**
     * Returns without touching state when text and width are unchanged, so calling this every
     * frame keeps the scroll position. A change resets the offset to 0 and turns scrolling on only
     * if measureText exceeds maxWidth.
     */
    public final void prepareScroll(String text, int maxWidth) {
        if (text.equals(lastScrollText) && maxWidth == lastScrollWidth) {
            return;
        }
        pauseUntil = -1L;
        scrolling = false;
        overflow = 0;
        scrollBack = true;
        scrollOffset = 0;
        int w;
        if ((w = measureText(text)) > maxWidth) {
            scrolling = true;
            overflow = w - maxWidth;
        }
        lastScrollWidth = maxWidth;
        lastScrollText = text;
    }
}
