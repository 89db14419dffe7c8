/*
 * Lays a button's title out as rows wrapped by pixel width and paints each row over a highlight
 * box, in link or plain colours as chosen by setLink. computeBounds fills lines, multiLine,
 * offsets and size. It also moves the shared freeSpace cursor ([0] x, [1] row top, [2] width left
 * in the row, [3] row height) on for the next entry, so it must run before paint or contains. The
 * first row starts at the entry's own x and each later row at FontLayout.spacing, and both paint
 * and contains rely on that geometry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

/**
 * 可自动换行的文字按钮
 */
public final class ButtonCommand extends ListEntry {

	private static boolean sharedFlag = false;

	private String title = "";
	
	private Vector lines = new Vector();

	/**
	 * Set by computeBounds when a newline or an overflow started a second row; contains then tests
	 * each stored row instead of the title width.
	 */
	private boolean multiLine = false;

	private int textColor;
	private int bgColor;
	private int focusTextColor;
	private int focusBgColor;

	public boolean pressed = false;

	private boolean bold;

	/**
	 * Width given to every character with code 127 or above, measured once at construction with
	 * whatever font the renderer holds at that moment.
	 */
	private final int defaultCharWidth = DotFontRenderer.charWidth('器');

	public ButtonCommand(String title) {

		// Resolves to the (String, String, boolean) constructor with no link and breakAfter false,
		// so padding is -1 and the next entry continues on this row.
		this(title, null, false);
	}

	/**
	 * @param title
	 * @param link
	 * @param padding 底部间距，为负数时后面的元素接在同一行
	 */
	private ButtonCommand(String title, String link, int padding) {
		this.title = title;
		bottomPadding = (byte) padding;
		setLink(link);
	}

	public ButtonCommand(String title, boolean breakAfter) {
		this(title, null, 0);
	}

	public ButtonCommand(String title, String link) {
		this(title, link, -1);
	}

	public ButtonCommand(String title, String link, boolean breakAfter) {
		this(title, link, breakAfter ? 0 : -1);
	}

	private String link = "";

	/**
	 * 命令按钮有可能有两个lable 第一个label为text 第二个label 为menu 这个函数返回第二个label。
	 * 
	 * @return
	 */
	public final String getLink() {
		return link;
	}

	/**
	 * 设置第二个label，并且是第二个label成为menu。
	 * 
	 * @param link
	 */
	public final void setLink(String link) {
		// Resets all four colours to the plain defaults first, so an earlier setTextColor is lost.
		// A non-null link then switches to the link colours and attaches a MenuCommand labelled
		// with it, while null attaches nothing.
		this.link = link;
		textColor = ConfigLoader.textColor;
		bgColor = ConfigLoader.itemBgColor;
		focusTextColor = ConfigLoader.focusTextColor;
		focusBgColor = ConfigLoader.highlightColor;
		if (link != null) {

			setCommand(new MenuCommand(link, Command.ITEM, 1));
			textColor = ConfigLoader.linkColor;
			bgColor = ConfigLoader.itemBgColor;
			focusTextColor = ConfigLoader.linkFocusTextColor;
			focusBgColor = ConfigLoader.linkFocusBgColor;
		}
	}

	/**
	 * 绘制按钮的背景和文字
	 * 
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void paint(Graphics g, final int x, final int y) {
		
		int fontHeight = DotFontRenderer.getFontHeight();
		DotFontRenderer.setFont(this.getFont());
		int yy = this.getY()-y;

		int clientHeight = Navigator.getInstance().getLogicalHeight();

		if(!isFocused()){
			
			if(lines.size()>0){
				
				ConfigLoader.drawHighlight(g, bgColor, this.getX(), yy, DotFontRenderer.stringWidth((String)lines.elementAt(0)), fontHeight, true);
				
				DotFontRenderer.setSolidColor(textColor);
				
				DotFontRenderer.drawString(g, (String)lines.elementAt(0), this.getX(), yy);
				if(bold){
					
					DotFontRenderer.drawString(g, (String)lines.elementAt(0), this.getX()+1, yy);
					
				}
				for(int i=1;i< lines.size();i++){
					
					// Checked before advancing, so a row that starts just past the bottom can
					// still be drawn before the loop stops.
					if(yy>clientHeight){
						return;
					}
					yy += DotFontRenderer.getFontHeight() + FontLayout.rowPadding;
					
					if(yy>=0){
						
						// Continuation rows start at the spacing indent, matching computeBounds,
						// which resets freeSpace[0] to that indent.
						ConfigLoader.drawHighlight(g, bgColor, FontLayout.spacing, yy, DotFontRenderer.stringWidth((String)lines.elementAt(i)), fontHeight, true);
						
						DotFontRenderer.setSolidColor(textColor);
						
						DotFontRenderer.drawString(g, (String)lines.elementAt(i), FontLayout.spacing, yy);
						if(bold){
							
							DotFontRenderer.drawString(g, (String)lines.elementAt(i), FontLayout.spacing+1, yy);
							
						}
					}
				}
				
				
			}
		}else{

			if(lines.size()>0){
				
				ConfigLoader.drawHighlight(g, focusBgColor, this.getX(), yy, DotFontRenderer.stringWidth((String)lines.elementAt(0)), fontHeight, true);
				
				DotFontRenderer.setSolidColor(focusTextColor);
				
				DotFontRenderer.drawString(g, (String)lines.elementAt(0), this.getX(), yy);
				if(bold){
					
					DotFontRenderer.drawString(g, (String)lines.elementAt(0), this.getX()+1, yy);
					
				}
				for(int i=1;i< lines.size();i++){
					
					if(yy>clientHeight){
						return;
					}
					yy += DotFontRenderer.getFontHeight() + FontLayout.rowPadding;
					
					if(yy>=0){
						
						ConfigLoader.drawHighlight(g, focusBgColor, FontLayout.spacing, yy, DotFontRenderer.stringWidth((String)lines.elementAt(i)), fontHeight, true);
						
						DotFontRenderer.setSolidColor(focusTextColor);
						
						DotFontRenderer.drawString(g, (String)lines.elementAt(i), FontLayout.spacing, yy);
						if(bold){
							
							DotFontRenderer.drawString(g, (String)lines.elementAt(i), FontLayout.spacing+1, yy);
							
						}
					}
				}
				
				
			}
		}
	}

	public final boolean contains(int x, int y) {
		if (!multiLine) {
			
			if (x > getX() && x < getX() + DotFontRenderer.stringWidth(title) && y > getY()
					&& y < getY() + DotFontRenderer.getFontHeight()) {
				return true;
			}
		} else {
			String line1 = (String)lines.elementAt(0);
			if (x > getX() && x < getX() + DotFontRenderer.stringWidth(line1) && y > getY()
					&& y < getY() + DotFontRenderer.getFontHeight()) {
				// 第一行
				return true;
			}
			
			// Row i starts i*(rowPadding+fontHeight) below getY(), the same step paint uses. For
			// example, with font height 12 and rowPadding 2, row 1 is hit for y strictly between
			// getY()+14 and getY()+26.
			int currentY = getY()+FontLayout.rowPadding+DotFontRenderer.getFontHeight();
			for(int i=1;i<lines.size();i++){
				String tmpLine = (String)lines.elementAt(i);
				if (x > FontLayout.spacing && x < FontLayout.spacing + DotFontRenderer.stringWidth(tmpLine) && y > currentY
						&& y < currentY + DotFontRenderer.getFontHeight()) {
					
					return true;
				}
				currentY += FontLayout.rowPadding+DotFontRenderer.getFontHeight();
			}

		}
		return false;
	}

	public final String getText() {
		return title;
	}

	/**
	 * Only an unwrapped one-row button changes its shown text at once, without re-measuring its
	 * width; others show the new title after the next computeBounds.
	 */
	public final void setText(String text) {
		this.title = text;
		//单行时直接替换显示的文字
		if(!multiLine && lines.size() == 1){
			
			lines.removeElementAt(0);
			
			lines.addElement(text);
			
		}
	}

	public final void computeBounds(int[] freeSpace, int freeAreaWidth) {
		if(title == null){
			return ;
		}
		DotFontRenderer.setFont(getFont());
		
		lines.removeAllElements();

		multiLine = false;
		int lineHeight = DotFontRenderer.getFontHeight() + FontLayout.rowPadding;

		int currentWidth = 0;
		int currentX = 0;

		
		// A negative width left in the row moves the cursor to a fresh full-width row, below the
		// current row plus rowPadding.
		if(freeSpace[2]<0){// 单行的button
			
			freeSpace[0] = FontLayout.spacing;
			freeSpace[1] = freeSpace[1]+freeSpace[3]+FontLayout.rowPadding;
			freeSpace[2] = freeAreaWidth;
			freeSpace[3] = lineHeight;
		}
		setOffsetX(freeSpace[0]);
		setOffsetY(freeSpace[1]);
		
		currentWidth = freeSpace[2];

		int i = 0;
		char[] all = title.toCharArray();
		StringBuffer currentLine = new StringBuffer();
		// Appends each character while it fits and starts a new row when it does not. For example,
		// with 30 px left, freeAreaWidth 100 and 12 px characters, "ABCDE" keeps "AB" (30 to 18 to
		// 6) and breaks at C, because 6 is not above 12. It ends with rows "AB" and "CDE" and 64
		// px left.
		while (i <= all.length - 1) {
			char ch = all[i++];
			int w = defaultCharWidth;
			if (ch < 127) {
				w = DotFontRenderer.charWidth(ch);
				// A newline ends the row without using width, and the next row gets the full
				// width; a trailing newline adds no empty row.
				if (ch == '\n') {
					lines.addElement(currentLine.toString());
					currentLine = new StringBuffer();
					currentWidth = freeAreaWidth;
					currentX += lineHeight;

					multiLine = true;
					continue;
				} else if (ch == '\r') {
					continue;
				}
			}
			// The test is strict, so a character exactly as wide as the space left moves on; if
			// even the first character does not fit, an empty first row is stored.
			if (currentWidth > w) {

				currentLine.append(ch);
				currentWidth -= w;
				continue;
			} else {
				// 当前行放不下，换到新行
				lines.addElement(currentLine.toString());

				currentLine = new StringBuffer();
				currentLine.append(ch);
				currentWidth = freeAreaWidth - w;
				currentX += lineHeight;
				multiLine = true;
			}
		}
		int oldFreeSpace0 = freeSpace[0];
		int oldFreeSpace2 = freeSpace[2];
		if (currentLine.length() > 0) {
			lines.addElement(currentLine.toString());
		}
		int totalHeight = currentX + DotFontRenderer.getFontHeight();

		if(multiLine){

			this.setWidth(freeAreaWidth);
		}else{
			this.setWidth(oldFreeSpace2-currentWidth);
		}

		// Non-negative padding ends the row. A shorter button is bottom-aligned in the taller row,
		// and the cursor moves to a new full-width row below it, with height 1 so the next entry
		// sets it.
		if(bottomPadding >=0){

			//可能本身这个就很小了。
			if(totalHeight < freeSpace[3]){
				
				setOffsetY(freeSpace[1]+freeSpace[3]-totalHeight);
			}
			freeSpace[0] = FontLayout.spacing;
			freeSpace[1] = this.getOffsetY()+totalHeight+FontLayout.rowPadding+bottomPadding;
			freeSpace[2] = freeAreaWidth;
			freeSpace[3] = 1;
		}else if (multiLine) {

			// The next entry continues after the text of the last wrapped row, which began at
			// FontLayout.spacing, at that row's top and with only its leftover width.
			freeSpace[0] = freeAreaWidth - currentWidth + FontLayout.spacing;
			freeSpace[1] = this.getOffsetY()+totalHeight-DotFontRenderer.getFontHeight();
			freeSpace[2] = currentWidth;
			freeSpace[3] = DotFontRenderer.getFontHeight();
		} else {
			
			//单行时根据原来的X和偏移继续排列
			freeSpace[0] = oldFreeSpace0+oldFreeSpace2-currentWidth;
			freeSpace[2] = currentWidth;

			// A taller button raises the row height; a shorter one is moved down to sit on the
			// row's bottom.
			if(totalHeight>=freeSpace[3]){

				freeSpace[3] = totalHeight;
			}else{
				
				setOffsetY(freeSpace[1]+freeSpace[3]-totalHeight);
			}
		}

		this.setHeight(totalHeight);
	}

	/**
	 * 文字颜色
	 * 
	 * @param color
	 */
	public final void setTextColor(int color) {
		this.textColor = color;
	}

	/**
	 * 设置加粗
	 * 
	 * @param flag
	 */
	public final void setBold(boolean flag) {
		this.bold = true;
	}
}
