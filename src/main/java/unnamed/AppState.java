/*
 * Abstract base for reading screens. It holds the page geometry, the text and file being read, and
 * turns key presses, pointer taps and a once-a-second timer into calls on the abstract scrolling
 * and paging methods that subclasses implement. Layout values come from AppConfig. The constructor
 * derives the margins, and onHide recomputes the size, line spacing, lines per page and colour
 * gradient, then sets dirty. The static field current points at this screen from open until
 * release, and release writes the screen's remembered backlight level back to AppConfig. Static
 * helpers build colour gradients and decode UTF-16 and UTF-8 bytes.
 */
package unnamed;

import com.veltenia.anyview.Anyview;
import com.veltenia.anyview.FontLayout;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AppState extends AppCore
		implements Runnable
{

	protected FileAccessor file;
	protected int pageCount = 0;
	protected int pageStart = 0;
	protected int pageEnd = 0;
	protected int cursor = 0;
	protected TextLine lines[];
	protected byte content[];
	protected byte buffer[];
	protected boolean keyPending;
	protected boolean active;
	/**
	 * Holds one colour per line of a page, with pageCount entries. It is rebuilt by onHide and by
	 * switchSkin.
	 */
	protected int colorSteps[];
	protected boolean loaded = true;
	protected String message;
	protected int fileType = 1;
	/**
	 * When this is non-zero, the next pointer release is swallowed and the value is cleared.
	 * openFileBrowser also clears it.
	 */
	protected int skipKeys;
	protected int pageGap;
	protected String fileName;
	protected ItemCache fileList;
	public static Image coverImage;
	protected int lineSpacing;
	protected int leftMargin;
	protected int textWidth;
	/**
	 * Holds the left and right text padding in pixels, in that order, each limited to at most 8.
	 */
	private int margins[];
	/**
	 * Records the time of the last status refresh in animate, which limits refreshes to one per
	 * second.
	 */
	private long lastCheck;
	public static AppState current = null;
	/**
	 * Remembers the backlight level for this screen. It is written back to AppConfig on release
	 * and on a profile switch, and the pound key toggles to it.
	 */
	protected int lightValue;
	protected boolean dirty;
	protected boolean modal;
	public static String infoText;
	public static String savePath;
	protected int pageNumber;
	/**
	 * lastClock and lastProgress hold the last clock and percent texts, so animate reports a
	 * change only when one of them differs.
	 */
	private String lastClock;
	private String lastProgress;

	public AppState()
	{
		buffer = new byte[0];
		keyPending = false;
		active = true;
		message = null;
		pageGap = 30;
		lineSpacing = 0;
		margins = new int[2];
		lastCheck = System.currentTimeMillis();
		lightValue = 0;
		dirty = true;
		modal = false;
		pageNumber = 0;
		lastClock = null;
		lastProgress = null;
	}

	public AppState(ItemCache files, String name, byte type)
	{
		this();
		fileList = files;
		fileName = name;
		fileType = type;
		lightValue = AppConfig.lightValue;
		// AppConfig.padding packs the left margin in its high byte and the right margin in its low
		// byte. A byte above 40 is turned negative by subtracting 0xff, so 0xFE gives -1, and any
		// result is then capped at 8.
		margins[0] = AppConfig.padding >> 8 & 0xff;
		margins[1] = AppConfig.padding & 0xff;
		if(margins[0] > 40)
			margins[0] -= 0xff;
		if(margins[1] > 40)
			margins[1] -= 0xff;
		margins[0] = margins[0] <= 8 ? margins[0] : 8;
		margins[1] = margins[1] <= 8 ? margins[1] : 8;
		leftMargin = margins[0];
		textWidth = AppCore.canvas.getLogicalWidth() - margins[0] - margins[1];
	}

	protected void open(String name, byte type)
	{
		fileName = name;
		fileType = type;
		modal = false;
		current = this;
	}

	protected final void setMessage(String text)
	{
		message = text;
	}

	protected void paintContent(Graphics graphics, int offsetX, int offsetY)
	{
		graphics.setColor(AppConfig.backgroundColor);
		graphics.fillRect(getX(), getY(), getWidth(), getHeight());
		if(message != null)
		{
			// Centres the message horizontally: the free width is halved by the shift.
			int textX = getWidth() - DotFontRenderer.stringWidth(message) >> 1;
			int textY = getY() + (getHeight() - DotFontRenderer.getFontHeight()) >> 1;
			DotFontRenderer.setSolidColor(AppConfig.fontColor1);
			DotFontRenderer.drawString(graphics, message, textX, textY);
		}
		// The chrome is drawn last, so it sits over the background and the message.
		paintChrome(graphics);
	}

	/**
	 * Builds steps colours stepping channel by channel from "from" to "to", with the endpoints
	 * exact. For example, 0x000000 to 0x0000FF with steps=4 gives a step of -85 and middle values
	 * 85 and 170. Integer division truncates, so the middle steps can fall short of "to".
	 */
	public static final int[] colorGradient(int from, int to, int steps)
	{
		int colors[] = new int[steps];
		// A single step returns only the start colour, which also avoids dividing by steps - 1 =
		// 0.
		if(steps == 1)
		{
			colors[0] = from;
			return colors;
		}
		int fromA = from >> 24;
		int fromR = from >> 16 & 0xff;
		int fromG = from >> 8 & 0xff;
		int fromB = from & 0xff;
		int toA = to >> 24;
		int toR = to >> 16 & 0xff;
		int toG = to >> 8 & 0xff;
		int toB = to & 0xff;
		int stepA = (fromA - toA) / (steps - 1);
		int stepR = (fromR - toR) / (steps - 1);
		int stepG = (fromG - toG) / (steps - 1);
		int stepB = (fromB - toB) / (steps - 1);
		for(int index = 1; index < steps - 1; index++)
			colors[index] = fromA - stepA * index << 24 | fromR - stepR * index << 16 | fromG - stepG * index << 8 | fromB - stepB * index;

		colors[0] = from;
		colors[steps - 1] = to;
		return colors;
	}

	// Keys bound to one-shot actions are not repeated
	public final boolean keyRepeated(int keyCode)
	{
		// Keys not listed here go through handleKey, so holding them repeats a scroll or a page
		// turn.
		if(keyCode == AppConfig.keyNum1 || keyCode == AppConfig.keyNum3 || keyCode == AppConfig.keyNum7 || keyCode == AppConfig.keyNum9)
			return false;
		if(keyCode == AppConfig.keyNum0 || keyCode == AppConfig.keyReturn || keyCode == AppConfig.keyDelete || keyCode == AppConfig.keyStar || keyCode == AppConfig.keyPound)
			return false;
		else
			return handleKey(keyCode);
	}

	/**
	 * The loop normally runs once. The only case that repeats it is the star key when usestarpound
	 * is off, which is rewritten to the left soft key and tried again. The method returns true
	 * only for the five scroll, select and page groups. Other actions still run but report false,
	 * and the left soft key returns the base class's result.
	 */
	public final boolean handleKey(int keyCode)
	{
		boolean handled;
		for(;;)
		{
			// The rotation remap is applied on every pass, including the retry with the left soft
			// key code.
			keyCode = FontLayout.remapKeyRotated(keyCode, true);
			dirty = true;
			handled = false;
			if(keyCode == AppConfig.keyUp || keyCode == AppConfig.keyNum2 || keyCode == AppConfig.keyUser3)
			{
				scrollUp();
				handled = true;
				break;
			}
			if(keyCode == AppConfig.keyDown || keyCode == AppConfig.keyNum8 || keyCode == AppConfig.keyUser4)
			{
				scrollDown();
				handled = true;
				break;
			}
			if(keyCode == AppConfig.keyFire || keyCode == AppConfig.keyNum5 || keyCode == AppConfig.keyUser5)
			{
				select();
				handled = true;
				break;
			}
			if(keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyNum4 || keyCode == AppConfig.keyUser1)
			{
				previousPage();
				handled = true;
				break;
			}
			if(keyCode == AppConfig.keyRight || keyCode == AppConfig.keyNum6 || keyCode == AppConfig.keyUser2 || keyCode == AppConfig.keyUser6)
			{
				nextPage();
				handled = true;
				break;
			}
			if(keyCode == AppConfig.keyLsoft)
				return super.handleKey(AppConfig.keyLsoft);
			if(keyCode == AppConfig.keyRsoft)
			{
				returnToMain();
				break;
			}
			if(keyCode == AppConfig.keyNum1)
			{
				onUpKey();
				break;
			}
			if(keyCode == AppConfig.keyNum3)
			{
				onDownKey();
				break;
			}
			if(keyCode == AppConfig.keyNum7)
			{
				onLeftKey();
				break;
			}
			if(keyCode == AppConfig.keyNum9)
			{
				onRightKey();
				break;
			}
			if(keyCode == AppConfig.keyNum0)
			{
				switchSkin();
				break;
			}
			if(keyCode == AppConfig.keyReturn)
			{
				returnToMain();
				break;
			}
			if(keyCode == AppConfig.keyDelete)
			{
				openFileBrowser();
				break;
			}
			if(keyCode == AppConfig.keyStar)
			{
				if(!AppConfig.usestarpound)
				{
					keyCode = AppConfig.keyLsoft;
					continue;
				}
				onOptions();
				break;
			}
			// A key matching nothing here leaves with false.
			if(keyCode != AppConfig.keyPound)
				break;
			// With usestarpound on, pound returns to the main menu. Otherwise, when flashBackLight
			// is set, it toggles the backlight between off and the remembered level. For example,
			// a remembered 60 gives 0 on one press and 60 on the next.
			if(AppConfig.usestarpound)
			{
				release();
				AppCore.canvas.setScreen(new MainMenu());
				break;
			}
			if(!AppConfig.flashBackLight)
				break;
			if(AppConfig.lightValue == 0)
				AppConfig.lightValue = (byte)lightValue;
			else
				AppConfig.lightValue = 0;
			DeviceInfo.setLightLevel(AppConfig.lightValue);
			System.out.println((new StringBuffer()).append("Configure.lightValue = ").append(AppConfig.lightValue).toString());
			break;
		}
		return handled;
	}

	public boolean pointerReleased(int x, int y)
	{
		// Swallows the release that follows an action which set skipKeys.
		if(skipKeys != 0)
		{
			skipKeys = 0;
			return true;
		}
		// Releases in the footer, or drags that started there, belong to the base class.
		if(hasFooter && (y > getHeight() - getFooterHeight() || pressY > getHeight() - getFooterHeight()))
			return super.pointerReleased(x, y);
		int dy = pressY - y;
		int dx = pressX - x;
		// A release counts as a tap when there was no drag, or when the drag moved less than 8
		// pixels on both axes.
		boolean tap = !dragged || Math.abs(dy) < 8 && Math.abs(dx) < 8;
		if(tap & !flinging)
		{
			// The centre box is a quarter of each dimension. On a 240x320 screen it is 60x80,
			// placed at (90,120).
			int boxWidth = getWidth() / 4;
			int boxHeight = getHeight() / 4;
			int boxX = (getWidth() - boxWidth) / 2;
			int boxY = (getHeight() - boxHeight) / 2;
			// A tap in the centre toggles the title and footer bars
			if(x > boxX && x < boxX + boxWidth && y > boxY && y < boxY + boxHeight)
			{
				hasTitleBar = hasFooter = !hasTitleBar;
				// Showing or hiding the bars changes the text area, so the layout is recomputed.
				onHide();
				return true;
			}
			boolean back = false;
			// Both the press and the release must fall in the same half. With updownForTurnPage
			// on, the top half goes back and the bottom half goes forward. Otherwise the left half
			// goes back and the right half goes forward.
			back = pressY < getHeight() / 2 && y < getHeight() / 2 && AppConfig.updownForTurnPage;
			if(!back)
				back = pressX < getWidth() / 2 && x < getWidth() / 2 && !AppConfig.updownForTurnPage;
			boolean forward = false;
			if(!back)
			{
				forward = pressY > getHeight() / 2 && y > getHeight() / 2 && AppConfig.updownForTurnPage;
				if(!forward)
					forward = pressX > getWidth() / 2 && x > getWidth() / 2 && !AppConfig.updownForTurnPage;
			}
			if(back)
			{
				previousPage();
				return true;
			}
			if(forward)
			{
				nextPage();
				return true;
			}
		}
		// Flings, long drags and taps exactly on the middle line reach the base class.
		return super.pointerReleased(x, y);
	}

	public void onOptions()
	{
	}

	public abstract void scrollUp();

	public abstract void scrollDown();

	public abstract void previousPage();

	public abstract void nextPage();

	public abstract void select();

	public void onUpKey()
	{
	}

	public void onDownKey()
	{
	}

	public void onLeftKey()
	{
	}

	public void onRightKey()
	{
	}

	public final void onInit()
	{
		dirty = true;
	}

	public void switchSkin()
	{
		// With a single profile, every theme colour is inverted in place. For example, 0x336699
		// becomes 0xCC9966, and the gradient is rebuilt from the new font colours.
		String profiles[] = AppConfig.listProfileNames();
		if(profiles.length == 1)
		{
			AppConfig.fontColor1 = 0xffffff - AppConfig.fontColor1;
			AppConfig.fontColor2 = 0xffffff - AppConfig.fontColor2;
			AppConfig.backgroundColor = 0xffffff - AppConfig.backgroundColor;
			AppConfig.underlineColor = 0xffffff - AppConfig.underlineColor;
			AppConfig.indicatorColor = 0xffffff - AppConfig.indicatorColor;
			colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, pageCount);
		} else
		{
			// With several profiles, moves to the next one and wraps from the last back to index
			// 0.
			int next = AppConfig.configureIndex + 1;
			if(next > profiles.length - 1)
				next = 0;
			// Writes this screen's backlight level back before switching profiles, then takes up
			// the new profile's level after onHide has redone the layout.
			AppConfig.lightValue = (byte)lightValue;
			AppConfig.selectProfile(next);
			ConfigLoader.loadTheme(AppConfig.themeName);
			onHide();
			lightValue = AppConfig.lightValue;
		}
		AppCore.repaintCanvas();
	}

	private void returnToMain()
	{
		release();
		AppCore.canvas.setScreen(new MainMenu());
	}

	public final void openFileBrowser()
	{
		skipKeys = 0;
		// A null or empty list opens nothing.
		if(fileList == null || fileList.size() == 0)
			return;
		// Stays -1 when the current file is not in the list.
		int index = -1;
		for(int j = 0; j < fileList.size(); j++)
		{
			String path = (String)fileList.get(j);
			if(!path.equals(fileName))
				continue;
			index = j;
			break;
		}

		FileViewForm form = new FileViewForm(
			this, fileList, index, new String[] {
				".txt", ".htm", ".html", ".umd", ".pdb"
			});
		AppCore.canvas.openPopup(form);
	}

	public boolean isAnimating()
	{
		return true;
	}

	public boolean animate()
	{
		// Runs at most once per second. It returns true only when the clock or the percent text
		// has changed, and only then marks the screen dirty.
		if(System.currentTimeMillis() - lastCheck < 1000L)
			return false;
		lastCheck = System.currentTimeMillis();
		statusText = Anyview.getTimeText();
		StringBuffer progress = new StringBuffer();
		if(AppConfig.showPercent)
		{
			// getProgress gives whole percent and hundredths, so {12, 5} is shown as "12.05%".
			// When showPercent is off, the label is empty.
			progress.append(getProgress()[0]).append(".");
			if(getProgress()[1] < 10)
				progress.append("0");
			progress.append(getProgress()[1]).append("%");
		}
		rightLabel = progress.toString();
		if(statusText.equals(lastClock) && rightLabel.equals(lastProgress))
			return false;
		lastClock = statusText;
		lastProgress = rightLabel;
		dirty = true;
		return true;
	}

	public int[] getProgress()
	{
		// Subclasses override this. The default reports 0.00%.
		return (new int[] {
			0, 0
		});
	}

	// Decodes little-endian UTF-16 from bytes start (inclusive) to end (exclusive)
	public static String decodeUtf16(byte bytes[], int start, int end)
	{
		// Returns an empty string for null input or a bad range. For example, bytes 0x41 0x00 0x42
		// 0x00 give "AB", and a trailing odd byte is dropped, so three bytes give "A".
		if(bytes == null || start >= end || end > bytes.length)
			return "";
		StringBuffer text = new StringBuffer();
		for(int pos = start; bytes != null; pos += 2)
		{
			int low = bytes[pos] & 0xff;
			if(pos + 1 >= end)
				break;
			text.append((char)(low + ((bytes[pos + 1] & 0xff) << 8)));
			if(pos + 2 >= end)
				break;
		}

		return text.toString();
	}

	public static String decodeUtf16(byte bytes[])
	{
		if(bytes == null)
			return "";
		else
			return decodeUtf16(bytes, 0, bytes.length);
	}

	public static String decodeUtf8(byte bytes[])
	{
		// A decoding failure returns the exception's text instead of throwing.
		String text = null;
		byte copy[] = new byte[bytes.length];
		System.arraycopy(bytes, 0, copy, 0, copy.length);
		try
		{
			text = new String(copy, "UTF-8");
		}
		catch(Exception e)
		{
			text = e.toString();
		}
		return text;
	}

	public void release()
	{
		AppConfig.lightValue = (byte)lightValue;
		current = null;
	}

	public final FileAccessor getFile()
	{
		return file;
	}

	public void onHide()
	{
		setWidth(AppCore.canvas.getLogicalWidth());
		setHeight(AppCore.canvas.getLogicalHeight());
		DotFontRenderer.setFont(getBodyFont());
		viewHeight = getHeight() - getFooterHeight() - getTitleBarHeight();
		// The spacing between lines is the font line height plus the configured line padding.
		lineSpacing = BitmapFont.getLineHeight() + AppConfig.linePadding;
		int room = viewHeight - BitmapFont.getLineHeight();
		for(pageCount = 1; room > BitmapFont.getLineHeight(); pageCount++)
			room = room - BitmapFont.getLineHeight() - AppConfig.linePadding;

		// The first line needs one line height and each further line needs one spacing. With a
		// view of 300, a line height of 20 and a padding of 4, that is (300 - 20) / 24 + 1 = 12
		// lines.
		pageCount = (viewHeight - BitmapFont.getLineHeight()) / lineSpacing + 1;
		colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, pageCount);
		textWidth = AppCore.canvas.getLogicalWidth() - margins[0] - margins[1];
		dirty = true;
	}

	public void paintContent()
	{
	}

	public final void loadCoverImage()
	{
		// Does nothing unless the background option equals 1, or when no image path is set.
		if(AppConfig.enableBackground != 1)
			return;
		BitmapFont.load("");
		if("".equals(AppConfig.backgroundImage))
			return;
		FileAccessor imageFile = new FileAccessor(AppConfig.backgroundImage);
		if(!imageFile.exists())
		{
			imageFile.close();
			return;
		}
		byte data[] = null;
		// Reads the whole file and decodes it as an image. A failure is shown as a message
		// prefixed "1010:". The finally block runs on both paths once reading has started, but not
		// on the early returns above.
		try
		{
			data = imageFile.readBytes((int)imageFile.getSize());
			imageFile.close();
			coverImage = Image.createImage(data, 0, data.length);
		}
		catch(Throwable t)
		{
			showMessage((new StringBuffer()).append("1010:").append(t.toString()).toString());
			return;
		}
		finally
		{
			AppConfig.runGcIfEnabled();
			Anyview.applyFont();
		}
	}

	public final void markDirty()
	{
		dirty = true;
	}

	public void run()
	{
	}

	public static Font getBodyFont()
	{
		// Index 2 selects medium and 3 selects large. Any other value falls back to small.
		switch(AppConfig.innerFontIndex)
		{
		case 2:
			return FontSet.medium;

		case 3:
			return FontSet.large;
		}
		return FontSet.small;
	}

	public final synchronized void layout()
	{
	}
}
