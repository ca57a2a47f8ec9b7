/*
 * Displays a string in a Font2 as a RectItem, with bounds holding x offset, y offset, width and
 * height relative to the draw point. The constructor and setText() fold the text's case to suit
 * the font and call layout(), which sizes and places the box from the anchor's alignment and
 * baseline modes. draw() paints the label and render() bakes it into an image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel extends RectItem {
   private String text;
   private Font2 style;
   private TextStyle anchor;
   private int[] padding;

   public TextLabel(Font2 style, TextStyle anchor, String text, int[] padding) {
      this.text = text;
      this.anchor = anchor;
      // Builds its own Font2 from the given one's fields instead of holding the caller's instance,
      // which breakLines() in layout() then works on.
      this.style = new Font2(style.glyphImage, style.ascent, style.descent, style.glyphWidths, style.charMap,
            style.glyphOffsets, style.spacing, style.monospaced, style.outlined, style.palette,
            style.hasUpperCase, style.hasLowerCase, style.color);
      this.padding = padding;
      if (this.text == null) {
         this.text = "null";
      }

      // When hasUpperCase is false the text is lower-cased; otherwise, when hasLowerCase is false,
      // it is upper-cased.
      if (!style.hasUpperCase) {
         this.text = this.text.toLowerCase();
      } else if (!style.hasLowerCase) {
         this.text = this.text.toUpperCase();
      }

      this.layout();
   }

   private void layout() {
      this.bounds[1] = 0;
      int h = this.style.ascent;
      int d = this.style.descent;
      this.bounds[2] = this.style.stringWidth(this.text, this.anchor);
      this.style.breakLines(this.text, this.anchor);
      // Wrapped text: one line height plus line spacing for every extra line
      int height;
      // Only a finite wrap width with several lines adds height, e.g. 3 lines with ascent 8,
      // descent 2 and lineSpacing 1 give 2 × 11 + 10 = 32.
      if (this.anchor.width < Integer.MAX_VALUE && this.style.lines.size() > 1) {
         int gaps = Math.max(0, this.style.lines.size() - 1);
         height = gaps * (this.anchor.lineSpacing + this.style.ascent + this.style.descent) + this.style.ascent + this.style.descent;
      } else {
         height = this.style.ascent + this.style.descent;
      }
      this.bounds[3] = height;
      // Horizontal mode 1 puts the box left of the point and 2 centres it, e.g. width 40 gives x
      // -40 or -20.
      switch (this.anchor.horizontalAlign()) {
         case 0:
            this.bounds[0] = 0;
            break;
         case 1:
            this.bounds[0] = 0 - this.bounds[2];
            break;
         case 2:
            this.bounds[0] = 0 - this.bounds[2] / 2;
            break;
         default:
            break;
      }

      // Baseline mode 0 lifts the box by the ascent, 16 by the full line height and 48 by half of
      // it. verticalAlign 4 and 8 then lift it by the whole or half box height.
      switch (this.anchor.baselineMode()) {
         case 0:
            this.bounds[1] -= h;
            break;
         default:
            break;
         case 16:
            this.bounds[1] -= h + d;
            break;
         case 48:
            this.bounds[1] -= (h + d) / 2;
      }

      switch (this.anchor.verticalAlign()) {
         default:
            break;
         case 4:
            this.bounds[1] -= this.bounds[3];
            break;
         case 8:
            this.bounds[1] -= this.bounds[3] / 2;
      }

      // Padding is read as left, top, right, bottom and applies only when a background colour
      // exists; the box is then drawn too.
      if (this.padding != null && this.background != null) {
         this.bounds[0] -= this.padding[0];
         this.bounds[2] += this.padding[2] + this.padding[0];
         this.bounds[1] -= this.padding[1];
         this.bounds[3] += this.padding[3] + this.padding[1];
         this.showBox = true;
      }

   }

   public final void setText(String text) {
      this.text = text;
      if (!this.style.hasUpperCase) {
         this.text = this.text.toLowerCase();
      } else if (!this.style.hasLowerCase) {
         this.text = this.text.toUpperCase();
      }

      this.layout();
   }

   /**
    * Draws the label into a new image the size of its bounds. The image is filled first with the
    * background, or else with keyColor, in which case the result is passed through applyKeyColor.
    */
   public final Image render() {
      Sprite s = new Sprite(new Animation(this));
      int w = s.getBounds()[2];
      int h = s.getBounds()[3];
      Image buf = BaseCanvas.createImage(s.getBounds()[2], s.getBounds()[3], 0);
      Graphics g = buf.getGraphics();
      if (this.background == null) {
         g.setColor(BaseCanvas.keyColor[0], BaseCanvas.keyColor[1], BaseCanvas.keyColor[2]);
         g.fillRect(0, 0, w, h);
      } else {
         g.setColor(this.background[0], this.background[1], this.background[2]);
         g.fillRect(0, 0, w, h);
      }

      // Sets the sprite's x to where the aligned text starts inside the image: 0 for left, w for
      // right since bounds[0] is -width, and w/2 for centre.
      switch (this.anchor.horizontalAlign()) {
         case 0:
            s.position[0] = 0;
            break;
         case 1:
            s.position[0] = w;
            break;
         case 2:
            s.position[0] = w / 2;
            break;
         default:
            break;
      }

      s.setTop(0);
      s.draw(0, 0, g);
      if (this.background == null) {
         buf = BaseCanvas.applyKeyColor(buf, BaseCanvas.keyColor);
      }

      return buf;
   }

   /**
    * Draws the box only when layout() enabled it, and shifts left- or right-aligned text inward by
    * that side's padding; centred text is not shifted. Always returns true.
    */
   public final boolean draw(Graphics g, int x, int y) {
      if (this.padding != null) {
         if (this.showBox) {
            super.draw(g, x, y);
         }

         switch (this.anchor.horizontalAlign()) {
            case 0:
               this.style.drawString(g, this.text, x + this.padding[0], y, this.anchor);
               break;
            case 1:
               this.style.drawString(g, this.text, x - this.padding[2], y, this.anchor);
               break;
            case 2:
               this.style.drawString(g, this.text, x, y, this.anchor);
               break;
            default:
               break;
         }
      } else {
         this.style.drawString(g, this.text, x, y, this.anchor);
      }

      return true;
   }

   public final int[] getBounds() {
      return this.bounds;
   }
}
