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
	protected int colorSteps[];
	protected boolean loaded = true;
	protected String message;
	protected int fileType = 1;
	protected int skipKeys;
	protected int pageGap;
	protected String fileName;
	protected ItemCache fileList;
	public static Image coverImage;
	protected int lineSpacing;
	protected int leftMargin;
	protected int textWidth;
	private int margins[];
	private long lastCheck;
	public static AppState current = null;
	protected int lightValue;
	protected boolean dirty;
	protected boolean modal;
	public static String infoText;
	public static String savePath;
	protected int pageNumber;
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

	public AppState(ItemCache itemcache, String s, byte byte0)
	{
		this();
		fileList = itemcache;
		fileName = s;
		fileType = byte0;
		lightValue = AppConfig.lightValue;
		// Padding packs the left margin in the high byte and the right margin in the low byte.
		// Values above 40 become negative by subtracting 255, so 250 gives -5, and each margin is
		// then capped at 8.
		margins[0] = AppConfig.padding >> 8 & 0xff;
		margins[1] = AppConfig.padding & 0xff;
		if(margins[0] > 40)
			margins[0] -= 0xff;
		if(margins[1] > 40)
			margins[1] -= 0xff;
		margins[0] = margins[0] <= 8 ? margins[0] : 8;
		margins[1] = margins[1] <= 8 ? margins[1] : 8;
		leftMargin = margins[0];
		// A negative margin widens the text area beyond the canvas edge.
		textWidth = AppCore.canvas.getLogicalWidth() - margins[0] - margins[1];
	}

	protected void open(String s, byte byte0)
	{
		fileName = s;
		fileType = byte0;
		modal = false;
		current = this;
	}

	protected final void setMessage(String s)
	{
		message = s;
	}

	protected void paintContent(Graphics graphics, int i, int j)
	{
		graphics.setColor(AppConfig.backgroundColor);
		graphics.fillRect(getX(), getY(), getWidth(), getHeight());
		if(message != null)
		{
			// Subtraction binds before the shift, so this halves the free width to centre the
			// message.
			int k = getWidth() - DotFontRenderer.stringWidth(message) >> 1;
			int l = getY() + (getHeight() - DotFontRenderer.getFontHeight()) >> 1;
			DotFontRenderer.setSolidColor(AppConfig.fontColor1);
			DotFontRenderer.drawString(graphics, message, k, l);
		}
		paintChrome(graphics);
	}

	/**
	 * Builds k colours stepping channel by channel from i to j, with the endpoints exact. For
	 * example, 0x000000 to 0x0000FF with k=4 gives a step of -85 and middle values 85 and 170.
	 * Integer division truncates, so the middle steps can fall short of j.
	 */
	public static final int[] colorGradient(int i, int j, int k)
	{
		int l[] = new int[k];
		if(k == 1)
		{
			l[0] = i;
			return l;
		}
		int i1 = i >> 24;
		int j1 = i >> 16 & 0xff;
		int k1 = i >> 8 & 0xff;
		int l1 = i & 0xff;
		int i2 = j >> 24;
		int j2 = j >> 16 & 0xff;
		int k2 = j >> 8 & 0xff;
		int l2 = j & 0xff;
		int i3 = (i1 - i2) / (k - 1);
		int j3 = (j1 - j2) / (k - 1);
		int k3 = (k1 - k2) / (k - 1);
		int l3 = (l1 - l2) / (k - 1);
		for(int i4 = 1; i4 < k - 1; i4++)
			l[i4] = i1 - i3 * i4 << 24 | j1 - j3 * i4 << 16 | k1 - k3 * i4 << 8 | l1 - l3 * i4;

		l[0] = i;
		l[k - 1] = j;
		return l;
	}

	// Keys bound to one-shot actions are not repeated
	public final boolean keyRepeated(int i)
	{
		if(i == AppConfig.keyNum1 || i == AppConfig.keyNum3 || i == AppConfig.keyNum7 || i == AppConfig.keyNum9)
			return false;
		if(i == AppConfig.keyNum0 || i == AppConfig.keyReturn || i == AppConfig.keyDelete || i == AppConfig.keyStar || i == AppConfig.keyPound)
			return false;
		else
			return handleKey(i);
	}

	/**
	 * The loop exists only so that the star key can be re-dispatched as the left soft key when
	 * usestarpound is off. Only the navigation keys return true.
	 */
	public final boolean handleKey(int i)
	{
		boolean flag;
		for(;;)
		{
			// The key is remapped for a rotated screen on every pass, including the re-dispatched
			// pass.
			i = FontLayout.remapKeyRotated(i, true);
			dirty = true;
			flag = false;
			if(i == AppConfig.keyUp || i == AppConfig.keyNum2 || i == AppConfig.keyUser3)
			{
				scrollUp();
				flag = true;
				break;
			}
			if(i == AppConfig.keyDown || i == AppConfig.keyNum8 || i == AppConfig.keyUser4)
			{
				scrollDown();
				flag = true;
				break;
			}
			if(i == AppConfig.keyFire || i == AppConfig.keyNum5 || i == AppConfig.keyUser5)
			{
				select();
				flag = true;
				break;
			}
			if(i == AppConfig.keyLeft || i == AppConfig.keyNum4 || i == AppConfig.keyUser1)
			{
				previousPage();
				flag = true;
				break;
			}
			if(i == AppConfig.keyRight || i == AppConfig.keyNum6 || i == AppConfig.keyUser2 || i == AppConfig.keyUser6)
			{
				nextPage();
				flag = true;
				break;
			}
			if(i == AppConfig.keyLsoft)
				return super.handleKey(AppConfig.keyLsoft);
			if(i == AppConfig.keyRsoft)
			{
				returnToMain();
				break;
			}
			if(i == AppConfig.keyNum1)
			{
				onUpKey();
				break;
			}
			if(i == AppConfig.keyNum3)
			{
				onDownKey();
				break;
			}
			if(i == AppConfig.keyNum7)
			{
				onLeftKey();
				break;
			}
			if(i == AppConfig.keyNum9)
			{
				onRightKey();
				break;
			}
			if(i == AppConfig.keyNum0)
			{
				switchSkin();
				break;
			}
			if(i == AppConfig.keyReturn)
			{
				returnToMain();
				break;
			}
			if(i == AppConfig.keyDelete)
			{
				openFileBrowser();
				break;
			}
			if(i == AppConfig.keyStar)
			{
				if(!AppConfig.usestarpound)
				{
					i = AppConfig.keyLsoft;
					continue;
				}
				onOptions();
				break;
			}
			if(i != AppConfig.keyPound)
				break;
			if(AppConfig.usestarpound)
			{
				release();
				AppCore.canvas.setScreen(new MainMenu());
				break;
			}
			// With usestarpound off, pound toggles the backlight between 0 and the level saved
			// when this view was built, and only if flashBackLight is set.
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
		return flag;
	}

	public boolean pointerReleased(int i, int j)
	{
		// A nonzero skipKeys swallows exactly one release and is then cleared.
		if(skipKeys != 0)
		{
			skipKeys = 0;
			return true;
		}
		if(hasFooter && (j > getHeight() - getFooterHeight() || pressY > getHeight() - getFooterHeight()))
			return super.pointerReleased(i, j);
		int k = pressY - j;
		int l = pressX - i;
		// It counts as a tap when there was no drag, or the movement was under 8 pixels on both
		// axes. Flinging cancels it.
		boolean flag = !dragged || Math.abs(k) < 8 && Math.abs(l) < 8;
		if(flag & !flinging)
		{
			// The toggle box is a quarter of the width and height, centred. With a width of 240 it
			// spans 91 to 149.
			int i1 = getWidth() / 4;
			int j1 = getHeight() / 4;
			int k1 = (getWidth() - i1) / 2;
			int l1 = (getHeight() - j1) / 2;
			// A tap in the centre toggles the title and footer bars
			if(i > k1 && i < k1 + i1 && j > l1 && j < l1 + j1)
			{
				hasTitleBar = hasFooter = !hasTitleBar;
				onHide();
				return true;
			}
			boolean flag1 = false;
			// Both press and release must fall in the same half; a swipe across the middle turns
			// no page. updownForTurnPage picks top and bottom halves instead of left and right.
			flag1 = pressY < getHeight() / 2 && j < getHeight() / 2 && AppConfig.updownForTurnPage;
			if(!flag1)
				flag1 = pressX < getWidth() / 2 && i < getWidth() / 2 && !AppConfig.updownForTurnPage;
			boolean flag2 = false;
			if(!flag1)
			{
				flag2 = pressY > getHeight() / 2 && j > getHeight() / 2 && AppConfig.updownForTurnPage;
				if(!flag2)
					flag2 = pressX > getWidth() / 2 && i > getWidth() / 2 && !AppConfig.updownForTurnPage;
			}
			if(flag1)
			{
				previousPage();
				return true;
			}
			if(flag2)
			{
				nextPage();
				return true;
			}
		}
		return super.pointerReleased(i, j);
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
		// With a single profile the colours are inverted. Otherwise the next profile is chosen,
		// wrapping to 0.
		String as[] = AppConfig.listProfileNames();
		if(as.length == 1)
		{
			AppConfig.fontColor1 = 0xffffff - AppConfig.fontColor1;
			AppConfig.fontColor2 = 0xffffff - AppConfig.fontColor2;
			AppConfig.backgroundColor = 0xffffff - AppConfig.backgroundColor;
			AppConfig.underlineColor = 0xffffff - AppConfig.underlineColor;
			AppConfig.indicatorColor = 0xffffff - AppConfig.indicatorColor;
			colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, pageCount);
		} else
		{
			int i = AppConfig.configureIndex + 1;
			if(i > as.length - 1)
				i = 0;
			// The saved backlight level is written back before the profile switch, and the new
			// profile's level is then adopted.
			AppConfig.lightValue = (byte)lightValue;
			AppConfig.selectProfile(i);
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
		if(fileList == null || fileList.size() == 0)
			return;
		// This stays -1 when the open file is not in the list.
		int i = -1;
		for(int j = 0; j < fileList.size(); j++)
		{
			String s = (String)fileList.get(j);
			if(!s.equals(fileName))
				continue;
			i = j;
			break;
		}

		FileViewForm fileviewform = new FileViewForm(
			this, fileList, i, new String[] {
				".txt", ".htm", ".html", ".umd", ".pdb"
			});
		AppCore.canvas.openPopup(fileviewform);
	}

	public boolean isAnimating()
	{
		return true;
	}

	/**
	 * The status text is refreshed at most once per second. It returns true only when the clock or
	 * progress text changed, for example progress {12, 5} shown as "12.05%".
	 */
	public boolean animate()
	{
		if(System.currentTimeMillis() - lastCheck < 1000L)
			return false;
		lastCheck = System.currentTimeMillis();
		statusText = Anyview.getTimeText();
		StringBuffer stringbuffer = new StringBuffer();
		if(AppConfig.showPercent)
		{
			stringbuffer.append(getProgress()[0]).append(".");
			if(getProgress()[1] < 10)
				stringbuffer.append("0");
			stringbuffer.append(getProgress()[1]).append("%");
		}
		rightLabel = stringbuffer.toString();
		if(statusText.equals(lastClock) && rightLabel.equals(lastProgress))
			return false;
		lastClock = statusText;
		lastProgress = rightLabel;
		dirty = true;
		return true;
	}

	public int[] getProgress()
	{
		return (new int[] {
			0, 0
		});
	}

	// Decodes little-endian UTF-16 from bytes i (inclusive) to j (exclusive)
	public static String decodeUtf16(byte abyte0[], int i, int j)
	{
		if(abyte0 == null || i >= j || j > abyte0.length)
			return "";
		StringBuffer stringbuffer = new StringBuffer();
		// Bytes are taken in pairs, low byte first, so 0x41 0x00 gives "A". A trailing odd byte is
		// dropped.
		for(int k = i; abyte0 != null; k += 2)
		{
			int l = abyte0[k] & 0xff;
			if(k + 1 >= j)
				break;
			stringbuffer.append((char)(l + ((abyte0[k + 1] & 0xff) << 8)));
			if(k + 2 >= j)
				break;
		}

		return stringbuffer.toString();
	}

	public static String decodeUtf16(byte abyte0[])
	{
		if(abyte0 == null)
			return "";
		else
			return decodeUtf16(abyte0, 0, abyte0.length);
	}

	public static String decodeUtf8(byte abyte0[])
	{
		String s = null;
		byte abyte1[] = new byte[abyte0.length];
		System.arraycopy(abyte0, 0, abyte1, 0, abyte1.length);
		try
		{
			s = new String(abyte1, "UTF-8");
		}
		catch(Exception exception)
		{
			// An unsupported encoding yields the exception text, never null.
			s = exception.toString();
		}
		return s;
	}

	/**
	 * Hands the saved backlight level back to the config and detaches this view as current.
	 */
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
		lineSpacing = BitmapFont.getLineHeight() + AppConfig.linePadding;
		int i = viewHeight - BitmapFont.getLineHeight();
		// pageCount is set to the number of text rows that fit. The first row needs one line
		// height and each further row needs lineSpacing. For example, height 300, line 16 and
		// padding 4 give (300-16)/20+1 = 15.
		for(pageCount = 1; i > BitmapFont.getLineHeight(); pageCount++)
			i = i - BitmapFont.getLineHeight() - AppConfig.linePadding;

		pageCount = (viewHeight - BitmapFont.getLineHeight()) / lineSpacing + 1;
		// One gradient colour per row.
		colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, pageCount);
		textWidth = AppCore.canvas.getLogicalWidth() - margins[0] - margins[1];
		dirty = true;
	}

	public void paintContent()
	{
	}

	public final void loadCoverImage()
	{
		if(AppConfig.enableBackground != 1)
			return;
		BitmapFont.load("");
		// An empty path means no cover image.
		if("".equals(AppConfig.backgroundImage))
			return;
		FileAccessor fileaccessor = new FileAccessor(AppConfig.backgroundImage);
		if(!fileaccessor.exists())
		{
			fileaccessor.close();
			return;
		}
		byte abyte0[] = null;
		try
		{
			abyte0 = fileaccessor.readBytes((int)fileaccessor.getSize());
			fileaccessor.close();
			coverImage = Image.createImage(abyte0, 0, abyte0.length);
		}
		catch(Throwable throwable)
		{
			showMessage((new StringBuffer()).append("1010:").append(throwable.toString()).toString());
			return;
		}
		finally
		{
			// This runs on every path past the setup, including after the error message.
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
		// Index 2 is medium, 3 is large, and any other value is small.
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
