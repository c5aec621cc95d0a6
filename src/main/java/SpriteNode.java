/*
 * Animated sprite node in a tree, with its position in 8-bit fixed point relative to its parent.
 * advance moves tick and frameIndex through the current animation by the sheet's per-frame
 * durations, forward or reversed, looping or holding at the end, and paint and the box queries
 * read that state. A negative tick disables advancing and switches drawing to whole-animation or
 * plain-index calls. Both box queries fill and return one shared buffer, so each call overwrites
 * the last result.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteNode {

    /**
     * Position in fixed point (pixels shifted left by 8), relative to the parent node.
     */
    int x;
    int y;
    int offsetX;
    int offsetY;
    /**
     * Bits passed through to the sheet; here 0x100 skips painting, 0x80 stops advance, and 0x40
     * lets advance run while the game is paused or frozen.
     */
    int flags;
    int mode;
    SpriteSheet sheet;
    int animId;
    int frameIndex;
    /**
     * Ticks elapsed on the current frame; a negative value disables advance.
     */
    int tick;
    int buffer[];
    SpriteNode parent;
    SpriteNode sibling;
    SpriteNode child;
    int anchorId;
    int spare;
    int extra;
    boolean looping;
    boolean reverse;
    /**
     * True only after an advance call that ran past the animation's end; it is cleared at the
     * start of every advance.
     */
    boolean finished;

    SpriteNode()
    {
        extra = -1;
    }

    SpriteNode(SpriteSheet spriteSheet, int posX, int posY, SpriteNode parentNode)
    {
        extra = -1;
        x = posX << 8;
        y = posY << 8;
        mode = 0;
        sheet = spriteSheet;
        buffer = new int[4];
        looping = true;
        parent = parentNode;
    }

    /**
     * Restarts only when the animation differs and returns whether it did, so calling it on every
     * update keeps a running animation going.
     */
    final boolean changeAnim(int anim)
    {
        if (anim != animId)
        {
            reset(anim);
            return true;
        }
        return false;
    }

    final void reset(int anim)
    {
        finished = false;
        animId = anim;
        frameIndex = 0;
        tick = 0;
        offsetX = 0;
        offsetY = 0;
    }

    final void setToLastFrame()
    {
        frameIndex = sheet.getFrameCount(animId) - 1;
        // Tick lands on duration - 1, the value isAtEnd checks for.
        tick = sheet.getFrameDuration(animId, frameIndex) - 1;
    }

    final boolean isAtEnd()
    {
        if (reverse)
        {
            if (frameIndex != 0)
            {
                return false;
            }
        }
        else if (frameIndex != sheet.getFrameCount(animId) - 1)
        {
            return false;
        }
        int duration;
        // A zero-duration end frame counts as the end at once; otherwise tick must equal duration
        // - 1, e.g. 2 for a duration of 3.
        if ((duration = sheet.getFrameDuration(animId, frameIndex)) != 0 && tick != duration - 1)
        {
            return false;
        }
        return true;
    }

    final void paint(Graphics g)
    {
        if (sheet != null)
        {
            if ((flags & 0x100) != 0)
            {
                return;
            }
            int fixedX = x + offsetX;
            int fixedY = y + offsetY;
            // Positions are relative to all parent nodes
            for (SpriteNode node = parent; node != null; node = node.parent)
            {
                // Only the ancestors' x and y are added, not their offsets.
                fixedX += node.x;
                fixedY += node.y;
            }

            int drawX = 0 + fromFixedX(fixedX);
            int drawY = 0 + fromFixedY(fixedY);
            sheet.drawMode = mode;
            // Draw choice: with tick >= 0, one frame of animId; otherwise the sheet's own
            // animation drawing; otherwise frameIndex as a plain sheet index.
            if (tick >= 0)
            {
                sheet.drawFrame(g, animId, frameIndex, drawX, drawY, flags, 0, 0);
            }
            else if (animId >= 0)
            {
                sheet.drawAnim(g, animId, drawX, drawY, flags);
            }
            else if (frameIndex >= 0)
            {
                sheet.drawIndex(g, frameIndex, drawX, drawY, flags, 0, 0);
            }
        }
    }

    final void advance()
    {
        finished = false;
        if (sheet == null)
        {
            return;
        }
        if (tick < 0)
        {
            return;
        }
        if ((flags & 0x80) != 0)
        {
            return;
        }
        if (!GameCore.paused && !GameCore.frozen || (flags & 0x40) != 0)
        {
            int duration;
            if ((duration = sheet.getFrameDuration(animId, frameIndex)) == 0)
            {
                return;
            }
            tick++;
            // A frame lasts duration + 1 calls: with duration 3, tick goes 1, 2, 3, then 4 wraps
            // it to 0 and the frame changes.
            if (tick > duration)
            {
                tick = 0;
                if (reverse)
                {
                    frameIndex--;
                    if (frameIndex < 0)
                    {
                        finished = true;
                        if (looping)
                        {
                            frameIndex = sheet.getFrameCount(animId) - 1;
                        }
                        else
                        {
                            frameIndex = 0;
                        }
                        return;
                    }
                }
                else
                {
                    frameIndex++;
                    if (frameIndex >= sheet.getFrameCount(animId))
                    {
                        finished = true;
                        if (looping)
                        {
                            frameIndex = 0;
                        }
                        else
                        {
                            frameIndex--;
                            // Holding with tick = duration makes the next call wrap again, so a
                            // forward non-looping animation reports finished on every later call.
                            tick = duration;
                        }
                    }
                }
            }
        }
    }

    final int getFrameEdge(boolean flag)
    {
        // frameTable holds 5 ints per frame; the flag picks entry 3, otherwise entry 2.
        int frameOffset = (sheet.animStarts[animId] + frameIndex) * 5;
        if (flag)
        {
            return sheet.frameTable[frameOffset + 3];
        }
        else
        {
            return sheet.frameTable[frameOffset + 2];
        }
    }

    final int getLastFrameEdge(boolean flag)
    {
        int lastFrame = sheet.getFrameCount(animId) - 1;
        int frameOffset = (sheet.animStarts[animId] + lastFrame) * 5;
        if (flag)
        {
            return sheet.frameTable[frameOffset + 3];
        }
        else
        {
            return sheet.frameTable[frameOffset + 2];
        }
    }

    final int[] getCollisionRect(boolean flag)
    {
        if (buffer == null)
        {
            buffer = new int[4];
        }
        // Uses the node's own fixed-point position without adding parent positions, and checks
        // animId before tick, unlike paint.
        int posX = x + offsetX;
        int posY = y + offsetY;
        if (sheet != null)
        {
            if (animId >= 0)
            {
                if (tick >= 0)
                {
                    sheet.collectBoxes(buffer, animId, frameIndex, posX, posY, flags, 0, 0, flag);
                }
                else
                {
                    sheet.collectAnimBoxes(buffer, animId, posX, posY);
                }
            }
            else if (frameIndex >= 0)
            {
                sheet.collectFrameBoxes(buffer, frameIndex, posX, posY, flags, 0, 0, flag);
            }
        }
        return buffer;
    }

    final int[] getBoxAtOrigin(boolean flag)
    {
        if (buffer == null)
        {
            buffer = new int[4];
        }
        if (sheet != null)
        {
            // Returns null only when flag is true and the sheet has no boxData.
            if (flag && sheet.boxData == null)
            {
                return null;
            }
            if (tick >= 0)
            {
                sheet.collectBoxes(buffer, animId, frameIndex, 0, 0, flags, 0, 0, flag);
            }
            else if (animId >= 0)
            {
                sheet.collectAnimBoxes(buffer, animId, 0, 0);
            }
            else if (frameIndex >= 0)
            {
                sheet.collectFrameBoxes(buffer, frameIndex, 0, 0, flags, 0, 0, flag);
            }
        }
        return buffer;
    }

    // Converts an 8-bit fixed point value to pixels
    private static int fromFixedX(int value)
    {
        // The arithmetic shift floors, so -1 maps to -1 and 384 maps to 1.
        return (value >> 8) * 1 / 1;
    }

    // Converts an 8-bit fixed point value to pixels
    private static int fromFixedY(int value)
    {
        return (value >> 8) * 1 / 1;
    }
}
