import javax.microedition.lcdui.Graphics;

public final class CharacterView implements Updatable {

    // Character configuration
    public int variant;
    public int hairIndex;
    public int faceIndex;
    public int hatIndex;
    public int shoeIndex;
    public int pose;
    public int weaponIndex;
    public int torsoHeight;
    public int legHeight;

    // State flags
    public boolean active;
    public boolean compact;
    public boolean loaded;
    public Animation headSprite;
    public Animation torsoSprite;
    public Animation legSprite;
    public Animation handSprite;
    public Animation weaponSprite;
    public Scroller timer;
    public String label;

    public CharacterView() {
        this.reset();
    }

    public final void loadSprites(GameCanvas2 game) {
        int startIndex = -1;

        for (int idx = 0; idx < game.settings.slots.length; idx++) {
            if (game.settings.slots[idx].loaded) {
                startIndex = idx;
                break;
            }
        }

        if (startIndex < 0) {
            this.headSprite = new Animation(56, 51, game.getPalette(68 + this.variant));
        } else if (game.settings.slots[startIndex].headSprite == null) {
            this.headSprite = new Animation(56, 51, game.getPalette(68 + this.variant));
        } else {
            this.headSprite = game.settings.slots[startIndex].headSprite.copy(GameCanvas2.loadPaletteImage(56, game.getPalette(68 + this.variant)));
        }

        this.torsoSprite = new Animation(60 + (!this.compact ? this.torsoHeight + 4 : this.torsoHeight),
                55 + (!this.compact ? this.torsoHeight + 4 : this.torsoHeight),
                game.getPalette(40 + this.hairIndex));

        this.legSprite = new Animation(68 + (!this.compact ? this.legHeight + 4 : this.legHeight),
                63 + (!this.compact ? this.legHeight + 4 : this.legHeight),
                game.getPalette(48 + this.faceIndex));

        if (this.pose == 0) {
            this.handSprite = new Animation(57, 52, game.getPalette(0 + this.hatIndex));
        } else if (this.pose == 1) {
            this.handSprite = new Animation(57, 52, game.getPalette(87 + this.hatIndex));
        } else if (this.pose == 2) {
            this.handSprite = new Animation(58, 53, game.getPalette(8 + (this.hatIndex << 0)));
        } else if (this.pose == 3) {
            this.handSprite = new Animation(59, 54, game.getPalette(16 + (this.hatIndex << 0)));
        } else if (this.pose == 4) {
            this.handSprite = new Animation(58, 53, game.getPalette(24 + (this.hatIndex << 0)));
        } else {
            this.handSprite = new Animation(58, 53, game.getPalette(32 + (this.hatIndex << 0)));
        }

        if (this.weaponIndex == 0) {
            this.weaponSprite = new Animation(76, 71, game.getPalette(56 + this.shoeIndex));
        } else if (!this.compact && this.weaponIndex == 1) {
            this.weaponSprite = new Animation(78, 72, game.getPalette(60 + this.shoeIndex));
        } else if (this.compact && this.weaponIndex == 1) {
            this.weaponSprite = new Animation(77, 73, game.getPalette(64 + this.shoeIndex));
        } else if (this.compact && this.weaponIndex == 2) {
            this.weaponSprite = new Animation(77, 73, game.getPalette(95 + this.shoeIndex));
        } else if (this.compact && this.weaponIndex == 3) {
            this.weaponSprite = new Animation(77, 73, game.getPalette(81 + this.shoeIndex));
        }

        if (game.simHeight == 0) {
            game.simHeight = this.headSprite.height;
        }

        this.headSprite.interval = 200;
        this.torsoSprite.interval = 200;
        this.legSprite.interval = 200;
        this.handSprite.interval = 200;
        this.weaponSprite.interval = 200;
        this.loaded = true;
    }

    public final void release() {
        if (this.loaded) {
            this.headSprite = null;
            this.handSprite = null;
            this.weaponSprite = null;
            this.torsoSprite = null;
            this.legSprite = null;
            System.gc();
            this.loaded = false;
        }
    }

    public final void reset() {
        this.timer = new Scroller();
        this.variant = 0;
        this.hairIndex = 0;
        this.faceIndex = 0;
        this.hatIndex = 0;
        this.shoeIndex = 0;
        this.pose = 2;
        this.weaponIndex = 0;
        this.torsoHeight = 0;
        this.legHeight = 0;
        this.active = false;
        this.compact = false;
        this.label = "";
        this.release();
    }

    public final void setFrame(int sequence, int repeatCount) {
        if (this.loaded) {
            this.headSprite.mode = 2;
            this.headSprite.setSequence(sequence);
            this.headSprite.repeatCount = repeatCount;
        }
    }

    public final void update(long deltaTime) {
        if (this.loaded) {
            this.timer.step();
            this.headSprite.update(deltaTime);
        }
    }

    public final void paint(Graphics graphics, int x, int y, int flags) {
        if (this.loaded) {
            this.headSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, flags);
            this.handSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, flags);
            this.weaponSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, flags);
            this.torsoSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, flags);
            this.legSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, flags);
        }
    }
}
