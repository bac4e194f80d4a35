/*
 * Loads a sprite description from a "/<id>.bin" resource, plays its frames over time, paints a
 * frame by drawing its cells from regions of one image, and tests rectangles against a frame's
 * cells. load fills three tables: sequences holds one packed short per frame, with the cell index
 * in the low 12 bits and the cell count in the top 4 bits. cellData holds 4 bytes per cell: x, y,
 * transform and rect index. smallRects or largeRects, chosen by image size, holds 4 values per
 * rect: image x, image y, width and height. update drives advanceFrame using mode, step and the
 * firstFrame..lastFrame range, while paint and collidesWith decode the same packed entries.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite animation: plays frame sequences and draws regions of its image
public final class Animation implements Updatable {
    public Image image;
    /**
     * Only format 2 is parsed, painted and hit-tested; any other value leaves the tables null, and
     * frameCount stays 0.
     */
    public int format;
    public int resetFrame;
    /**
     * 0 stops stepping, 1 jumps to resetFrame when the frame leaves the range, 2 loops back to
     * firstFrame, and 3 reverses direction.
     */
    public int mode;
    public long lastTime;
    public int frameCount;
    public short[][] sequences;
    public byte[] cellData;
    public byte[] smallRects;
    public short[] largeRects;
    public int firstFrame;
    public int lastFrame;
    public int width;
    public int height;
    /**
     * When positive, each range exit decrements it; on reaching zero, playback stops (mode 0) at
     * resetFrame.
     */
    public int repeatCount;
    /**
     * Minimum gap between advances, in the units of update's currentTime; 0 or less advances on
     * every call.
     */
    public int interval;
    /**
     * True only after the advance in which the frame left the range.
     */
    public boolean wrapped;
    public int step;
    public int frame;
    public int sequence;
    public int sequenceCount;
    /**
     * Its posX/posY are the origin for collidesWith, in the same <<8 fixed-point units as the
     * container arguments.
     */
    public Scroller position;

    public Animation() {
    }

    public Animation(Image image, int resourceId) {
        load(image, resourceId);
    }

    public Animation(int imageResId, int resourceId) {
        load(GameCanvas2.loadImage(imageResId), resourceId);
    }

    public Animation(int imageResId, int resourceId, int[] palettes) {
        load(GameCanvas2.loadPaletteImage(imageResId, palettes), resourceId);
    }

    /**
     * The table arrays are assigned by reference, so both animations share one decoded set and
     * differ only in image and playback state, which starts on sequence 0, looping forward.
     */
    public final Animation copy(Image image) {
        Animation animation = new Animation();
        animation.format = format;
        animation.cellData = cellData;
        animation.smallRects = smallRects;
        animation.largeRects = largeRects;
        animation.sequences = sequences;
        animation.width = width;
        animation.height = height;
        animation.sequenceCount = sequenceCount;
        animation.firstFrame = 0;
        animation.frameCount = animation.sequences[0].length;
        animation.lastFrame = animation.frameCount - 1;
        animation.resetFrame = animation.lastFrame;
        animation.wrapped = false;
        animation.mode = 2;
        animation.step = 1;
        animation.position = new Scroller();
        animation.image = image;
        return animation;
    }

    private void load(Image image, int resourceId) {
        GameCanvas2 game = MySims.game;
        this.image = image;
        InputStream inputStream = MySims.game.midlet.getClass().getResourceAsStream("/" + resourceId + ".bin");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            format = dataInputStream.readUnsignedByte();
            if (format == 2) {
                width = dataInputStream.readShort();
                height = dataInputStream.readShort();
                sequenceCount = dataInputStream.readUnsignedByte();
                int cellCount = dataInputStream.readShort();
                cellData = new byte[cellCount * 4];
                // Rects are stored as bytes only when both image dimensions fit in 0..255, so each
                // coordinate can be read back with toUnsigned.
                if (image.getWidth() <= 255 && image.getHeight() <= 255) {
                    int rectCount = dataInputStream.readShort();
                    smallRects = new byte[rectCount * 4];
                } else {
                    int rectCount = dataInputStream.readShort();
                    largeRects = new short[rectCount * 4];
                }
                sequences = new short[sequenceCount][];
                int cellOffset = 0;
                int rectPos = 0;
                int referenceIndex = 0;
                for (int s = 0; s < sequenceCount; s++) {
                    // Called once per sequence so the loading screen keeps being drawn during a
                    // long parse.
                    game.drawSplash();
                    int framesInSequence = dataInputStream.readUnsignedByte();
                    sequences[s] = new short[framesInSequence];
                    for (int c = 0; c < framesInSequence; c++) {
                        int numberCells = dataInputStream.readUnsignedByte();
                        // Example: cellOffset 40 is cell 10; with 3 cells this gives 10 | 3<<12 =
                        // 12298. Counts of 8 or more set the sign bit, which is why readers add
                        // 65536.
                        sequences[s][c] = (short) ((cellOffset / 4) | (numberCells << 12));
                        for (int cl = 0; cl < numberCells; cl++) {
                            int cellFlags = dataInputStream.readUnsignedByte();
                            // Read as 16-bit values but stored as bytes, so only the low 8 bits
                            // remain; paint and collidesWith read them as 0..255.
                            cellData[cellOffset + 0] = (byte) dataInputStream.readUnsignedShort();
                            cellData[cellOffset + 1] = (byte) dataInputStream.readUnsignedShort();
                            // The low 3 bits are the transform passed to drawImageRegion;
                            // collidesWith swaps width and height for codes 4–7.
                            cellData[cellOffset + 2] = (byte) (cellFlags & 7);
                            // With bit 128 clear, a new rect follows inline; with it set, the cell
                            // reuses the rect of an earlier cell.
                            if ((cellFlags & 128) != 128) {
                                if (smallRects != null) {
                                    smallRects[rectPos + 0] = (byte) dataInputStream.readUnsignedShort();
                                    smallRects[rectPos + 1] = (byte) dataInputStream.readUnsignedShort();
                                    smallRects[rectPos + 2] = (byte) dataInputStream.readUnsignedByte();
                                    smallRects[rectPos + 3] = (byte) dataInputStream.readUnsignedByte();
                                } else {
                                    largeRects[rectPos + 0] = (short) dataInputStream.readUnsignedShort();
                                    largeRects[rectPos + 1] = (short) dataInputStream.readUnsignedShort();
                                    largeRects[rectPos + 2] = (short) dataInputStream.readUnsignedByte();
                                    largeRects[rectPos + 3] = (short) dataInputStream.readUnsignedByte();
                                }
                                // The rect index is kept in one byte and read back unsigned, so
                                // 256 rects are addressable.
                                cellData[cellOffset + 3] = (byte) referenceIndex++;
                                rectPos += 4;
                            } else {
                                // A cell index from the start of cellData, so the referenced cell
                                // must already have been read.
                                int referenceOffset = dataInputStream.readUnsignedShort();
                                cellData[cellOffset + 3] = cellData[referenceOffset * 4 + 3];
                            }
                            cellOffset += 4;
                        }
                    }
                }
                frameCount = sequences[0].length;
            }
            firstFrame = 0;
            lastFrame = frameCount - 1;
            resetFrame = lastFrame;
            mode = 2;
            step = 1;
            position = new Scroller();
        } catch (Exception e) {
            System.out.println("Animation " + resourceId + " " + e);
        }
        // Closed in its own try so a close failure is ignored even after a parse error.
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Uses the current sequence and frame and treats edges as touching. A negative cellCount tests
     * all of the frame's cells; otherwise only the first cellCount are tested. The whole sprite
     * box of width by height is checked first, so most misses stop early.
     */
    public final boolean collidesWith(int containerX, int containerY, int containerWidth, int containerHeight, int cellCount) {
        if (format == 2) {
            int baseX = position.posX;
            if (containerX + containerWidth >= baseX && containerX <= baseX + (width << 8)) {
                int baseY = position.posY;
                if (containerY + containerHeight >= baseY && containerY <= baseY + (height << 8)) {
                    // Turns the signed short into 0..65535. Example: -28662 becomes 36874 =
                    // 0x900A, which is 9 cells starting at cell 10.
                    int sequenceRef = (sequences[sequence][frame] < 0) ? (65536 + sequences[sequence][frame]) : (sequences[sequence][frame]);
                    if (cellCount < 0) {
                        cellCount = (sequenceRef & 61440) >> 12;
                    }
                    sequenceRef &= 4095;
                    int cellOffset = sequenceRef * 4;
                    int z = 0;
                    while (z < cellCount) {
                        int w;
                        int h;
                        int cellRef = cellOffset + z * 4;
                        int imageBase = toUnsigned(cellData[cellRef + 3]) * 4;
                        if (smallRects != null) {
                            w = toUnsigned(smallRects[imageBase + 2]) << 8;
                            h = toUnsigned(smallRects[imageBase + 3]) << 8;
                        } else {
                            w = largeRects[imageBase + 2] << 8;
                            h = largeRects[imageBase + 3] << 8;
                        }
                        // Transform codes 4–7 swap the rect's width and height for the bounds
                        // test.
                        if (cellData[cellRef + 2] >= 4 && cellData[cellRef + 2] <= 7) {
                            int tmp = w;
                            w = h;
                            h = tmp;
                        }
                        int cellX = baseX + (toUnsigned(cellData[cellRef + 0]) << 8);
                        int cellY = baseY + (toUnsigned(cellData[cellRef + 1]) << 8);
                        if ((containerX + containerWidth) >= cellX && containerX <= cellX + w
                                && (containerY + containerHeight) >= cellY && containerY <= cellY + h) {
                            return true;
                        }
                        z++;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets the range to the whole sequence and the frame to 0; mode, step, repeatCount and
     * lastTime are kept.
     */
    public final void setSequence(int newSequence) {
        sequence = newSequence;
        frameCount = sequences[newSequence].length;
        firstFrame = 0;
        lastFrame = frameCount - 1;
        resetFrame = lastFrame;
        frame = 0;
        wrapped = false;
    }

    /**
     * With a positive interval, advances only when more than interval has passed since lastTime,
     * and then restarts the timer from currentTime.
     */
    public final void update(long currentTime) {
        if (interval > 0) {
            long elapsed = currentTime - lastTime;
            if (elapsed <= interval) {
                return;
            }
            lastTime = currentTime;
        }
        advanceFrame();
    }

    /**
     * In mode 0 the frame is not stepped, but an out-of-range frame is still handled.
     */
    private void advanceFrame() {
        wrapped = false;
        if (mode != 0) {
            frame += step;
        }
        if (frame < firstFrame || frame > lastFrame) {
            wrapped = true;
            switch (mode) {
                case 1:
                    frame = resetFrame;
                    break;
                case 2:
                    frame = firstFrame;
                    break;
                // Example: range 0..3, step 1, frame 4: step becomes -1, frame 4-2 = 2, and the
                // clamp keeps it within range.
                case 3:
                    step = -step;
                    frame += step << 1;
                    frame = Math.max(frame, firstFrame);
                    frame = Math.min(frame, lastFrame);
                    break;
            }
            if (repeatCount > 0) {
                repeatCount--;
                if (repeatCount <= 0) {
                    mode = 0;
                    frame = resetFrame;
                }
            }
        }
    }

    /**
     * The frame and sequence parameters shadow the playback fields, so any frame can be drawn
     * regardless of the playback state; negative values draw nothing.
     */
    public final void paint(Graphics graphics, int x, int y, int frame, int sequence, int anchor) {
        if (frame < 0 || sequence < 0) {
            return;
        }
        if (format == 2) {
            int sequenceRef = sequences[sequence][frame] < 0 ? (65536 + sequences[sequence][frame]) : (sequences[sequence][frame]);
            int cellCount = (sequenceRef & 61440) >> 12;
            sequenceRef &= 4095;
            int cellOffset = sequenceRef * 4;
            int cellIndex = 0;
            while (cellIndex < cellCount) {
                int w;
                int h;
                int cellRef = cellOffset + cellIndex * 4;
                int imageBase = toUnsigned(cellData[cellRef + 3]) * 4;
                if (smallRects != null) {
                    w = toUnsigned(smallRects[imageBase + 2]);
                    h = toUnsigned(smallRects[imageBase + 3]);
                } else {
                    w = largeRects[imageBase + 2];
                    h = largeRects[imageBase + 3];
                }
                // Cells with a zero-sized rect are skipped.
                if (w != 0 && h != 0) {
                    int drawX = x;
                    int drawY = y;
                    drawX += toUnsigned(cellData[cellRef + 0]);
                    drawY += toUnsigned(cellData[cellRef + 1]);
                    // Anchoring uses the whole sprite size, not the cell size. Example: width 32
                    // with RIGHT at x 100 gives an origin of 69, and each cell is offset from
                    // that.
                    if ((anchor & Graphics.HCENTER) != 0) {
                        drawX -= width >> 1;
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        drawX -= width - 1;
                    }
                    if ((anchor & Graphics.VCENTER) != 0) {
                        drawY -= height >> 1;
                    } else if ((anchor & Graphics.BOTTOM) != 0) {
                        drawY -= height - 1;
                    }
                    int imageX;
                    int imageY;
                    if (smallRects != null) {
                        imageX = toUnsigned(smallRects[imageBase + 0]);
                        imageY = toUnsigned(smallRects[imageBase + 1]);
                    } else {
                        imageX = largeRects[imageBase + 0];
                        imageY = largeRects[imageBase + 1];
                    }
                    GameCanvas2.drawImageRegion(graphics, image, imageX, imageY, w, h,
                            cellData[cellRef + 2], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                cellIndex++;
            }
        }
    }

    /**
     * Reads a byte as 0..255; for example, -56 becomes 200.
     */
    private static int toUnsigned(byte value) {
        if (value < 0) {
            return 256 + value;
        }
        return value;
    }
}
