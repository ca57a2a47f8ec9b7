/*
 * A positioned, animated object that is stepped once per tick by advance and painted by draw, with
 * its life held in a flag word where bit 0x40 means alive and bit 0x1 means drawn. Each advance
 * runs an optional lifetime countdown, a one-shot event timer reported to the listener, the x and
 * y anchor tracks, the animation step with hand-off to its successor, and per-axis limit handling.
 * Every path that ends the sprite goes through kill, which clears the alive bit, drops the anchors
 * and notifies the listener once. Bounds come from the animation's rectangle offset by the
 * position.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public Sprite parent;
    public Sprite next;
    public Animation animation;
    public PropertyTrack xAnchor;
    public PropertyTrack yAnchor;
    /**
     * Index 0 and 1 are the x and y limit modes, 2 the blink counter, 3 the blink period, 5 the
     * last delta passed to advance and 6 the action code for the event timer.
     */
    public byte[] animData = new byte[7];
    /**
     * minX, minY, maxX, maxY used by the limit modes; allocated by setLimits or initLimitMode.
     */
    public int limits[];
    /**
     * Index 0 is the remaining lifetime in ticks (0 means none), 1 the event countdown, 2 a free
     * tag.
     */
    public short[] timers = new short[3];
    private int[] anchorBounds = new int[] {0, 0, 0, 0};
    public final int[] position = new int[] {0, 0};
    private int[] lastPosition = new int[] {0, 0};
    public int drawOrder = Integer.MAX_VALUE;
    /**
     * Starts with both the 0x40 alive bit and the 0x1 drawn bit set, along with other bits.
     */
    short flags = 5441;
    public Object userData;
    public ActionListener listener;
    private int[] lastAnchor = new int[] {0, 0};
    private int[] cachedBounds = new int[] {0, 0, 0, 0};
    private int[] defaultBounds = new int[] {0, 0, 0, 0};


    public Sprite() {
	this(0, 0, Animation.EMPTY);
    }

    public Sprite(Animation a) {
	this(0, 0, a);
    }

    public Sprite(int x, int y) {
	this(x, y, Animation.EMPTY);
    }

    public Sprite(int x, int y, Animation a) {
	this.position[0] = x;
	this.position[1] = y;
	this.lastPosition[0] = x;
	this.lastPosition[1] = y;
	this.animation = a;
	this.xAnchor = null;
	this.yAnchor = null;
	this.animation.initBounds();
    }

    public void setAnimation(Animation a) {
	this.animation = a;
	if (this.listener != null) {
	    this.listener.onAnimationChange(this);
	}
    }

    public final void setFlag(int type, boolean on) {
	if (on) {
	    this.flags |= type;
	} else {
	    // type ^ 0xFFFFFFFF is the complement of type, so only those bits are cleared.
	    this.flags &= type ^ 0xFFFFFFFF;
	}
    }

    public final boolean hasFlag(int type) {
        if ((this.flags & type) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for a dead sprite or when its animation has finished; a hidden sprite still
     * returns true.
     */
    public final boolean draw(int x, int y, Graphics g) {
	boolean result = true;
	if ((this.flags & 0x40) == 0) {
	    return false;
	}

	// blinking: toggle the draw flag every animData[3] frames
	if (this.animData[3] > 0) {
	    // With period 4 the drawn bit flips on counts 4, 8, 12 and so on, so the sprite shows for
	    // four frames and hides for four.
	    this.animData[2]++;

	    if (this.animData[2] % this.animData[3] == 0) {
		if ((this.flags & 0x1) > 0) {
		    this.flags &= 0xFFFFFFFE;
		} else {
		    this.flags |= 1;
		}
	    }
	}

	if ((this.flags & 0x1) > 0) {
	    result = drawFrame(this.position[0] + x, this.position[1] + y, g);
	}

	// When drawFrame came through terminate the listener is already null, so this call does not
	// notify a second time.
	if (!result) {
	    kill(this.listener);
	}

	return result;
    }

    protected boolean drawFrame(int x, int y, Graphics g) {
	boolean result;
	if (!(result = this.animation.draw(g, x, y))) {
	    return terminate();
	}
	return true;
    }

    public final boolean update(byte delta) {
	return advance(delta);
    }

    /**
     * Returns false once the sprite is dead or dies during this step; the order matters because a
     * lifetime, isActive or limit kill skips everything after it.
     */
    public boolean advance(byte delta) {
	this.animData[5] = delta;

	if ((this.flags & 0x40) == 0) {
	    return false;
	}
	// Refreshes defaultBounds at the position before this tick's movement.
	computeDefaultBounds();

	// Saved as the pre-move position; the wrap case shifts it along with the position to keep the
	// difference between them.
	this.lastPosition[0] = this.position[0];
	this.lastPosition[1] = this.position[1];

	// A lifetime of 3 survives two calls and terminates on the third.
	if (this.timers[0] > 0) {
	    this.timers[0]--;
            
	    if (this.timers[0] <= 0) {
		return terminate();
	    }
	}

	// Fires onItemSelected once when the countdown reaches zero; without a listener it does not
	// count down.
	if ((this.listener != null) && (this.timers[1] > 0)) {
	    this.timers[1]--;

	    if (this.timers[1] <= 0) {
		this.listener.onItemSelected(this, this.animData[6]);
	    }
	}

	if (this.xAnchor != null) {
	    this.xAnchor.update();
	}
	if (this.yAnchor != null) {
	    this.yAnchor.update();
	}

	if (this.listener != null) {
	    this.listener.keepsSprite(this);
	}

	// Subclasses can override isActive to end the sprite here.
	if (!isActive()) {
	    return terminate();
	}

	// Paused animations, such as single-frame ones, are not stepped at all.
	if (!this.animation.paused) {
	    if (!this.animation.advance(delta)) {
		Animation nextAnim;
		if ((nextAnim = this.animation.nextAnimation) == null) {
		    return terminate();
		}

		// A successor equal to itself loops by rewinding out of the finished state.
		if (nextAnim == this.animation) {
		    this.animation.rewind();
		}
		setAnimation(nextAnim);
	    }
	}

	// limit handling per axis: 7 wraps around, 9 clamps, 19 kills the sprite outside the limits
	switch (this.animData[0]) {
	    // Wrap example with x limits 0 to 100: position -5 becomes 95 and 105 becomes 5.
	    case 7:
	    if (this.position[0] < this.limits[0]) {
		this.position[0] += this.limits[2] - this.limits[0];
		this.lastPosition[0] += this.limits[2] - this.limits[0];
	    } else if (this.position[0] > this.limits[2]) {
		this.position[0] -= this.limits[2] - this.limits[0];
		this.lastPosition[0] -= this.limits[2] - this.limits[0];
	    }
	    break;
	    // Clamping stops at the limit without touching lastPosition.
	    case 9:
	    if (this.position[0] < this.limits[0]) {
		this.position[0] = this.limits[0];
	    } else if (this.position[0] > this.limits[2]) {
		this.position[0] = this.limits[2];
	    }
	    break;
	    case 19:
	    if ((this.position[0] < this.limits[0]) || (this.position[0] > this.limits[2])) {
		return terminate();
	    }
	    break;
	}

	switch (this.animData[1]) {
	    case 7:
	    if (this.position[1] < this.limits[1]) {
		this.position[1] += this.limits[3] - this.limits[1];
		this.lastPosition[1] += this.limits[3] - this.limits[1];
	    } else if (this.position[1] > this.limits[3]) {
		this.position[1] -= this.limits[3] - this.limits[1];
		this.lastPosition[1] -= this.limits[3] - this.limits[1];
	    }
	    break;
	    case 9:
	    if (this.position[1] < this.limits[1]) {
		this.position[1] = this.limits[1];
	    } else if (this.position[1] > this.limits[3]) {
		this.position[1] = this.limits[3];
	    }
	    break;
	    case 19:
	    if ((this.position[1] < this.limits[1]) || (this.position[1] > this.limits[3])) {
		return terminate();
	    }
	    break;
	}
	return true;
    }

    final boolean terminate() {
	kill(this.listener);
	return false;
    }

    public boolean isActive() {
		return true;
    }

    /**
     * An invalid track is refused with a NullPointerException; the old track is invalidated before
     * the replacement is stored, and the new one is updated at once.
     */
    public final void setXAnchor(PropertyTrack anchor) {
        if ((anchor != null) && (!anchor.isValid())) {
            throw new NullPointerException();
        }
        if (this.xAnchor != null) {
            this.xAnchor.invalidate();
        }
        this.xAnchor = anchor;
        if (this.xAnchor != null) {
            this.xAnchor.update();
        }
    }

    public final void setYAnchor(PropertyTrack anchor) {
        if ((anchor != null) && (!anchor.isValid())) {
            throw new NullPointerException();
        }
        if (this.yAnchor != null) {
            this.yAnchor.invalidate();
        }
        this.yAnchor = anchor;
        if (this.yAnchor != null) {
            this.yAnchor.update();
        }
    }

    public final void setLeft(int i) {
        int offset = getBounds()[0] - this.position[0];
        this.position[0] = (i - offset);
    }

    /**
     * Moves by the gap between the position and the right edge. Example: bounds starting 8 left of
     * the position with width 16 give offset 8, so setRight(100) puts the position at 92.
     */
    public final void setRight(int param) {
        int offset = getBounds()[0] + getBounds()[2] - this.position[0];

        this.position[0] = (param - offset);
    }

    public final void setTop(int param) {
        int offset = getBounds()[1] - this.position[1];

        this.position[1] = (param - offset);
    }

    public final void setBottom(int param) {
        int offset = getBounds()[1] + getBounds()[3] - this.position[1];

        this.position[1] = (param - offset);
    }

    public final void setLimits(int minX, int minY, int maxX, int maxY) {
        if (this.limits == null) {
            this.limits = new int[4];
        }
        this.limits[0] = minX;
        this.limits[1] = minY;
        this.limits[2] = maxX;
        this.limits[3] = maxY;
    }

    /**
     * anchorBounds spans the anchors' param 1 and param 0 values, widened by the sprite's own
     * extent on each side; an axis without an anchor uses the plain bounds instead.
     */
    public final void layoutAnchors() {
        int left = this.position[0];
        int right = this.position[0];
        if (this.xAnchor != null) {
            left = this.xAnchor.getParam(1);
            right = this.xAnchor.getParam(0);
        }
        int top = this.position[1];
        int bottom = this.position[1];
        if (this.yAnchor != null) {
            top = this.yAnchor.getParam(1);
            bottom = this.yAnchor.getParam(0);
        }
        int leftOffset = this.position[0] - getBounds()[0];
        int topOffset = this.position[1] - getBounds()[1];
        int rightOffset = getRight() - this.position[0];
        int bottomOffset = getBottom() - this.position[1];

        this.anchorBounds[0] = (left - leftOffset);
        this.anchorBounds[1] = (top - topOffset);
        this.anchorBounds[2] = (right + rightOffset - this.anchorBounds[0]);
        this.anchorBounds[3] = (bottom + bottomOffset - this.anchorBounds[1]);

        if (this.xAnchor == null) {
            this.anchorBounds[0] = getBounds()[0];
            this.anchorBounds[2] = getBounds()[2];
        }
        if (this.yAnchor == null) {
            this.anchorBounds[1] = getBounds()[1];
            this.anchorBounds[3] = getBounds()[3];
        }

        this.lastAnchor[0] = this.position[0];
        this.lastAnchor[1] = this.position[1];
    }

    public final Animation getAnimation() {
        return this.animation;
    }

    boolean isAlive(byte param) {
        if ((this.flags & 0x40) == 0) {
            return false;
        }
        return true;
    }

    /**
     * The listener is cleared before the owner is notified, so a callback that calls kill again
     * passes null and does not recurse.
     */
    void kill(ActionListener owner) {
        this.listener = null;
        if (this.xAnchor != null) {
            this.xAnchor.invalidate();
            this.xAnchor = null;
        }
        if (this.yAnchor != null) {
            this.yAnchor.invalidate();
            this.yAnchor = null;
        }
        // 0xFFFFFFBF clears only the 0x40 alive bit.
        this.flags &= 0xFFFFFFBF;
        if (owner != null) {
            owner.onSpriteExpired(this);
        }
    }

    /**
     * Returns a shared array that the next call overwrites, so copy any values that must be kept.
     * Falls back to the animation's cached bounds when it has no union.
     */
    public int[] getBounds() {
        int[] bounds;
        if ((bounds = this.animation.getBounds()) == null) {
            return computeDefaultBounds();
        }
        this.cachedBounds[0] = (bounds[0] + this.position[0]);
        this.cachedBounds[1] = (bounds[1] + this.position[1]);
        this.cachedBounds[2] = bounds[2];
        this.cachedBounds[3] = bounds[3];

        return this.cachedBounds;
    }
	
    public final int getRight() {
        return getBounds()[0] + getBounds()[2];
    }

    public final int getBottom() {
        return getBounds()[1] + getBounds()[3];
    }

    public final void initLimitMode(byte mode) {
        if (this.limits == null) {
            this.limits = new int[4];
        }
        this.animData[0] = this.animData[1] = mode;
    }

    /**
     * Uses the animation's cachedBounds snapshot rather than its live union.
     */
    private int[] computeDefaultBounds() {
        int[] animBounds = this.animation.cachedBounds;

        this.defaultBounds[0] = animBounds[0] + this.position[0];
        this.defaultBounds[1] = animBounds[1] + this.position[1];
        this.defaultBounds[2] = animBounds[2];
        this.defaultBounds[3] = animBounds[3];

        return this.defaultBounds;
    }

    /**
     * Also stops any blinking so the sprite stays visible.
     */
    public final void show() {
        this.flags |= 1;
        this.animData[3] = 0;

        this.flags |= 4096;
    }

    public final void startBlink(int period) {
        this.animData[2] = 0;
        this.animData[3] = (byte)period;

        this.flags |= 1;
    }

    /**
     * -2 and -4097 clear the 0x1 and 4096 bits.
     */
    public final void hide() {
        this.flags &= -2;
        this.animData[3] = 0;

        this.flags &= -4097;
    }

    /**
     * Kills first, then sets the 1024 bit, which kill does not touch.
     */
    public void dispose() {
        kill(this.listener);
        this.flags |= 1024;
    }

    public final short getTag() {
        return this.timers[2];
    }
	
    public final void setTag(short tag) {
        this.timers[2] = tag;
    }

    /**
     * Tracks whose param 5 is 16 go to the y axis; every other value goes to x.
     */
    public final void addTrack(PropertyTrack track) {
        if (track.getParam(5) == 16) {
            setYAnchor(track);
        } else {
            setXAnchor(track);
        }
    }

    public void onStep(int distance) {

    }
    
    /**
     * A zero lifetime is stored as 1, so it ends the sprite on the next advance rather than
     * meaning no limit.
     */
    public final void setLifetime(short lifetime) {
        if (lifetime == 0) {
            this.timers[0] = 1;
        } else {
            this.timers[0] = lifetime;
        }
    }
	
    /**
     * The timer is cast to short, so values above 32767 wrap.
     */
    public final void setEventTimer(int timer, byte action) {
        this.timers[1] = (short)timer;
        this.animData[6] = action;
    }

}
