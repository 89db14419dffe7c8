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

	public Notification(String s, int ai[])
	{
		this(LocalizedStrings.get("Info"), s, ai);
	}

	public Notification(String s, String s1, int ai[])
	{
		closeKeys = null;
		closed = false;
		lines = null;
		setTitle(s);
		closeKeys = ai;
		if(s1 != null)
			lines = TextWrapper.splitByWidth(getFont(), s1, AppCore.canvas.getLogicalWidth() - (FontLayout.spacing << 2));
		// The height covers the title bar, one font height of top padding, one row per line, the
		// footer and one font height of bottom padding. The popup is then anchored to the bottom
		// of the screen.
		int i = getTitleBarHeight() + DotFontRenderer.getFontHeight();
		for(int j = 0; lines != null && j < lines.length; j++)
			i += DotFontRenderer.getFontHeight() + FontLayout.rowPadding;

		i += getFooterHeight() + DotFontRenderer.getFontHeight();
		setHeight(i);
		setY(AppCore.canvas.getLogicalHeight() - getHeight());
		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
	}

	public final void run()
	{
		// Polls every 30 ms until a close key is pressed.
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

	public final void paintContent(Graphics graphics, int i, int j)
	{
		graphics.setClip(getX(), getY(), getWidth(), getHeight());
		paintBackground(graphics, i, j);
		graphics.setColor(ConfigLoader.textColor);
		graphics.setFont(getFont());
		int k = getY() + getTitleBarHeight() + DotFontRenderer.getFontHeight();
		for(int l = 0; lines != null && l < lines.length; l++)
		{
			graphics.drawString(lines[l].text, getX() + (FontLayout.spacing << 1), k, Graphics.TOP | Graphics.LEFT);
			k += DotFontRenderer.getFontHeight() + FontLayout.rowPadding;
		}

		ActionSource.clipToScreen(graphics);
		paintChrome(graphics);
	}

	/**
	 * Only the listed keys close the popup, and none do when closeKeys is null. It always returns
	 * false.
	 */
	public final boolean handleKey(int i)
	{
		if(closeKeys != null)
		{
			for(int j = 0; j < closeKeys.length; j++)
			{
				if(i != closeKeys[j])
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
