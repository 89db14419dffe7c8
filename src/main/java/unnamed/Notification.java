/*
 * Shows a bottom-aligned alert that wraps a message to the screen width and sizes itself to fit
 * the wrapped lines. It closes when one of a given set of key codes is pressed. Both the height
 * calculation and the paint step by font height plus row padding, so they must stay in step to
 * keep the last line inside the box. run only waits until a close key has set closed.
 */
package unnamed;

import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Notification extends Alert
		implements Runnable
{

	private int closeKeys[];
	private boolean closed;
	private TextLine lines[];

	public Notification(String message, int keys[])
	{
		this(LocalizedStrings.get("Info"), message, keys);
	}

	public Notification(String title, String message, int keys[])
	{
		closeKeys = null;
		closed = false;
		lines = null;
		setTitle(title);
		closeKeys = keys;
		if(message != null)
			lines = TextWrapper.splitByWidth(getFont(), message, AppCore.canvas.getLogicalWidth() - (FontLayout.spacing << 2));
		// Adds one blank font height above and below the text. With 3 lines, a font of 12, row
		// padding 2, and title and footer of 20 each, the height is 20 + 12 + 3 × 14 + 20 + 12 =
		// 106.
		int height = getTitleBarHeight() + DotFontRenderer.getFontHeight();
		for(int line = 0; lines != null && line < lines.length; line++)
			height += DotFontRenderer.getFontHeight() + FontLayout.rowPadding;

		height += getFooterHeight() + DotFontRenderer.getFontHeight();
		setHeight(height);
		setY(AppCore.canvas.getLogicalHeight() - getHeight());
		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
	}

	public final void run()
	{
		while(!closed)
			try
			{
				Thread.sleep(30L);
			}
			catch(InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
	}

	public final void paintContent(Graphics graphics, int offsetX, int offsetY)
	{
		graphics.setClip(getX(), getY(), getWidth(), getHeight());
		paintBackground(graphics, offsetX, offsetY);
		graphics.setColor(ConfigLoader.textColor);
		graphics.setFont(getFont());
		int y = getY() + getTitleBarHeight() + DotFontRenderer.getFontHeight();
		for(int line = 0; lines != null && line < lines.length; line++)
		{
			graphics.drawString(lines[line].text, getX() + (FontLayout.spacing << 1), y, Graphics.TOP | Graphics.LEFT);
			y += DotFontRenderer.getFontHeight() + FontLayout.rowPadding;
		}

		ActionSource.clipToScreen(graphics);
		paintChrome(graphics);
	}

	public final boolean handleKey(int keyCode)
	{
		// A null key list means no key closes the alert. Every key returns false, even the one
		// that closes it.
		if(closeKeys != null)
		{
			for(int index = 0; index < closeKeys.length; index++)
			{
				if(keyCode != closeKeys[index])
					continue;
				closed = true;
				AppCore.canvas.popPopup();
				break;
			}

		}
		return false;
	}

	public final void layout()
	{
	}
}
