//value scroller, moves current position toward target over time or speed
public final class Scroller {
    
    /**
     * The move methods store targets shifted left by 8, so positions compared against them are in
     * 1/256-pixel units.
     */
    public int posX;
    public int posY;
    public int posZ;
    public int targetX;
    public int targetY;
    public int speedZ;
    public int startX;
    public int startY;
    public long duration;
    public long endTime;
    public boolean moving;
    /**
     * Selects the stepping rule: 1 is time-based through updateTimed, and 0, 2, 3 and 4 are
     * per-call rules in step. Any other value, such as the constructor's -1, makes both methods do
     * nothing.
     */
    public int mode;
    public int state;
    public int pace;
    public int speed;
    public int direction;
    public int tag;
    
    public Scroller() {
    }
    
    public Scroller(int x, int y) {
        posX = x;
        posY = y;
        mode = -1;
    }
    
    /**
     * Records the start point so updateTimed can interpolate linearly to the target; a zero or
     * negative duration jumps there at once.
     */
    public final void moveOverTime(int tx, int ty, long dur) {
        mode = 1;
        startX = posX;
        startY = posY;
        targetX = tx << 8;
        targetY = ty << 8;
        duration = dur;
        endTime = System.currentTimeMillis() + dur;
        if (dur <= 0L) {
            posX = targetX;
            posY = targetY;
        }
        moving = true;
        computeDirection();
    }
    
    /**
     * spd is the per-step distance for modes 0 and 3, the step count for mode 2 and the divisor
     * for mode 4; a value of zero snaps to the target immediately.
     */
    public final void moveWithSpeed(int tx, int ty, int m, int spd) {
        mode = m;
        targetX = tx << 8;
        targetY = ty << 8;
        pace = spd;
        speed = spd;
        if (spd == 0) {
            posX = targetX;
            posY = targetY;
        }
        moving = true;
        computeDirection();
    }
    
    /**
     * Codes the heading from the position to the target: 1 right, 3 left, 2 toward larger y, 0
     * toward smaller y, with 5, 6, 4 and 7 for the diagonals right-larger, right-smaller,
     * left-larger and left-smaller. At the target the previous direction is kept.
     */
    private void computeDirection() {
        int dx = posX - targetX;
        int dy = posY - targetY;
        if (dx < 0) {
            if (dy < 0) {
                direction = 5;
            } else if (dy > 0) {
                direction = 6;
            } else {
                direction = 1;
            }
        } else if (dx > 0) {
            if (dy < 0) {
                direction = 4;
            } else if (dy > 0) {
                direction = 7;
            } else {
                direction = 3;
            }
        } else if (dy < 0) {
            direction = 2;
        } else if (dy > 0) {
            direction = 0;
        }
    }
    
    public final void step() {
        int absDx;
        int absDy;
        int dx;
        int dy;
        switch (mode) {
            case 0:
                moving = false;
                if (posX == targetX && posY == targetY) {
                    break;
                }
                moving = true;
                absDx = Math.abs(targetX - posX);
                absDy = Math.abs(targetY - posY);
                // Splits speed between the axes in proportion to each axis's remaining gap; e.g.
                // gaps 300 and 100 with speed 40 give steps of 30 and 10, clamped below so the
                // move never passes the target.
                dx = (absDx << 8) / (absDx + absDy) * speed >> 8;
                dy = (absDy << 8) / (absDx + absDy) * speed >> 8;
                if (targetX - posX > 0) {
                    posX = Math.min(posX + dx, targetX);
                } else {
                    posX = Math.max(posX - dx, targetX);
                }
                if (targetY - posY > 0) {
                    posY = Math.min(posY + dy, targetY);
                } else {
                    posY = Math.max(posY - dy, targetY);
                }
                if (posX == targetX && posY == targetY) {
                    moving = false;
                    return;
                }
                break;
            case 2:
                moving = false;
                if (speed <= 0) {
                    break;
                }
                moving = true;
                // speed counts the steps left, and each step covers the remaining gap divided by
                // it. With spd 4 the moves are a third, then half the rest, then all of it, giving
                // three equal strides. A fourth call snaps and a fifth reports stopped.
                speed--;
                if (speed > 0) {
                    if (speed != 0) {
                        posX += (targetX - posX) / speed;
                        posY += (targetY - posY) / speed;
                        return;
                    }
                    break;
                } else {
                    posX = targetX;
                    posY = targetY;
                    break;
                }
            case 3:
                if (!moving) {
                    break;
                }
                moving = false;
                if (posX == targetX && posY == targetY) {
                    break;
                }
                moving = true;
                absDx = Math.abs(targetX - posX);
                absDy = Math.abs(targetY - posY);
                if (targetX - posX > 0) {
                    // Each axis moves at least 15 units and speed doubles every step, so the
                    // motion accelerates until it clamps at the target.
                    posX = Math.min(posX + Math.max(speed, 15), targetX);
                } else {
                    posX = Math.max(posX - Math.max(speed, 15), targetX);
                }
                if (targetY - posY > 0) {
                    posY = Math.min(posY + Math.max(speed, 15), targetY);
                } else {
                    posY = Math.max(posY - Math.max(speed, 15), targetY);
                }
                speed += speed;
                if (posX == targetX && posY == targetY) {
                    moving = false;
                    return;
                }
                break;
            case 4:
                if (!moving) {
                    break;
                }
                moving = false;
                if (posX == targetX && posY == targetY) {
                    break;
                }
                moving = true;
                absDx = Math.abs(targetX - posX);
                absDy = Math.abs(targetY - posY);
                if (targetX - posX > 0) {
                    // Each axis covers 1/speed of its remaining gap, with a floor of 15 units, so
                    // the motion slows near the target and the floor plus the clamp make it
                    // arrive.
                    posX = Math.min(posX + Math.max(absDx / speed, 15), targetX);
                } else {
                    posX = Math.max(posX - Math.max(absDx / speed, 15), targetX);
                }
                if (targetY - posY > 0) {
                    posY = Math.min(posY + Math.max(absDy / speed, 15), targetY);
                } else {
                    posY = Math.max(posY - Math.max(absDy / speed, 15), targetY);
                }
                if (posX == targetX && posY == targetY) {
                    moving = false;
                    return;
                }
                break;
        }
    }
    
    public final void updateTimed(long now) {
        if (mode == 1) {
            // frac is the elapsed share in 1/256 units, 256 - remaining * 256 / duration; e.g.
            // duration 1000 with 250 left gives 192, three quarters of the way. Once endTime
            // passes, the position snaps to the target and moving becomes false.
            long remaining = endTime - now;
            if (remaining < 0L || duration <= 0L) {
                moving = false;
                posX = targetX;
                posY = targetY;
            } else {
                moving = true;
                long frac = (256L - (remaining << 8 << 8) / (duration << 8));
                posX = startX + ((targetX - startX) * (int) frac >> 8);
                posY = startY + ((targetY - startY) * (int) frac >> 8);
            }
        }
    }
    
    /**
     * Approximates 256 times the straight-line distance without a square root, with tx and ty in
     * position units. The shifts sum to 246 * max + 102 * min of the axis gaps; e.g. gaps 3 and 4
     * give 1290, against an exact 1280.
     */
    public final int distanceMetric(int tx, int ty) {
        int dx = Math.abs(tx - posX);
        int dy = Math.abs(ty - posY);
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1);
    }
}
