/**
 * A two-sprite layer that shows a supplied animation to the left of a text label holding a number,
 * zero-padded to a fixed digit count when one is given. setValue rebuilds the label text in place,
 * and every instance uses a font loaded once in the static block, shifted down by half its ascent
 * plus descent.
 */
public final class NumberLabel
        extends Layer {

    private Sprite valueSprite;
    private Sprite labelSprite;
    private TextLabel text;
    private int digits;
    private static Font2 font;
    private static TextStyle textStyle;
    private static int baseline = 0;

    public static void setFont(Font2 font) {
        NumberLabel.font = font;
        // Only labels built after this call get the new shift; existing sprites keep the offset
        // applied in their constructor.
        baseline = (font.ascent + NumberLabel.font.descent) / 2;
    }

    public NumberLabel(String prefix, int digits) {
        this(new Animation(new TextLabel(font, textStyle, prefix + ":", null)), digits, 0);
    }

    public NumberLabel(Animation number, int digits, int rightOffset) {
        this.digits = digits;
		String str;
		if (digits > 0) {
		    str = BaseCanvas.formatPadded(0, digits);
		} else {
		    str = "0";
		}

		this.text = new TextLabel(font, textStyle, str, null);

		this.labelSprite = new Sprite(new Animation(this.text));
		addItem(this.labelSprite);

		this.valueSprite = new Sprite(number);

        // The supplied animation's right edge is placed rightOffset pixels left of the label's
        // left edge.
        this.valueSprite.setRight(this.labelSprite.getBounds()[0] - rightOffset);

        // Non-text animations keep their vertical position; text ones get the same shift as the
        // label so the two lines up.
        if ((number.getFrameAt(0) instanceof TextLabel))
		{
            this.valueSprite.position[1] += baseline;
		}
         this.labelSprite.position[1] += baseline;

        addItem(this.valueSprite);
    }

    public final void setValue(int value) {
        if (this.digits > 0) {
            this.text.setText(BaseCanvas.formatPadded(value, this.digits));
        } else {
            this.text.setText(String.valueOf(value));
        }
    }

    public final void setValueSprite(Animation valueSprite) {
        this.valueSprite.setAnimation(valueSprite);
        this.valueSprite.setRight(this.labelSprite.getBounds()[0]);
    }

    static {
        textStyle = new TextStyle(-1, 3, 56, BaseCanvas.width);
        // Falls back to the running GameScreen's font if loading the resource throws.
        try {
            if ("/04b038px.gfnt".length() > 0) {
                font = new Font2("/04b038px.gfnt");
            } else {
                font = ((GameScreen)BaseCanvas.instance).getGameFont();
            }
        } catch (Exception e) {
            font = ((GameScreen)BaseCanvas.instance).getGameFont();
        }
        baseline = (font.ascent + font.descent) / 2;
    }
}
