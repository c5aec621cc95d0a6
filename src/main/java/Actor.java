/*
 * Holds one animated sprite instance: a position scaled by 256, a sequence and frame cursor into a
 * SpriteSheet, and draw flags. advance() runs once per tick to step the cursor. paint() then draws
 * at the position summed up the parent chain. The fill methods put the current frame's bounds into
 * a reused four-int buffer. A non-negative subFrame selects an animated frame record; otherwise
 * sequence, then frameIndex, selects a whole sequence image or a single piece.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
    int paletteIndex;
    SpriteSheet sprite;
    int sequence;
    int frameIndex;
    int subFrame;
    int offsetX;
    int offsetY;
    /**
     * Bit 0x100 hides the actor in paint, 0x80 stops advance, and 0x40 lets advance run while the
     * game is paused or frozen; the whole value is also passed to the sheet's draw and bounds
     * calls.
     */
    int flags;
    int fixedX;
    int fixedY;
    int scratchX;
    int scratchY;
    int lastFrame = -1;
    Actor parent;
    Actor sibling;
    Actor child;
    boolean loops;
    boolean reverse;
    boolean finished;
    int[] drawBuffer;

    Actor() {
    }

    Actor(SpriteSheet sprite, int x, int y, Actor parent) {
        this.fixedX = x << 8;
        this.fixedY = y << 8;
        this.paletteIndex = 0;
        this.sprite = sprite;
        this.drawBuffer = new int[4];
        this.loops = true;
        this.parent = parent;
    }

    /**
     * Resets the cursor only when the sequence changes, so calling this every tick with the same
     * value keeps the animation running; forceSequence restarts unconditionally.
     */
    final void setSequence(int seq) {
        if (seq != this.sequence) {
            this.finished = false;
            this.sequence = seq;
            this.frameIndex = 0;
            this.subFrame = 0;
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }

    final void forceSequence(int seq) {
        this.finished = false;
        this.sequence = seq;
        this.frameIndex = 0;
        this.subFrame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    final void setToLastFrame() {
        this.frameIndex = this.sprite.getSequenceLength(this.sequence) - 1;
        this.subFrame = this.sprite.getFrameTime(this.sequence, this.frameIndex) - 1;
    }

    /**
     * True on the last frame in the play direction (frame 0 when reversed) once subFrame reaches
     * that frame's time minus one, or at once if the time is zero; for a 4-frame sequence with
     * time 3 that is frameIndex 3, subFrame 2.
     */
    final boolean isAtEnd() {
        int dur;
        if (this.reverse) {
            if (this.frameIndex != 0)
                return false;
        } else if (this.frameIndex != this.sprite.getSequenceLength(this.sequence) - 1) {
            return false;
        }
        return ((dur = this.sprite.getFrameTime(this.sequence, this.frameIndex)) == 0 || this.subFrame == dur - 1);
    }

    final void paint(Graphics g) {
        if (this.sprite == null)
            return;
        if ((this.flags & 0x100) != 0)
            return;
        int absX = this.fixedX + this.offsetX;
        int absY = this.fixedY + this.offsetY;
        for (Actor p = this.parent; p != null; p = p.parent) {
            absX += p.fixedX;
            absY += p.fixedY;
        }
        // Example: fixedX 2560 plus a parent's 1280 gives 3840, and 3840 >> 8 draws at x = 15.
        absX = (absX >> 8) + 0;
        absY = (absY >> 8) + 0;
        this.sprite.currentPalette = this.paletteIndex;
        if (this.subFrame >= 0) {
            this.sprite.drawFrameRecord(g, this.sequence, this.frameIndex, absX, absY, this.flags, 0, 0);
        } else if (this.sequence >= 0) {
            this.sprite.drawFrameImage(g, this.sequence, absX, absY, this.flags);
        } else if (this.frameIndex >= 0) {
            this.sprite.drawFrame(g, this.frameIndex, absX, absY, this.flags, 0, 0);
        }
    }

    final void advance() {
        // Cleared on every call, so finished reads true only after the call that stepped past the
        // end.
        this.finished = false;
        if (this.sprite == null)
            return;
        if (this.subFrame < 0)
            return;
        // Flag 0x80 freezes the animation. While the game is paused or frozen, only actors with
        // flag 0x40 advance.
        if ((this.flags & 0x80) != 0)
            return;
        if ((GameCanvas.paused2 || GameCanvas.playFrozen) && (this.flags & 0x40) == 0)
            return;
        int dur;
        if ((dur = this.sprite.getFrameTime(this.sequence, this.frameIndex)) == 0)
            return;
        // A frame stays for its time plus one calls: with time 3, subFrame goes 1, 2, 3 and the
        // fourth call resets it to 0 and moves the frame.
        this.subFrame++;
        if (this.subFrame <= dur)
            return;
        this.subFrame = 0;
        if (this.reverse) {
            this.frameIndex--;
            if (this.frameIndex < 0) {
                this.finished = true;
                if (this.loops) {
                    this.frameIndex = this.sprite.getSequenceLength(this.sequence) - 1;
                    return;
                }
                this.frameIndex = 0;
                return;
            }
        } else {
            this.frameIndex++;
            if (this.frameIndex >= this.sprite.getSequenceLength(this.sequence)) {
                this.finished = true;
                if (this.loops) {
                    this.frameIndex = 0;
                    return;
                }
                // Clamped to the last frame with subFrame at its time, so each further call steps
                // past the end again and sets finished again.
                this.frameIndex--;
                this.subFrame = dur;
            }
        }
    }

    /**
     * Reads the record of the sequence's last frame; records are five ints per frame, indexed from
     * sequenceStart, and last picks field 3 over field 2.
     */
    final int getBoundaryValue(boolean last) {
        int frameIdx = this.sprite.getSequenceLength(this.sequence) - 1;
        int base = (this.sprite.sequenceStart[this.sequence] + frameIdx) * 5;
        if (last)
            return this.sprite.frameRecords[base + 3];
        return this.sprite.frameRecords[base + 2];
    }

    /**
     * Bounds at the actor's own position, without the parent offsets paint adds; the returned
     * array is drawBuffer itself and is overwritten by the next call.
     */
    final int[] fillSpriteBox(boolean useAux) {
        if (this.drawBuffer == null)
            this.drawBuffer = new int[4];
        int absX = this.fixedX + this.offsetX;
        int absY = this.fixedY + this.offsetY;
        if (this.sprite != null) {
            if (this.sequence >= 0) {
                if (this.subFrame >= 0) {
                    this.sprite.fillRecordBounds(this.drawBuffer, this.sequence, this.frameIndex, absX, absY, this.flags, 0, 0, useAux);
                } else {
                    this.sprite.fillFrameBounds(this.drawBuffer, this.sequence, absX, absY);
                }
            } else if (this.frameIndex >= 0) {
                this.sprite.fillPieceBounds(this.drawBuffer, this.frameIndex, absX, absY, this.flags, 0, 0);
            }
        }
        return this.drawBuffer;
    }

    /**
     * Bounds relative to the origin; returns null when auxiliary bounds are asked for but the
     * sheet has none.
     */
    final int[] fillBox(boolean useAux) {
        if (this.drawBuffer == null)
            this.drawBuffer = new int[4];
        if (this.sprite != null) {
            if (useAux && this.sprite.auxData == null)
                return null;
            if (this.subFrame >= 0) {
                this.sprite.fillRecordBounds(this.drawBuffer, this.sequence, this.frameIndex, 0, 0, this.flags, 0, 0, useAux);
            } else if (this.sequence >= 0) {
                this.sprite.fillFrameBounds(this.drawBuffer, this.sequence, 0, 0);
            } else if (this.frameIndex >= 0) {
                this.sprite.fillPieceBounds(this.drawBuffer, this.frameIndex, 0, 0, this.flags, 0, 0);
            }
        }
        return this.drawBuffer;
    }
}
