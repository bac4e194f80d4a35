/*
 * Holds a sprite sheet image plus per-cell tables loaded from data table 84, draws any cell by
 * column and row, and runs a frame counter for animation. Each constructor sets the image and
 * calls load, which fills the tables and resets the animation to loop forward over the first row's
 * columns. update throttles advanceFrame by delayMs, and advanceFrame moves frame within
 * minFrame..maxFrame according to mode and loopCount. Mode 4 can set finished, after which draw
 * paints nothing. copy gives a second animator over the same image and tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//glyph sheet, animated sprite with frame loop modes
public final class GlyphSheet implements Updatable {
    
    public Image image;
    public int frame;
    public int sheetRow;
    public int endFrame;
    public int minFrame;
    public int maxFrame;
    public int glyphWidth;
    public int glyphHeight;
    public int columns;
    public int rows;
    public int loopCount;
    public int mode;
    public int direction;
    public int delayMs;
    public long lastTick;
    /**
     * Six parallel tables indexed by row * columns + column: 0 source x, 1 source y, 2 width, 3
     * height, 4 y offset, 5 x offset, as draw reads them.
     */
    public short[][] glyphData;
    public byte[] flips;
    public boolean finished;
    public int loopsPlayed;
    public int maxLoops;
    public Scroller path;
    public int entityKind;
    public int unitState;
    public long nextMoveTime;
    
    public GlyphSheet() {
    }
    
    public GlyphSheet(int imageId, int dataId) {
        image = GameCanvas2.loadImage(imageId);
        load(dataId);
    }
    
    public GlyphSheet(int imageId, int dataId, int[] palette) {
        image = GameCanvas2.loadPaletteImage(imageId, palette);
        load(dataId);
    }
    
    public GlyphSheet(Image img, int dataId) {
        image = img;
        load(dataId);
    }
    
    /**
     * Image, glyphData and flips are shared by reference, so edits to those arrays show in both
     * sheets; frame, delayMs and loopCount start at zero in the copy.
     */
    public final GlyphSheet copy() {
        GlyphSheet g;
        (g = new GlyphSheet()).image = image;
        g.glyphWidth = glyphWidth;
        g.glyphHeight = glyphHeight;
        g.columns = columns;
        g.rows = rows;
        g.glyphData = glyphData;
        g.flips = flips;
        g.minFrame = 0;
        g.maxFrame = g.columns - 1;
        g.endFrame = g.maxFrame;
        g.finished = false;
        g.loopsPlayed = 0;
        g.maxLoops = 0;
        g.mode = 2;
        g.direction = 1;
        return g;
    }
    
    private void load(int dataId) {
        try {
            GameCanvas2.loadTableData(84, dataId);
            glyphWidth = GameCanvas2.readSampleByte();
            glyphHeight = GameCanvas2.readSampleByte();
            columns = GameCanvas2.readSampleByte();
            rows = GameCanvas2.readSampleByte();
            glyphData = new short[6][];
            for (int i = 0; i < glyphData.length; i++) {
                glyphData[i] = new short[rows * columns];
            }
            flips = new byte[rows * columns];
            // After the four header bytes, each cell is read in row-major order as six shorts in
            // table order, then one flip byte; reading in any other order misaligns every later
            // cell.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    int idx = r * columns + c;
                    glyphData[0][idx] = (short) GameCanvas2.readSampleShort();
                    glyphData[1][idx] = (short) GameCanvas2.readSampleShort();
                    glyphData[2][idx] = (short) GameCanvas2.readSampleShort();
                    glyphData[3][idx] = (short) GameCanvas2.readSampleShort();
                    glyphData[4][idx] = (short) GameCanvas2.readSampleShort();
                    glyphData[5][idx] = (short) GameCanvas2.readSampleShort();
                    flips[r * columns + c] = (byte) GameCanvas2.readSampleByte();
                }
            }
            GameCanvas2.resetSamples();
            minFrame = 0;
            maxFrame = columns - 1;
            endFrame = maxFrame;
            finished = false;
            loopsPlayed = 0;
            maxLoops = 0;
            mode = 2;
            direction = 1;
        } catch (Exception e) {
            System.out.println("error " + e);
        }
    }
    
    /**
     * The cell comes from col and row directly, not from frame, so animation state affects drawing
     * only through finished.
     */
    public final void draw(Graphics g, int x, int y, int col, int row, int anchor) {
        if (finished) {
            return;
        }
        int idx = row * columns + col;
        short w = glyphData[2][idx];
        short h = glyphData[3][idx];
        short ax = glyphData[5][idx];
        short ay = glyphData[4][idx];
        int tx = x + ax;
        int ty = y + ay;
        // Anchor offsets use the sheet-wide glyphWidth and glyphHeight, not the cell's own size,
        // so differently sized cells share one box; e.g. glyphWidth 16 with HCENTER moves left by
        // 8.
        if ((anchor & Graphics.HCENTER) != 0) {
            tx -= glyphWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            tx -= glyphWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            ty -= glyphHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            ty -= glyphHeight;
        }
        short sx = glyphData[0][idx];
        short sy = glyphData[1][idx];
        GameCanvas2.drawImageRegion(g, image, sx, sy, w, h, flips[idx], tx, ty, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void update(long now) {
        // With delayMs zero or below, every call advances; otherwise a frame advances only once
        // more than delayMs has passed since the last advance, and only then does lastTick move.
        if (delayMs > 0) {
            if (now - lastTick <= delayMs) {
                return;
            }
            lastTick = now;
        }
        advanceFrame();
    }
    
    // mode 0 static, 1 hold end frame, 2 loop forward, 3 ping-pong, 4 counted loops
    private void advanceFrame() {
        if (mode != 0) {
            frame += direction;
        }
        if (frame < minFrame || frame > maxFrame) {
            switch (mode) {
                case 1:
                    frame = endFrame;
                    break;
                case 2:
                    frame = minFrame;
                    break;
                case 3:
                    // Ping-pong over 0..3: frame 3 steps to 4, direction flips to -1, and adding
                    // twice the new direction lands on 2, so the end frame is not shown twice.
                    direction = -direction;
                    frame += direction << 1;
                    break;
                case 4:
                    if (!finished) {
                        loopsPlayed++;
                        frame = minFrame;
                        // With maxLoops at its default 0, the first wrap already marks the sheet
                        // finished.
                        if (loopsPlayed >= maxLoops) {
                            finished = true;
                        }
                    }
                    break;
            }
            // A positive loopCount counts range overruns in any mode, and when it reaches zero the
            // animation freezes on endFrame in mode 0.
            if (loopCount > 0) {
                loopCount--;
                if (loopCount <= 0) {
                    mode = 0;
                    frame = endFrame;
                }
            }
        }
    }
    
    /**
     * Clamps the current frame into the new range so the next advance starts inside it.
     */
    public final void setRange(int lo, int hi) {
        minFrame = lo;
        maxFrame = hi;
        if (frame < lo) {
            frame = lo;
        } else if (frame > hi) {
            frame = hi;
        }
    }
}
