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
	public RuleItem(int paramInt){
		this.thickness = paramInt;
	}
	public RuleItem(int paramInt1, int paramInt2, int paramInt3) {
		this.thickness = 1;
		this.color = paramInt2;
		this.strokeStyle = Graphics.DOTTED;
	}

	/**
	 * The second argument is the vertical scroll offset. One line is drawn per pixel of thickness,
	 * and the caller's stroke style is restored afterwards.
	 */
	public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2) {
		// nothing is drawn while the alpha byte of the color is zero
		if ((this.color & 0xFF000000) == 0) {
			return;
		}
		int i = paramGraphics.getStrokeStyle();
		paramGraphics.setStrokeStyle(this.strokeStyle);
		paramGraphics.setColor(this.color);
		for (int j = 0; j < getHeight(); j++) {
			paramGraphics.drawLine(getX(), getY() - paramInt2 + j, getX() + getWidth(), getY() - paramInt2 + j);
		}

		paramGraphics.setStrokeStyle(i);
	}
	/**
	 * Reads the previous item's y and height from the layout array, then leaves a 2-pixel gap on
	 * each side. With y 100, height 20 and thickness 1, the rule sits at 122 and the next item
	 * starts at 125.
	 */
	public final void computeBounds(int[] paramArrayOfInt, int paramInt){
		int i = paramArrayOfInt[1];
		int j = paramArrayOfInt[3];

		setWidth(paramInt);
		setHeight(this.thickness);

		setOffsetX(FontLayout.spacing);
		setOffsetY(i + j + 2);
		paramArrayOfInt[0] = FontLayout.spacing;
		paramArrayOfInt[1] = (i + j + 4 + this.thickness);
		paramArrayOfInt[2] = paramInt;
		paramArrayOfInt[3] = 1;
	}

	public final void setColor(int paramInt){
		this.color = paramInt;
	}

	public final void setThickness(int paramInt){
		this.thickness = paramInt;
	}

	public final void resetStrokeStyle(int paramInt) {
		this.strokeStyle = Graphics.DOTTED;
	}
}
