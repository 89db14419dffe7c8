/*
 * Lays out and paints a framed text box. computeBounds sizes it from widthPercent and
 * visibleLines, places it against the shared freeSpace cursor, and wraps the value through
 * TextWrapper to the box width less a spacing margin on each side. paint draws the frame, then
 * stars for a password, the hint when the text is empty, or up to visibleLines wrapped rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import com.veltenia.anyview.FontLayout;

public final class InputField extends ListEntry {

	private String value = "";
	private int inputMode = 0;
	private int visibleLines = 1;

	/**
	 * 如果是负数：-100为自动伸展宽度； -99之间为百分数； 正数为字符长
	 */
	private int widthPercent = -100;

	private TextLine[] wrappedLines = null;

	private String hint = null;
	/**
	 * True while the text is null or empty; paint then shows the hint instead of the wrapped rows.
	 */
	private boolean empty = true;

	public InputField(int resizeWidthPercent, String text) {
		this();
		this.widthPercent = resizeWidthPercent;
		this.setText(text);
	}

	public InputField(String text) {
		this();
		this.setText(text);
	}

	public InputField(int resizeWidthPercent, String text, int type) {
		this();
		this.widthPercent = resizeWidthPercent;
		this.setText(text);
		this.inputMode = type;
	}

	public InputField() {
		this.setCommand(ActionSource.defaultCommand);
	}

	public final void paint(Graphics g, final int x, final int y) {
		int xx = this.getX() - x;
		int yy = this.getY() - y;

		// Only boxes lying wholly above the view are skipped.
		if ((yy + this.getHeight()) < 0) {
			return;
		}
		if (this.isFocused()) {
			ConfigLoader.drawFocusedFrame(g, xx, yy, this.getWidth(), this.getHeight());
		} else {
			ConfigLoader.drawFrame(g, xx, yy, this.getWidth(), this.getHeight());
		}
		int startXpen = this.getX() + 1 - x;
		// The text block is centred vertically, using spacing as the gap between visible lines.
		int startYpen = this.getY() + (this.getHeight() - ((FontLayout.spacing + DotFontRenderer.getFontHeight())
				* visibleLines - FontLayout.spacing)) / 2 - y;
		DotFontRenderer.setFont(this.getFont());
		if (this.isFocused()) {
			DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
		} else {
			DotFontRenderer.setSolidColor(ConfigLoader.textColor);
		}
		// One star per character, on a single row whatever visibleLines is.
		if (this.inputMode == TextField.PASSWORD) {
			StringBuffer stars = new StringBuffer();
			for (int i = 0; value != null && i < value.length(); i++) {
				stars.append('*');
			}
			DotFontRenderer.drawString(g, stars.toString(), startXpen + 2, startYpen);
		} else {
			int yy1 = startYpen;

			if (empty) {
				if (hint != null) {
					DotFontRenderer.setSolidColor(ConfigLoader.placeholderColor);
					DotFontRenderer.drawString(g, hint, startXpen + 2, startYpen);
				}
			} else {
				int i = 0;
				while (wrappedLines != null && (i < visibleLines && i < wrappedLines.length)) {
					DotFontRenderer.drawString(g, wrappedLines[i].text, startXpen + 2, yy1);
					yy1 += DotFontRenderer.getFontHeight() + FontLayout.spacing;
					i++;
				}
			}
		}
	}

	public final int getInputMode() {
		return inputMode;
	}

	public final void setNumericMode(int mode) {
		this.inputMode = TextField.DECIMAL;
	}

	public final void setVisibleLines(int visibleLines) {
		this.visibleLines = visibleLines;
	}

	public final String getText() {
		return value;
	}

	public final void setText(String text) {
		this.value = text;
		empty = false;
		// Empty text keeps the previous wrappedLines, but paint ignores them while empty is set.
		if (text == null|| "".equals(text)) {
			empty = true;
			return;
		}
		empty = false;
		// At a width of 10 or less, wrapping is left to computeBounds, which always rewraps.
		if (!(this.getWidth() > 10))
			return;

		// Leaves a margin of spacing on each side. For example, width 100 and spacing 12 leave
		// 76.
		wrappedLines = TextWrapper.wrapText(0, this.value, this.getWidth() - (FontLayout.spacing << 1),
				DotFontRenderer.getCellWidth(), this.getFont());
	}

	public final void computeBounds(int[] freeSpace, int freeAreaWidth) {
		
		// A disabled field keeps its old bounds and leaves freeSpace unchanged.
		if(!enabled){
			return ;
		}
		DotFontRenderer.setFont(getFont());

		// For example, font height 12, rowPadding 2 and two visible lines give 14*2+2 = 30.
		int neededLineHeight = (DotFontRenderer.getFontHeight() + FontLayout.rowPadding) * (visibleLines)
				+ FontLayout.rowPadding;

		this.setOffsetX(freeSpace[0]);
		// A taller row keeps its height, and the box sits one text line plus rowPadding above the
		// row's bottom; otherwise the row grows to fit the box.
		if (freeSpace[3] > neededLineHeight) {
			this.setOffsetY(freeSpace[1] + freeSpace[3] - DotFontRenderer.getFontHeight() - FontLayout.rowPadding);
		} else {
			this.setOffsetY(freeSpace[1]);
			freeSpace[3] = neededLineHeight;//空间也改变
		}

		int boxWidth = 20;
		if (this.widthPercent < 0) {
			if (this.widthPercent < -99) {
				boxWidth = freeSpace[2];//使用该行剩余的空间
			} else {

				// For example, -50 with freeAreaWidth 240 gives 120.
				boxWidth = freeAreaWidth * (-widthPercent) / 100;
			}
		} else {
			// A positive value is a character count turned into pixels; the box is never narrower
			// than 20 before the area clamp below.
			int minWidth = ListEntry.charsToPixels(this.widthPercent);
			if (boxWidth < minWidth)
				boxWidth = minWidth;
		}
		if (boxWidth > freeAreaWidth)
			boxWidth = freeAreaWidth;
		this.setWidth(boxWidth);
		this.setHeight(neededLineHeight);

		if(this.value == null){
			this.value = "" ; 
		}
		wrappedLines = TextWrapper.wrapText(0, this.value, boxWidth - (FontLayout.spacing << 1),
				DotFontRenderer.getCellWidth(), this.getFont());

		int oldFreeSpace0 = freeSpace[0];
		int oldFreeSpace1 = freeSpace[1];
		int oldFreeSpace3 = freeSpace[3];
		// A box wider than the space left moves to a new row at FontLayout.spacing, below the
		// current row plus rowPadding.
		if (freeSpace[2] < boxWidth) {// 换行

			this.setOffsetY(freeSpace[1] + freeSpace[3] + FontLayout.rowPadding);
			this.setOffsetX(FontLayout.spacing);

			freeSpace[0] = FontLayout.spacing + boxWidth;
			freeSpace[1] = oldFreeSpace1+oldFreeSpace3 + FontLayout.rowPadding + bottomPadding;
			freeSpace[2] = freeAreaWidth - boxWidth;
			freeSpace[3] = neededLineHeight;

		} else {
			freeSpace[0] += boxWidth + FontLayout.spacing;

			freeSpace[1] = oldFreeSpace1;
			freeSpace[2] = freeAreaWidth - boxWidth - oldFreeSpace0;

			freeSpace[3] = neededLineHeight;

		}
		// Non-negative padding then starts a fresh row below the box, with height 1 so the next
		// entry sets it.
		if(bottomPadding >= 0){
			freeSpace[0] = FontLayout.spacing;
			freeSpace[1] = freeSpace[1] + freeSpace[3] + FontLayout.rowPadding + bottomPadding;
			freeSpace[2] = freeAreaWidth + FontLayout.spacing;
			freeSpace[3] = 1;
		}

	}
	public final void setHint(String hint) {
		this.hint = hint;
	}
}
