/*
 * Holds a list of drawable frames and steps through them on ticks, looping forward, ping-ponging
 * or following an index sequence, with an optional loop limit after which it reports itself
 * finished. Frames come from a single item or are cut from an image as a grid of equal rectangles.
 * Sprite calls advance each tick and draw each frame; when advance returns false the frame index
 * holds the 65535 finished marker, draw returns false, and Sprite may switch to nextAnimation.
 * Bounds are kept as the union of all frame rectangles plus a separate cached copy that is filled
 * once.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Direction codes for the grid constructors: 15 lays frames left to right, 16 top to bottom.
     */
    protected static final int DIR_RIGHT = 15;
    protected static final int DIR_DOWN = 16;
    /**
     * Snapshot of the union bounds, taken by initBounds while its width and height are both zero
     * or set directly by setBounds; Sprite reads it for its default bounds.
     */
    int[] cachedBounds = new int[4];
    /**
     * Shared placeholder frame for the no-argument constructor; it is declared before the static
     * block, so it is already set when EMPTY is built.
     */
    private static ButtonItem defaultFrame = new RectItem();
    /**
     * Index into frames, or 65535 once a limited animation has run out of loops.
     */
    private int frameIndex = 0;
    private int sequenceIndex = 0;
    boolean paused = false;
    private transient int loopCount = 0;
    private int frameSkip = 1;
    private int mode = 0;
    /**
     * 65535 means unlimited; any other value stops the animation after that many completed loops.
     */
    private transient int maxLoops = 65535;
    /**
     * Ping-pong direction for mode 1: 3 moves forward, 4 moves backward.
     */
    private transient int pingDirection = 3;
    private transient int tickCounter = 0;
    private transient boolean visible = true;
    Animation nextAnimation = null;
    private ButtonItem[] frames = new ButtonItem[0];
    private int[] seq;
    /**
     * Last tick value accepted by advance, so the same tick is not counted twice.
     */
    private transient int lastTick;
    private boolean running = true;
    private int[] unionBounds;
    /**
     * Shared empty animation used by Sprite's default constructors; clear() leaves it untouched.
     */
    static Animation EMPTY;

    public Animation() {
        this(defaultFrame);
    }

    public Animation(javax.microedition.lcdui.Image a) {
        this(new Config(a));
    }

    public Animation(javax.microedition.lcdui.Image a, int x, int y, int width, int height, int count) {
        this(a, x, y, width, height, count, DIR_RIGHT, 127);
    }

    public Animation(ImageAsset re, int x, int y, int width, int height, int count) {
        this(re, x, y, width, height, count, DIR_RIGHT, 127);
    }

    /**
     * Cuts count frames of width by height from the image, stepping in direction and starting a
     * new row or column every limit frames, where 127 disables wrapping. For example count 5,
     * limit 3, DIR_RIGHT from (0,0) with 10 by 10 cells gives (0,0), (10,0), (20,0), then (0,10),
     * (10,10).
     */
    public Animation(javax.microedition.lcdui.Image a, int x, int y, int width, int height, int count, int direction, int limit) {
        int firstX = x;
        int firstY = y;
        for (int i = 0; i < count; i++) {
            // Wraps before placing frame i, never before the first one.
            if ((limit != 127) && (i > 0) && (i % limit == 0)) {
                switch (direction) {
                    case DIR_RIGHT:
                        x = firstX;
                        y += height;
                        break;
                    case DIR_DOWN:
                        y = firstY;
                        x += width;
                        break;
                }
            }
            int[] rect = BaseCanvas.makeRect(x, y, width, height);
            addFrame(new Config(0, 0, a, rect, null));
            switch (direction) {
                case DIR_RIGHT:
                    x += width;
                    break;
                case DIR_DOWN:
                    y += height;
            }
        }
    }

    /**
     * Same grid cutting as the Image constructor, with frames built from an ImageAsset.
     */
    public Animation(ImageAsset re, int x, int y, int width, int height, int count, int direction, int limit) {
        int firstX = x;
        int firstY = y;
        for (int i = 0; i < count; i++) {
            if ((limit != 127) && (i > 0) && (i % limit == 0)) {
                switch (direction) {
                    case DIR_RIGHT:
                        x = firstX;
                        y += height;
                        break;
                    case DIR_DOWN:
                        y = firstY;
                        x += width;
                        break;
                }
            }
            int[] rect = BaseCanvas.makeRect(x, y, width, height);
            addFrame(new Config(0, 0, re, rect, null));
            switch (direction) {
                case DIR_RIGHT:
                    x += width;
                    break;
                case DIR_DOWN:
                    y += height;
            }
        }
    }

    /**
     * Single-frame animation; addFrame already pauses it because one frame needs no stepping.
     */
    public Animation(ButtonItem frame) {
        addFrame(frame);
        recalcBounds();
        initBounds();
    }

    /**
     * Starts with no frames and a zero union rectangle.
     */
    public Animation(boolean visir) {
        recalcBounds();
    }

    /**
     * Returns false only once the loop limit has finished the animation; an invisible animation
     * still reports true so its sprite stays alive. Otherwise the current frame's own draw result
     * is passed on.
     */
    public final boolean draw(Graphics g, int x, int y) {
		if (this.frameIndex == 65535) {
		    return false;
		}
		if (!this.visible) {
		    return true;
		}
		return this.frames[this.frameIndex].draw(g, x, y);
    }

    public final void pause() {
        this.paused = true;
    }

    public final ButtonItem getFrameAt(int i) {
        return this.frames[i];
    }

    public final void resume() {
        this.paused = false;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getFrame() {
        return this.frameIndex;
    }

    /**
     * Bounds-checked form of getFrameAt that returns null for the finished marker or any
     * out-of-range index.
     */
    public final ButtonItem getCurrentFrame() {
        if ((this.frames == null) || (this.frameIndex >= this.frames.length) || (this.frameIndex < 0)) {
            return null;
        }
        return this.frames[this.frameIndex];
    }

    public final ButtonItem getFrameOrNull(int frameIndex) {
        if ((this.frames == null) || (frameIndex >= this.frames.length) || (frameIndex < 0)) {
            return null;
        }
        return this.frames[frameIndex];
    }

    /**
     * Out-of-range indexes are ignored, leaving the current frame in place.
     */
    public final void setFrame(int frameIndex) {
        if ((frameIndex >= 0) && (frameIndex <= this.frames.length - 1)) {
            this.frameIndex = frameIndex;
        }
    }

    /**
     * Grows the array by one on each call, then reset recomputes the union and pauses the
     * animation if this was the first frame or unpauses it once there are two or more.
     */
    public final void addFrame(ButtonItem frame) {
        ButtonItem[] newFrames = new ButtonItem[this.frames.length + 1];

        System.arraycopy(this.frames, 0, newFrames, 0, this.frames.length);
        newFrames[this.frames.length] = frame;

        this.frames = newFrames;
        reset();
    }

    private final void reset() {
        recalcBounds();
        initBounds();

        // A single frame has nothing to step through, and Sprite skips advance for paused
        // animations.
        if (this.frames.length == 1) {
            this.paused = true;
        } else {
            this.paused = false;
        }
    }

    /**
     * Restarts from the first frame; running and pingDirection are left as they are.
     */
    public final void rewind() {
        this.frameIndex = 0;
        this.sequenceIndex = 0;
        this.loopCount = 0;
    }

    public final void setNextAnimation(Animation nextAnimation) {
        this.nextAnimation = nextAnimation;
    }

    /**
     * Steps one frame outside the normal tick flow: tickGate is cleared so advance does not return
     * early, then restored to whatever value it held before.
     */
    public final boolean advanceFrame() {
        int oldGate = BaseCanvas.tickGate;
        BaseCanvas.tickGate = 0;
        boolean result = advance(BaseCanvas.scaleTime(Integer.MAX_VALUE));
        BaseCanvas.tickGate = oldGate;
        return result;
    }

    /**
     * Returns false only when the loop limit is reached; returns true while waiting out frameSkip
     * ticks or after a normal step. With frameSkip 3, only every third new tick moves the frame.
     */
    final boolean advance(int d) {
	// A nonzero tickGate or a tick equal to the last accepted one leaves all state as it is.
	if ((BaseCanvas.tickGate != 0) || (this.lastTick == d)) {
	    return this.running;
	}
	this.lastTick = d;
	this.tickCounter += 1;
	if (this.tickCounter < this.frameSkip) {
	    return true;
	}
	this.tickCounter = 0;
	// 0 loops forward, 1 plays back and forth, 2 follows the frame sequence (the frames in order while none is set)
	switch (this.mode) {
	    case 2:
		this.sequenceIndex += 1;
		if (this.sequenceIndex >= (this.seq == null ? this.frames.length : this.seq.length)) {
		    this.sequenceIndex = 0;
		    this.loopCount += 1;
		    // The loop is counted before the limit check, so maxLoops 2 stops at the end of the
		    // second pass.
		    if ((this.loopCount >= this.maxLoops) && (this.maxLoops != 65535)) {
			this.frameIndex = 65535;
			this.running = false;
			return false;
		    }
		}
		this.frameIndex = (this.seq == null ? this.sequenceIndex : this.seq[this.sequenceIndex]);
		break;
	    case 0:
		this.frameIndex += 1;
		if (this.frameIndex >= this.frames.length) {
		    this.frameIndex = 0;
		    this.loopCount += 1;
		    if ((this.loopCount >= this.maxLoops) && (this.maxLoops != 65535)) {
			this.frameIndex = 65535;
			this.running = false;
			return false;
		    }
		}
		break;
	    // Ping-pong with four frames visits 0,1,2,3,2,1,0,1,... and counts a loop each time it
	    // turns at frame 0.
	    case 1:
		switch (this.pingDirection) {
		case 3:
		    if (this.frameIndex >= this.frames.length - 1) {
			// The end frame is not repeated on the turn; with a single frame both turns stay on 0.
			this.frameIndex = (this.frames.length - 2 > 0 ? this.frames.length - 2 : 0);
			this.pingDirection = 4;
		    } else {
			this.frameIndex += 1;
		    }
		    break;
		case 4:
		    if (this.frameIndex <= 0) {
			this.frameIndex = (this.frames.length >= 2 ? 1 : 0);
			this.pingDirection = 3;
			this.loopCount += 1;
			if ((this.loopCount >= this.maxLoops) && (this.maxLoops != 65535)) {
			    this.frameIndex = 65535;
			    this.running = false;
			    return false;
			}
			break;
		    }
		    this.frameIndex -= 1;
		}

	}

	return true;
    }

    public final ButtonItem[] getFrames() {
        return this.frames;
    }

    /**
     * Takes the array itself, so the caller and this animation share it; playback restarts at
     * frame 0.
     */
    public final void setFrames(ButtonItem[] frames) {
        this.frameIndex = 0;
        this.frames = frames;
        reset();
    }

    /**
     * Also restarts loop counting, and brings a finished animation back to frame 0 moving forward
     * so it can play again.
     */
    public final void setMaxLoops(int maxLoops) {
        this.maxLoops = maxLoops;
        this.loopCount = 0;

        if ((this.frameIndex > this.frames.length - 1) || (this.frameIndex < 0)) {
            this.pingDirection = 3;
            this.frameIndex = 0;
        }
    }

    /**
     * Number of new ticks per frame step; 1 steps on every tick.
     */
    public final void setFrameSkip(int frameSkip) {
        this.frameSkip = frameSkip;
    }

    public final void setBounds(int[] bounds) {
        System.arraycopy(bounds, 0, this.cachedBounds, 0, 4);
    }

    /**
     * Only fills the cache while it is still empty (width and height 0), so a value from setBounds
     * or an earlier call is kept.
     */
    public final void initBounds() {
        if ((this.cachedBounds[2] == 0) && (this.cachedBounds[3] == 0)) {
            int[] bounds = getBounds();
            System.arraycopy(bounds, 0, this.cachedBounds, 0, 4);
        }
    }

    public final int[] getBounds() {
        if (this.unionBounds == null) {
            return null;
        }
        return this.unionBounds;
    }

    /**
     * Writes into the existing union array, so computeUnion must have created it first.
     */
    public final void setUnionBounds(int[] bounds) {
        this.unionBounds[0] = bounds[0];
        this.unionBounds[1] = bounds[1];
        this.unionBounds[2] = bounds[2];
        this.unionBounds[3] = bounds[3];
    }

    public final void recalcBounds() {
        computeUnion();
    }

    /**
     * Union of all frame rectangles as x, y, width, height. A null rectangle on the first frame
     * leaves the previous union unchanged. Example: union (0,0,10,10) with a frame (-5,2,10,20)
     * moves x to -5 with width 15, then grows height to 22, giving (-5,0,15,22).
     */
    private final void computeUnion() {
        if (this.unionBounds == null) {
            this.unionBounds = new int[4];
        }
        if (this.frames.length == 0) {
            this.unionBounds[0] = 0;
            this.unionBounds[1] = 0;
            this.unionBounds[2] = 0;
            this.unionBounds[3] = 0;
            return;
        }
		ButtonItem frame;
		int[] rect;
		if ((rect = (frame = this.frames[0]).getBounds()) == null) {
		    return;
		}
		this.unionBounds[0] = rect[0];
		this.unionBounds[1] = rect[1];
		this.unionBounds[2] = rect[2];
		this.unionBounds[3] = rect[3];
        for (int i = 1; i < this.frames.length; i++) {
			int[] bounds;
			// Extending left or up moves the origin and widens by the same amount, so the old
			// right and bottom edges stay where they were.
			if ((bounds = (frame = this.frames[i]).getBounds())[0] < this.unionBounds[0]) {
			    this.unionBounds[2] += this.unionBounds[0] - bounds[0];
			    this.unionBounds[0] = bounds[0];
			}
			if (bounds[1] < this.unionBounds[1]) {
			    this.unionBounds[3] += this.unionBounds[1] - bounds[1];
			    this.unionBounds[1] = bounds[1];
			}
			// The right and bottom edges are then pushed out to cover this frame.
			if ((bounds[0] + bounds[2] - this.unionBounds[0] > this.unionBounds[2])) {
			    this.unionBounds[2] = (bounds[0] + bounds[2] - this.unionBounds[0]);
			}
			if (bounds[1] + bounds[3] - this.unionBounds[1] > this.unionBounds[3]) {
			    this.unionBounds[3] = (bounds[1] + bounds[3] - this.unionBounds[1]);
			}
        }
    }

    /**
     * The EMPTY sentinel is shared by many sprites, so it is never emptied.
     */
    public final void clear() {
        if (this == EMPTY) {
            return;
        }
		// copy() hands this same array to the new animation, so nulling it here also empties the
		// copy's frames.
		for (int i = 0; i < this.frames.length; i++) {
		    this.frames[i] = null;
		}
		this.frames = new ButtonItem[0];

		computeUnion();
		reset();
    }

    /**
     * Frames are shared with the original, not duplicated; skip, mode, loop limit, successor and
     * current frame are carried over, while loop counts start at zero and the paused state follows
     * the frame count.
     */
    public final Animation copy() {
		Animation anim;
		(anim = new Animation()).setFrames(this.frames);
		anim.setFrameSkip(this.frameSkip);
		anim.setMode(this.mode);
		anim.setMaxLoops(this.maxLoops);
		anim.setNextAnimation(this.nextAnimation);
		anim.setFrame(this.frameIndex);
		return anim;
    }

    static{
        EMPTY = new Animation();
    }
}
