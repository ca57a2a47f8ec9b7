/*
 * Draws a colour-graded fan of line segments mirrored into the four quadrants around the draw
 * point. Two helper sprites are moved by Glider x anchors; every draw steps both, raises a shared
 * offset by speed and feeds it to both gliders, and every frameInterval draws the segment between
 * the two sprite positions is pushed into a fixed-length history. Slots holding Integer.MAX_VALUE
 * are empty and skipped. Each sample taken outside the allowed range lowers activeCount, and once
 * it reaches zero draw returns false.
 */
import javax.microedition.lcdui.Graphics;

public final class TrailEffect
        implements ButtonItem {

    /**
     * Never drawn; only their positions are read as segment endpoints.
     */
    private Sprite leftSprite = new Sprite();
    private Sprite rightSprite = new Sprite();
    /**
     * Not written by this class, so the item reports a zero rectangle.
     */
    private int[] bounds = new int[4];
    /**
     * Starts at trailLength and drops by one per out-of-range sample; draw stops at zero.
     */
    private int activeCount;
    private int trailLength = 4;
    private int frameInterval = 1;
    private int frameCounter = 0;
    private int[][] startPoints;
    private int[][] endPoints;
    private int[][] colors;
    public int[] startColor = new int[] {60, 255, 217};
    public int[] colorStep = new int[] {20, 40, 0};
    public int threshold = BaseCanvas.width / 5;
    private int edgeLimit = 8;
    private int speed = BaseCanvas.height / 3;
    private int offset = BaseCanvas.height * (GameScreen.tileSize / 3);
    private Glider fxLeft;
    private Glider fxRight;
    private int direction = 1;

    /**
     * Two zero-delta advances let the anchors place both sprites before the first point is
     * recorded.
     */
    public TrailEffect() {
        setTrailLength(this.trailLength);

        this.fxLeft = new Glider(this.leftSprite);

        this.fxLeft.setParam(4, 10);
        this.fxLeft.setParam(10220212, BaseCanvas.scaled(-50));
        this.fxLeft.setParam(10220213, BaseCanvas.scaled(10));
        this.fxLeft.setParam(10220220, this.offset);
        this.leftSprite.setXAnchor(this.fxLeft);

        this.fxRight = new Glider(this.rightSprite);

        this.fxRight.setParam(4, 10);
        this.fxRight.setParam(10220212, BaseCanvas.scaled(-10));
        this.fxRight.setParam(10220213, BaseCanvas.scaled(50));
        this.fxRight.setParam(10220220, this.offset);
        this.rightSprite.setXAnchor(this.fxRight);

        for (int i = 0; i < 2; i++) {
            this.leftSprite.advance((byte) 0);
            this.rightSprite.advance((byte) 0);
        }
        recordPoints();
    }

    /**
     * Positions both sprites once at the given offset, then puts the offset back, zeroes the two
     * values set in the default constructor, and switches to direction 2 so the range test in
     * recordPoints uses edgeLimit.
     */
    public TrailEffect(int verticalOffset) {
        this();

        this.fxLeft.setParam(10220220, BaseCanvas.scaled(verticalOffset));
        this.fxRight.setParam(10220220, BaseCanvas.scaled(verticalOffset));
        this.leftSprite.advance((byte) 0);
        this.rightSprite.advance((byte) 0);

        this.fxLeft.setParam(10220220, this.offset);

        this.fxLeft.setParam(10220212, 0);
        this.fxLeft.setParam(10220213, 0);
        this.fxRight.setParam(10220220, this.offset);

        this.fxRight.setParam(10220212, 0);
        this.fxRight.setParam(10220213, 0);

        this.direction = 2;
    }

    /**
     * Index 0 is the oldest sample: entries shift down by one and the newest goes in the last
     * slot, dropping the oldest.
     */
    private final void recordPoints() {
        for (int i = 0; i < this.trailLength - 1; i++) {
            this.startPoints[i][0] = this.startPoints[(i + 1)][0];
            this.startPoints[i][1] = this.startPoints[(i + 1)][1];
            this.endPoints[i][0] = this.endPoints[(i + 1)][0];
            this.endPoints[i][1] = this.endPoints[(i + 1)][1];
        }

        // Direction 1 treats a sample as out of range once left x goes below -threshold or right y
        // above threshold; direction 2 once left x rises above -edgeLimit or right y drops below
        // edgeLimit.
        if (((this.direction == 1) && ((this.leftSprite.position[0] < 0 - this.threshold) || (this.rightSprite.position[1] > this.threshold)))
                || ((this.direction == 2) && ((this.leftSprite.position[0] > 0 - this.edgeLimit) || (this.rightSprite.position[1] < this.edgeLimit)))) {
            this.startPoints[(this.trailLength - 1)][0] = 2147483647;
            this.startPoints[(this.trailLength - 1)][1] = 2147483647;
            this.endPoints[(this.trailLength - 1)][0] = 2147483647;
            this.endPoints[(this.trailLength - 1)][1] = 2147483647;
            this.activeCount -= 1;
        } else {
            this.startPoints[(this.trailLength - 1)][0] = this.leftSprite.position[0];
            this.startPoints[(this.trailLength - 1)][1] = this.leftSprite.position[1];
            this.endPoints[(this.trailLength - 1)][0] = this.rightSprite.position[0];
            this.endPoints[(this.trailLength - 1)][1] = this.rightSprite.position[1];
        }
    }

    /**
     * Discards all history and resets activeCount; colours run from startColor at the oldest slot,
     * each next one built from the previous with colorStep via addColors, and the first entry is
     * the startColor array itself.
     */
    public final void setTrailLength(int trailLength) {
        this.trailLength = trailLength;

        this.activeCount = this.trailLength;
        this.startPoints = new int[this.trailLength][2];
        this.endPoints = new int[this.trailLength][2];
        this.colors = new int[this.trailLength][3];

        int[] nextColor = this.startColor;
        for (int i = 0; i < this.trailLength; i++) {
            this.startPoints[i][0] = 2147483647;
            this.startPoints[i][1] = 2147483647;
            this.endPoints[i][0] = 2147483647;
            this.endPoints[i][1] = 2147483647;
            this.colors[i] = nextColor;
            nextColor = BaseCanvas.addColors(nextColor, this.colorStep);
        }
    }

    public final boolean draw(Graphics g, int x, int y) {
	if (this.activeCount == 0) {
	    return false;
	}
	this.leftSprite.advance((byte) 0);
	this.rightSprite.advance((byte) 0);
        this.offset += this.speed;
        
	this.fxLeft.setParam(10220220, this.offset);
	this.fxRight.setParam(10220220, this.offset);
        this.frameCounter += 1;
        // With frameInterval 1 a sample is recorded on every draw.
        if (this.frameCounter == this.frameInterval) {
            this.frameCounter = 0;
            recordPoints();
        }
        // each recorded segment is mirrored into all four quadrants around (x, y)
        for (int i = 0; i < this.trailLength; i++) {
            g.setColor(this.colors[i][0], this.colors[i][1], this.colors[i][2]);
            // Only the start x is tested; empty slots hold the marker in all four values.
            if (this.startPoints[i][0] < 2147483647) {
                g.drawLine(x + this.startPoints[i][0], y + this.startPoints[i][1], x + this.endPoints[i][0], y + this.endPoints[i][1]);
                g.drawLine(x - this.startPoints[i][0], y + this.startPoints[i][1], x - this.endPoints[i][0], y + this.endPoints[i][1]);
                g.drawLine(x + this.startPoints[i][0], y - this.startPoints[i][1], x + this.endPoints[i][0], y - this.endPoints[i][1]);
                g.drawLine(x - this.startPoints[i][0], y - this.startPoints[i][1], x - this.endPoints[i][0], y - this.endPoints[i][1]);
            }
        }
        return true;
    }

    public final int[] getBounds() {
        return this.bounds;
    }

}
