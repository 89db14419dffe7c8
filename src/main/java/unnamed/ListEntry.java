/*
 * Base for inline form entries: the default paint and layout do nothing, hit testing uses the
 * node's box, and subclasses place themselves through computeBounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ListEntry extends ActionSource {
   protected String label;
   private static int cachedCharWidth = -1;

   public void paint(Graphics g, int offsetX, int offsetY) {
   }

   public void layout() {
   }

   /**
    * Uses strict comparisons, so points on the border count as outside.
    */
   public boolean contains(int px, int py) {
      return px > this.getX() && px < this.getX() + this.getWidth() && py > this.getY() && py < this.getY() + this.getHeight();
   }

   public abstract void computeBounds(int[] bounds, int availableWidth);

   public final void setLabel(String label) {
      this.label = label;
   }

   public ListEntry() {
      this.label = null;
   }

   /**
    * Measures one fixed character on the first call and reuses that width for every character.
    * Example: if it measures 12 px, 5 characters give 60.
    */
   public static int charsToPixels(int count) {
      if(cachedCharWidth == -1) {
         cachedCharWidth = font.charWidth('器');
      }

      return cachedCharWidth * count;
   }
}
