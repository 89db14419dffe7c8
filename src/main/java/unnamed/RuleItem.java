package unnamed;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Graphics;

public final class RuleItem extends ListEntry {
	private int thickness;
	private int color = 0;
	private int strokeStyle = Graphics.SOLID;
	public RuleItem(){
		this(1);
	}
	public RuleItem(int thickness){
		this.thickness = thickness;
	}
	public RuleItem(int thickness, int color, int strokeStyle) {
		this.thickness = 1;
		this.color = color;
		this.strokeStyle = Graphics.DOTTED;
	}

	/**
	 * offsetY is the vertical scroll offset. One line is drawn per pixel of thickness,
	 * and the caller's stroke style is restored afterwards.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		// nothing is drawn while the alpha byte of the color is zero
		if ((this.color & 0xFF000000) == 0) {
			return;
		}
		int oldStyle = g.getStrokeStyle();
		g.setStrokeStyle(this.strokeStyle);
		g.setColor(this.color);
		for (int line = 0; line < getHeight(); line++) {
			g.drawLine(getX(), getY() - offsetY + line, getX() + getWidth(), getY() - offsetY + line);
		}

		g.setStrokeStyle(oldStyle);
	}
	/**
	 * Reads the previous item's y and height from the layout array, then leaves a 2-pixel gap on
	 * each side. With y 100, height 20 and thickness 1, the rule sits at 122 and the next item
	 * starts at 125.
	 */
	public final void computeBounds(int[] bounds, int width){
		int y = bounds[1];
		int height = bounds[3];

		setWidth(width);
		setHeight(this.thickness);

		setOffsetX(FontLayout.spacing);
		setOffsetY(y + height + 2);
		bounds[0] = FontLayout.spacing;
		bounds[1] = (y + height + 4 + this.thickness);
		bounds[2] = width;
		bounds[3] = 1;
	}

	public final void setColor(int color){
		this.color = color;
	}

	public final void setThickness(int thickness){
		this.thickness = thickness;
	}

	public final void resetStrokeStyle(int strokeStyle) {
		this.strokeStyle = Graphics.DOTTED;
	}
}
