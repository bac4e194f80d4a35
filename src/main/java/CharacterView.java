/*
 * Holds one character's look (variant, colours and styles), builds five layered Animation objects
 * from it in loadSprites, and draws them as one figure. Only the head animation is advanced, by
 * update and playSequence. paint passes the head's frame and sequence to every layer, so all five
 * stay in step. The loaded flag gates playSequence, update and paint, so loadSprites must run
 * before any of them has an effect. reset restores defaults and releases the sprites, so
 * loadSprites has to be called again after it.
 */
import javax.microedition.lcdui.Graphics;

public final class CharacterView implements Updatable {

    // Character configuration
    public int variant;
    public int torsoColor;
    public int legColor;
    public int hairColor;
    public int accessoryColor;
    public int hairStyle;
    public int accessoryStyle;
    public int torsoStyle;
    public int legStyle;

    // State flags
    public boolean active;
    /**
     * When false, torso and leg resource indices are shifted up by 4. It also picks which resource
     * pair accessory style 1 uses.
     */
    public boolean compact;
    /**
     * Set only at the end of loadSprites and cleared by release.
     */
    public boolean loaded;
    public Animation headSprite;
    public Animation torsoSprite;
    public Animation legSprite;
    public Animation hairSprite;
    public Animation accessorySprite;
    /**
     * Stepped once per update while loaded; reset swaps in a fresh instance.
     */
    public Scroller walker;
    public String label;

    public CharacterView() {
        // loaded starts false, so the release inside reset does nothing here.
        this.reset();
    }

    public final void loadSprites(GameCanvas2 game) {
        // Index of the first slot flagged loaded, or -1 when no slot is.
        int loadedSlot = -1;

        for (int idx = 0; idx < game.settings.slots.length; idx++) {
            if (game.settings.slots[idx].loaded) {
                loadedSlot = idx;
                break;
            }
        }

        // The head is built fresh when no slot is loaded or that slot has no head. Otherwise the
        // slot's head is copied with a palette image for this variant, so its animation data is
        // reused.
        if (loadedSlot < 0) {
            this.headSprite = new Animation(56, 51, game.getPalette(68 + this.variant));
        } else if (game.settings.slots[loadedSlot].headSprite == null) {
            this.headSprite = new Animation(56, 51, game.getPalette(68 + this.variant));
        } else {
            this.headSprite = game.settings.slots[loadedSlot].headSprite.copy(GameCanvas2.loadPaletteImage(56, game.getPalette(68 + this.variant)));
        }

        // Example: torsoStyle 1 gives indices 65 and 60 when not compact, and 61 and 56 when
        // compact.
        this.torsoSprite = new Animation(60 + (!this.compact ? this.torsoStyle + 4 : this.torsoStyle),
                55 + (!this.compact ? this.torsoStyle + 4 : this.torsoStyle),
                game.getPalette(40 + this.torsoColor));

        this.legSprite = new Animation(68 + (!this.compact ? this.legStyle + 4 : this.legStyle),
                63 + (!this.compact ? this.legStyle + 4 : this.legStyle),
                game.getPalette(48 + this.legColor));

        // Each hair style has its own resource pair and palette base, and hairColor is added to
        // the base. Any style above 4 takes the last branch. The << 0 leaves the colour unchanged.
        if (this.hairStyle == 0) {
            this.hairSprite = new Animation(57, 52, game.getPalette(0 + this.hairColor));
        } else if (this.hairStyle == 1) {
            this.hairSprite = new Animation(57, 52, game.getPalette(87 + this.hairColor));
        } else if (this.hairStyle == 2) {
            this.hairSprite = new Animation(58, 53, game.getPalette(8 + (this.hairColor << 0)));
        } else if (this.hairStyle == 3) {
            this.hairSprite = new Animation(59, 54, game.getPalette(16 + (this.hairColor << 0)));
        } else if (this.hairStyle == 4) {
            this.hairSprite = new Animation(58, 53, game.getPalette(24 + (this.hairColor << 0)));
        } else {
            this.hairSprite = new Animation(58, 53, game.getPalette(32 + (this.hairColor << 0)));
        }

        // Style 1 picks a different resource pair depending on compact.
        if (this.accessoryStyle == 0) {
            this.accessorySprite = new Animation(76, 71, game.getPalette(56 + this.accessoryColor));
        } else if (!this.compact && this.accessoryStyle == 1) {
            this.accessorySprite = new Animation(78, 72, game.getPalette(60 + this.accessoryColor));
        } else if (this.compact && this.accessoryStyle == 1) {
            this.accessorySprite = new Animation(77, 73, game.getPalette(64 + this.accessoryColor));
        } else if (this.compact && this.accessoryStyle == 2) {
            this.accessorySprite = new Animation(77, 73, game.getPalette(95 + this.accessoryColor));
        } else if (this.compact && this.accessoryStyle == 3) {
            this.accessorySprite = new Animation(77, 73, game.getPalette(81 + this.accessoryColor));
        }

        // Only a zero height is replaced, so the first head loaded sets it and later loads leave
        // it alone.
        if (game.simHeight == 0) {
            game.simHeight = this.headSprite.height;
        }

        this.headSprite.interval = 200;
        this.torsoSprite.interval = 200;
        this.legSprite.interval = 200;
        this.hairSprite.interval = 200;
        this.accessorySprite.interval = 200;
        this.loaded = true;
    }

    public final void release() {
        // The guard makes repeated calls do nothing once the sprites have been dropped.
        if (this.loaded) {
            this.headSprite = null;
            this.hairSprite = null;
            this.accessorySprite = null;
            this.torsoSprite = null;
            this.legSprite = null;
            System.gc();
            this.loaded = false;
        }
    }

    public final void reset() {
        this.walker = new Scroller();
        this.variant = 0;
        this.torsoColor = 0;
        this.legColor = 0;
        this.hairColor = 0;
        this.accessoryColor = 0;
        // Hair style 2 is the default, not 0.
        this.hairStyle = 2;
        this.accessoryStyle = 0;
        this.torsoStyle = 0;
        this.legStyle = 0;
        this.active = false;
        this.compact = false;
        this.label = "";
        // Runs last so sprites built for the old settings are dropped; loaded is false afterwards.
        this.release();
    }

    public final void playSequence(int sequence, int repeatCount) {
        // Only the head changes sequence; the other layers follow it because paint reuses the
        // head's frame and sequence.
        if (this.loaded) {
            this.headSprite.mode = 2;
            this.headSprite.setSequence(sequence);
            this.headSprite.repeatCount = repeatCount;
        }
    }

    public final void update(long nowMillis) {
        if (this.loaded) {
            this.walker.step();
            // Only the head animation runs on a clock; the other layers never advance their own
            // frames.
            this.headSprite.update(nowMillis);
        }
    }

    public final void paint(Graphics graphics, int x, int y, int anchor) {
        if (this.loaded) {
            // All layers are drawn at the same point in the order head, hair, accessory, torso,
            // legs, so each later layer covers the earlier ones.
            this.headSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, anchor);
            this.hairSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, anchor);
            this.accessorySprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, anchor);
            this.torsoSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, anchor);
            this.legSprite.paint(graphics, x, y, this.headSprite.frame, this.headSprite.sequence, anchor);
        }
    }
}
