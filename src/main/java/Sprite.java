/*
 * Holds one drawable, animated object whose position is kept in fixed point and taken relative to
 * a chain of parent sprites. Callers choose a sequence with setSequence or forceSequence, step it
 * with advance once per tick, and draw it with paint, which sums the parent positions, converts to
 * pixels, culls and hands the frame to the SpriteSheet. computeBounds and computeHitBounds both
 * overwrite the shared bounds array, which paint copies into hitBox while dirty is set.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
	/**
	 * Position relative to the parent; the constructor shifts pixel input left by 8, so x = 3
	 * becomes 768.
	 */
	int fixedX;
	int fixedY;
	
	int offsetX;
	int offsetY;
	
	int flags;
	
	int layer;
	
	SpriteSheet sheet;
	int sequence;
	int frame;
	/**
	 * Ticks spent in the current frame; a negative value marks a sprite that is not animated, so
	 * paint and the bounds methods fall back to a whole sequence or a single frame.
	 */
	int subFrame;
	
	int[] bounds;
	Sprite parent;
	Sprite child;
	Sprite sibling;
	
	int lastX;
	int lastY;
	
	int lastSequence = -1;
	boolean looping;
	boolean reversed;
	boolean ended;
	
	int[] hitBox;
	/**
	 * Set whenever the frame or sequence changes, so that the next paint rebuilds hitBox.
	 */
	boolean dirty = true;
	
	static int screenX;
	static int screenY;
	static int baseX;
	static int baseY;
	
	Sprite()
	{
	}
	
	Sprite(SpriteSheet sheet, int x, int y, Sprite parent)
	{
		fixedX = x << 8;
		fixedY = y << 8;
		layer = 0;
		this.sheet = sheet;
		bounds = new int[4];
		looping = true;
		this.parent = parent;
	}
	
	/**
	 * Resets the animation only when seq differs from the current sequence and reports whether it
	 * did; forceSequence restarts even the same one.
	 */
	final boolean setSequence(int seq)
	{
		if (seq != sequence)
		{
			ended = false;
			dirty = true;
			sequence = seq;
			frame = 0;
			subFrame = 0;
			offsetX = 0;
			offsetY = 0;
			return true;
		}
		return false;
	}
	
	final void forceSequence(int seq)
	{
		ended = false;
		dirty = true;
		sequence = seq;
		frame = 0;
		subFrame = 0;
		offsetX = 0;
		offsetY = 0;
	}
	
	final void setToLastFrame()
	{
		frame = sheet.getFrameCount(sequence) - 1;
		subFrame = sheet.getFrameTime(sequence, frame) - 1;
		dirty = true;
	}
	
	/**
	 * True on the last tick of the final frame in the play direction: frame 0 when reversed,
	 * otherwise the last index, with subFrame at frame time minus one; a frame time of 0 counts at
	 * once.
	 */
	final boolean isAtLastFrame()
	{
		if (reversed)
		{
			if (frame != 0)
			{
				return false;
			}
		}
		else if (frame != sheet.getFrameCount(sequence) - 1)
		{
			return false;
		}
		int num;
		if ((num = sheet.getFrameTime(sequence, frame)) != 0 && subFrame != num - 1)
		{
			return false;
		}
		return true;
	}
	
	final void paint(Graphics g)
	{
		if (sheet == null)
		{
			return;
		}
		if ((flags & 0x100) != 0)
		{
			return;
		}
		baseX = fixedX + offsetX;
		baseY = fixedY + offsetY;
		// Summing in fixed point before shifting keeps the fractional parts of every level
		// together.
		for (Sprite sprite = parent; sprite != null; sprite = sprite.parent)
		{
			baseX += sprite.fixedX;
			baseY += sprite.fixedY;
		}
		baseX = (fixedToPixelX(baseX) + 0);
		baseY = (fixedToPixelY(baseY) + 0);
		// Hit box offsets and pixel sizes are cached until the frame or sequence changes and sets
		// dirty again.
		if (dirty)
		{
			if (hitBox == null)
			{
				hitBox = new int[4];
			}
			computeHitBounds(false);
			hitBox[0] = bounds[0];
			hitBox[1] = bounds[1];
			// The left and top offsets stay in fixed point, but the width and height become
			// pixels, as the culling test below uses them.
			hitBox[2] = fixedToPixelX(bounds[2] - bounds[0]);
			hitBox[3] = fixedToPixelY(bounds[3] - bounds[1]);
			dirty = false;
		}
		screenX = baseX + fixedToPixelX(hitBox[0]);
		screenY = baseY + fixedToPixelY(hitBox[1]);
		// skip sprites lying outside the 176x176 area (rows above 16 excluded)
		if (screenX >= 176 || screenX + hitBox[2] <= 0 || screenY >= 176 || screenY + hitBox[3] <= 16)
		{
			return;
		}
		sheet.currentLayer = layer;
		if (subFrame >= 0)
		{
			sheet.paintAnimFrame(g, sequence, frame, baseX, baseY, flags, 0, 0);
		}
		else if (sequence >= 0)
		{
			sheet.paintSequence(g, sequence, baseX, baseY, flags);
		}
		else if (frame >= 0)
		{
			sheet.paintFrame(g, frame, baseX, baseY, flags, 0, 0);
		}
	}
	
	final void advance()
	{
		if (ended && sheet.getFrameCount(sequence) == 1)
		{
			return;
		}
		ended = false;
		if (sheet == null)
		{
			return;
		}
		if(subFrame < 0)
		{
			return;
		}
		if ((flags & 0x80) != 0)
		{
			return;
		}
		// while the game is halted only sprites flagged 0x40 keep animating
		if (GameCanvas.paused || GameCanvas.frozen)
		{
			if ((flags & 0x40) == 0)
			{
				return;
			}
		}
		int num;
		if ((num = sheet.getFrameTime(sequence, frame)) == 0)
		{
			return;
		}
		// Each call adds two ticks, and a total equal to the frame time is pulled back to one
		// below it; with a frame time of 4, subFrame runs 2, 3, 5, so the frame changes on the
		// third call.
		subFrame += 2;
		if (subFrame == num)
		{
			subFrame = num - 1;
		}
		if (subFrame <= num)
		{
			return;
		}
		subFrame = 0;
		dirty = true;
		if (reversed)
		{
			// When reversed, a looping sequence wraps to its last frame and a non-looping one
			// holds frame 0.
			frame--;
			if (frame < 0)
			{
				ended = true;
				if (looping)
				{
					frame = sheet.getFrameCount(sequence) - 1;
					return;
				}
				frame = 0;
			}
		}
		else
		{
			frame++;
			if (frame >= sheet.getFrameCount(sequence))
			{
				ended = true;
				if (looping)
				{
					frame = 0;
					return;
				}
				// A non-looping sequence stays on its last frame. isAtLastFrame reports one tick a
				// pass; subFrame set to the frame time leaves it false, and ended is set each tick.
				frame--;
				subFrame = num;
			}
		}
	}
	
	final int getFirstFrameBound(boolean flag)
	{
		// frameInfo holds five ints per frame, and animFrameOffsets gives each sequence's first
		// row; flag picks entry 3 or entry 2 of the current frame.
		int num = (sheet.animFrameOffsets[sequence] + frame) * 5;
		if (flag)
		{
			return sheet.frameInfo[num + 3];
		}
		return sheet.frameInfo[num + 2];
	}
	
	final int getLastFrameBound(boolean flag)
	{
		int num = sheet.getFrameCount(sequence) - 1;
		num = (sheet.animFrameOffsets[sequence] + num) * 5;
		if (flag)
		{
			return sheet.frameInfo[num + 3];
		}
		return sheet.frameInfo[num + 2];
	}
	
	final int[] computeBounds(boolean flag)
	{
		if (bounds == null)
		{
			bounds = new int[4];
		}
		// Uses the sprite's own position plus offset, ignoring parents.
		int num = fixedX + offsetX;
		int num2 = fixedY + offsetY;
		if (sheet != null)
		{
			if (sequence >= 0)
			{
				if (subFrame >= 0)
				{
					sheet.getAnimFrameRect(bounds, sequence, frame, num, num2, flags, 0, 0, flag);
				}
				else
				{
					sheet.getSequenceRect(bounds, sequence, num, num2);
				}
			}
			else if (frame >= 0)
			{
				sheet.getFrameRect(bounds, frame, num, num2, flags, 0, 0, flag);
			}
		}
		return bounds;
	}
	
	final int[] computeHitBounds(boolean flag)
	{
		if (bounds == null)
		{
			bounds = new int[4];
		}
		if (sheet != null)
		{
			// Returns null when collision rectangles are requested and the sheet has none.
			if (flag && sheet.collisionRects == null)
			{
				return null;
			}
			if (subFrame >= 0)
			{
				sheet.getAnimFrameRect(bounds, sequence, frame, 0, 0, flags, 0, 0, flag);
			}
			else if (sequence >= 0)
			{
				sheet.getSequenceRect(bounds, sequence, 0, 0);
			}
			else if (frame >= 0)
			{
				sheet.getFrameRect(bounds, frame, 0, 0, flags, 0, 0, flag);
			}
		}
		return bounds;
	}
	
	// coordinates are stored as fixed point with 8 fractional bits
	static final int fixedToPixelX(int i)
	{
		return i >> 8;
	}
	
	static final int fixedToPixelY(int i)
	{
		return i >> 8;
	}
}
