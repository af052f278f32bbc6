package com.solsatra.android.GAND.GloftTCMP.S800x480;

/**
 * Plays the animations of one sheet at a screen position: the current animation, its anim-frame
 * and the loops left, advanced by the anim-frames' durations.
 */
public final class Sprite {
    private final SpriteSheet sheet;
    private int x;
    private int y;
    /** Current animation, -1 for none. */
    private int anim = -1;
    /** Current anim-frame of the animation. */
    int frame;
    /** Milliseconds the current anim-frame has shown. */
    private int time;
    /** Times the animation still plays; -1 (or 0) plays it forever. */
    private int loops;
    private boolean done;
    private int palette;
    /** Draw flags: bit 0 flips x, bit 1 flips y, bit 2 rotates (as in SpriteSheet). */
    int transform;

    Sprite(SpriteSheet sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    SpriteSheet getSprite() {
        return this.sheet;
    }

    int getAnimation() {
        return this.anim;
    }

    int getFrame() {
        return this.frame;
    }

    int getFrameCount() {
        return this.sheet.animFrameStart[this.anim + 1] - this.sheet.animFrameStart[this.anim];
    }

    /** The animation has played its loops and stays on its last anim-frame. */
    boolean isAnimationDone() {
        return this.done;
    }

    /**
     * Plays animation anim loops times (-1 forever). A different or finished animation starts
     * from its first anim-frame; the one playing only takes the new loop count.
     */
    void setAnimation(int anim, int loops) {
        if (anim != this.anim || this.done) {
            this.anim = anim;
            this.frame = 0;
            this.time = 0;
            this.done = false;
        }
        this.loops = loops;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Moves the animation on by ms milliseconds. */
    void advance(int ms) {
        if (this.anim < 0 || this.done) {
            return;
        }
        this.time += ms;
        int start = this.sheet.animFrameStart[this.anim];
        while (!this.done && this.time >= this.sheet.animFrameTime[start + this.frame]) {
            this.time -= this.sheet.animFrameTime[start + this.frame];
            if (this.frame + 1 < getFrameCount()) {
                this.frame++;
            } else if (this.loops > 0 && --this.loops == 0) {
                this.done = true;
            } else {
                this.frame = 0;
            }
        }
    }

    /**
     * Draws the current frame on GLLib.graphics. The sprite's flags apply on top of the
     * anim-frame's own flags and offset, flip x first and rotation last.
     */
    void paint() {
        if (this.anim < 0) {
            return;
        }
        int animFrame = this.sheet.animFrameStart[this.anim] + this.frame;
        int flags = this.sheet.animFrameFlags[animFrame] & 0xf;
        int offsetX = this.sheet.getFrameOffsetX(animFrame);
        int offsetY = this.sheet.getFrameOffsetY(animFrame);
        if ((this.transform & 1) != 0) {
            flags = SpriteSheet.flipXTable[flags & 7] | flags & ~7;
            offsetX = -offsetX;
        }
        if ((this.transform & 2) != 0) {
            flags = SpriteSheet.flipYTable[flags & 7] | flags & ~7;
            offsetY = -offsetY;
        }
        if ((this.transform & 4) != 0) {
            flags = SpriteSheet.rotateTable[flags & 7] | flags & ~7;
            int turned = -offsetY;
            offsetY = offsetX;
            offsetX = turned;
        }
        this.sheet.setPalette(this.palette);
        // Engine.setSpriteAngle turns the paints between it and setSpriteAngle(0) around the sprite's position
        android.graphics.Canvas canvas = GLLib.graphics.getCanvas();
        canvas.save();
        canvas.rotate(Engine.spriteAngle * 360f / GLLib.angleFull, this.x, this.y);
        this.sheet.paintFrame(GLLib.graphics, this.sheet.getAnimFrame(this.anim, this.frame),
                this.x + offsetX, this.y + offsetY, flags);
        canvas.restore();
    }
}
