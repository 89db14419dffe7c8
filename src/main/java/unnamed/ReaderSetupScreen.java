/*
 * Shows the reader settings as editable rows initialised from AppConfig. On Return it reads every
 * row back into AppConfig, parsing and clamping typed numbers, then starts a background save and
 * closes the popup. Choice rows are mapped back to an index by comparing the row's text with the
 * first column of the options table used to build it, so those tables must not change between
 * construction and Return. Number rows fall back to fixed defaults when their text does not parse,
 * and Reset hands off to the inherited restoreState.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ReaderSetupScreen extends BaseScreen {

	private SettingItem fontItem;
	private SettingItem showPercentItem;
	private SettingItem deleteBrItem;
	private SettingItem flashBacklightItem;
	private SettingItem lightValueItem;
	private SettingItem rotateItem;
	private SettingItem paddingLeftItem;
	private SettingItem paddingRightItem;
	private SettingItem foregroundColorItem;
	private SettingItem backgroundColorItem;
	private SettingItem underlineColorItem;
	private SettingItem indicatorColorItem;
	private SettingItem readerIndicatorItem;
	private SettingItem bgImageItem;
	private SettingItem lineSpaceItem;
	private SettingItem scrollPixelItem;
	private SettingItem scrollLineItem;
	private SettingItem scrollPageItem;
	private SettingItem scrollWaveItem;
	private SettingItem turnPageSetupItem;
	private SettingItem underlineItem;
	/**
	 * Option tables of {displayed label, index as text}; a label's position in its table is the
	 * value stored in AppConfig.
	 */
	private String[][] fontOptions;
	private String[][] indicatorOptions;
	private String[][] underlineOptions;
	private String[][] rotateOptions;

	public ReaderSetupScreen() {
		setTitle(LocalizedStrings.get("Reader Setup"));

		String fontDefaultValue = "";

		this.fontOptions = new String[][]{{LocalizedStrings.get("Dot Font"), "0"}, {LocalizedStrings.get("Small Font"), "1"}, {LocalizedStrings.get("Medium Font"), "2"}, {LocalizedStrings.get("Large Font"), "3"}};

		// An innerFontIndex outside 0 to 3 leaves the font row's text empty, which Return then
		// maps to the Medium index 2.
		if (AppConfig.innerFontIndex == 0) {
			fontDefaultValue = LocalizedStrings.get("Dot Font");
		} else if (AppConfig.innerFontIndex == 1) {
			fontDefaultValue = LocalizedStrings.get("Small Font");
		} else if (AppConfig.innerFontIndex == 2) {
			fontDefaultValue = LocalizedStrings.get("Medium Font");
		} else if (AppConfig.innerFontIndex == 3) {
			fontDefaultValue = LocalizedStrings.get("Large Font");
		}

		fontItem = new SettingItem(this, null, LocalizedStrings.get("Font"), fontDefaultValue, null, (byte) 4, this.fontOptions);
		addItem(fontItem);

		foregroundColorItem = new SettingItem(this, null, LocalizedStrings.get("Foreground Color"), null, null, (byte) 5, new Integer(AppConfig.fontColor1));
		addItem(foregroundColorItem);

		backgroundColorItem = new SettingItem(this, null, LocalizedStrings.get("Background Color"), null, null, (byte) 5, new Integer(AppConfig.backgroundColor));
		addItem(backgroundColorItem);

		underlineColorItem = new SettingItem(this, null, LocalizedStrings.get("Underline Color"), null, null, (byte) 5, new Integer(AppConfig.underlineColor));
		addItem(underlineColorItem);

		indicatorColorItem = new SettingItem(this, null, LocalizedStrings.get("Indicator Color"), null, null, (byte) 5, new Integer(AppConfig.indicatorColor));
		addItem(indicatorColorItem);

		this.indicatorOptions = new String[][]{{LocalizedStrings.get("Disable"), "0"}, {LocalizedStrings.get("Up"), "1"}, {LocalizedStrings.get("Down"), "2"}, {LocalizedStrings.get("Left"), "3"}, {LocalizedStrings.get("Right"), "4"}};
		// AppConfig.indicator indexes this table directly, so it must be between 0 and 4 here.
		readerIndicatorItem = new SettingItem(this, null, LocalizedStrings.get("Reader Indicator"), indicatorOptions[AppConfig.indicator][0], null, (byte) 4, indicatorOptions);
		addItem(readerIndicatorItem);

		// The row shows None when AppConfig.backgroundImage is the empty string and Support
		// otherwise; it does not choose an image itself.
		String bgImageValue = "".equals(AppConfig.backgroundImage) ? LocalizedStrings.get("None") : LocalizedStrings.get("Support");
		bgImageItem = new SettingItem(this, null, LocalizedStrings.get("bgImage"), bgImageValue, null, (byte) 6, LocalizedStrings.get("Please open an image and set as background from menu!"));
		addItem(bgImageItem);

		this.showPercentItem = new SettingItem(this, null, LocalizedStrings.get("Show Percent"), null, null, (byte) 3, new Boolean(AppConfig.showPercent));
		addItem(this.showPercentItem);

		this.deleteBrItem = new SettingItem(this, null, LocalizedStrings.get("Delete BR"), null, null, (byte) 3, new Boolean(AppConfig.noBr));
		addItem(this.deleteBrItem);

		this.flashBacklightItem = new SettingItem(this, null, LocalizedStrings.get("Flash BackLight"), null, null, (byte) 3, new Boolean(AppConfig.flashBackLight));
		addItem(flashBacklightItem);

		String lightValue = new StringBuffer().append("").append(AppConfig.lightValue).toString();
		String lightDesc = LocalizedStrings.get("0 trun off, 100 max light");
		this.lightValueItem = new SettingItem(this, null, LocalizedStrings.get("Light Value"), lightValue, lightDesc, (byte) 2, new Integer(2));
		addItem(lightValueItem);

		rotateOptions = new String[][]{{LocalizedStrings.get("Normal"), "0"}, {LocalizedStrings.get("Landscape(Left)"), "1"}, {LocalizedStrings.get("Handstand"), "2"}, {LocalizedStrings.get("Landscape(Right)"), "3"}};
		// AppConfig.rotateScreen also indexes its table directly, so it must be between 0 and 3.
		rotateItem = new SettingItem(this, null, LocalizedStrings.get("Rotate Screen"), rotateOptions[AppConfig.rotateScreen][0], null, (byte) 4, rotateOptions);
		addItem(rotateItem);

		// padding packs the left value in the high byte and the right value in the low byte
		int paddingLeft = AppConfig.padding >> 8 & 0xFF;
		// A byte above 40 is read as negative: a high byte of 251 gives -5, the inverse of the &
		// 0xFF packing done on Return.
		if (paddingLeft > 40) {
			paddingLeft -= 256;
		}
		String paddingLeftValue = new StringBuffer().append("").append(paddingLeft).toString();
		paddingLeftItem = new SettingItem(this, null, LocalizedStrings.get("Padding Left"), paddingLeftValue, null, (byte) 2, new Integer(5));
		addItem(paddingLeftItem);

		int paddingRight = AppConfig.padding & 0xFF;
		if (paddingRight > 40) {
			paddingRight -= 256;
		}
		String paddingRightValue = new StringBuffer().append("").append(paddingRight).toString();
		paddingRightItem = new SettingItem(this, null, LocalizedStrings.get("Padding Right"), paddingRightValue, null, (byte) 2, new Integer(5));
		addItem(paddingRightItem);

		String lineSpaceValue = new StringBuffer().append("").append(AppConfig.linePadding).toString();
		lineSpaceItem = new SettingItem(this, null, LocalizedStrings.get("Line Space"), lineSpaceValue, null, (byte) 2, new Integer(5));
		addItem(lineSpaceItem);

		String scrollPixelValue = new StringBuffer().append("").append(AppConfig.pixelScrollDelay).toString();
		scrollPixelItem = new SettingItem(this, null, LocalizedStrings.get("Scroll: Pixel"), scrollPixelValue, null, (byte) 2, new Integer(2));
		addItem(scrollPixelItem);

		String scrollLineValue = new StringBuffer().append("").append(AppConfig.lineScrollDelay).toString();
		scrollLineItem = new SettingItem(this, null, LocalizedStrings.get("Scroll: Line"), scrollLineValue, null, (byte) 2, new Integer(2));
		addItem(scrollLineItem);

		String scrollPageValue = new StringBuffer().append("").append(AppConfig.pageScrollDelay).toString();
		scrollPageItem = new SettingItem(this, null, LocalizedStrings.get("Scroll: Page"), scrollPageValue, null, (byte) 2, new Integer(2));
		addItem(scrollPageItem);

		String scrollWaveValue = new StringBuffer().append("").append(AppConfig.waveScrollDelay).toString();
		scrollWaveItem = new SettingItem(this, null, LocalizedStrings.get("Scroll: Wave"), scrollWaveValue, null, (byte) 2, new Integer(2));
		addItem(scrollWaveItem);

		String turnPageSetupValue = LocalizedStrings.get("Reserve Line When TurnPage");
		// The explanatory text goes in the description slot, and the Boolean sets the switch.
		turnPageSetupItem = new SettingItem(this, null, LocalizedStrings.get("Turn Page Setup"), null, turnPageSetupValue, (byte) 3, new Boolean(AppConfig.reserveLineWhenTurnPage));
		addItem(turnPageSetupItem);

		underlineOptions = new String[][]{{LocalizedStrings.get("Disable"), "0"}, {LocalizedStrings.get("Solid"), "1"}, {LocalizedStrings.get("Dotted"), "2"}};

		int underlineIndex = 0;
		if (AppConfig.showUnderline) {
			// Dotted wins when both flags are set: showUnderline true with underlineDot true
			// selects index 2, and with underlineDot false selects index 1.
			underlineIndex = AppConfig.underlineDot ? 2 : 1;
		}

		underlineItem = new SettingItem(this, null, LocalizedStrings.get("Underline"), underlineOptions[underlineIndex][0], null, (byte) 4, underlineOptions);
		addItem(underlineItem);

		setCommand(new MenuCommand(LocalizedStrings.get("Reset"), Command.OK, 1));
		setCommand(new MenuCommand(LocalizedStrings.get("Return"), Command.EXIT, 1));
	}

	public final void onCommand(MenuCommand command, ActionSource src) {
		String lbl = command.getLabel();
		if (lbl.equals(LocalizedStrings.get("Return"))) {
			int value = 2;
			// If no label matches, the Medium index 2 is kept.
			for (int i = 0; i < this.fontOptions.length; i++) {
				if (this.fontItem.text.equals(this.fontOptions[i][0])) {
					value = i;
					break;
				}
			}
			AppConfig.innerFontIndex = value;
			// Only the dot font is loaded into DotFontRenderer, and the other sizes unload it;
			// choosing the dot font also resets ActionSource.font to FontSet.defaultFont.
			if (value == 0) {
				DotFontRenderer.loadDotFont();
				ActionSource.font = FontSet.defaultFont;
			} else {
				DotFontRenderer.unloadDotFont();
			}
			value = 4;
			for (int i = 0; i < this.indicatorOptions.length; i++) {
				if (this.readerIndicatorItem.text.equals(this.indicatorOptions[i][0])) {
					value = i;
					break;
				}
			}
			AppConfig.indicator = value;
			try {
				// Foreground sets both font colours to the same value; a non-Integer value skips
				// the remaining colour copies and shows the exception text.
				AppConfig.fontColor1 = AppConfig.fontColor2 = ((Integer) this.foregroundColorItem.value).intValue();
				AppConfig.backgroundColor = ((Integer) this.backgroundColorItem.value).intValue();
				AppConfig.underlineColor = ((Integer) this.underlineColorItem.value).intValue();
				AppConfig.indicatorColor = ((Integer) this.indicatorColorItem.value).intValue();
			} catch (Exception e) {
				showMessage(e.toString());
			}
			// These casts sit outside any try, so each switch row must still hold a Boolean.
			AppConfig.noBr = ((Boolean) this.deleteBrItem.value).booleanValue();
			AppConfig.showPercent = ((Boolean) this.showPercentItem.value).booleanValue();
			AppConfig.flashBackLight = ((Boolean) this.flashBacklightItem.value).booleanValue();
			try {
				// Light is clamped to 0 to 100, so 150 stores 100 and -3 stores 0; text that does
				// not parse keeps the old value and shows the error.
				int light = Integer.parseInt(this.lightValueItem.text);
				value = light > 100 ? 100 : light;
				value = value < 0 ? 0 : value;
				AppConfig.lightValue = value;
			} catch (Exception e) {
				showMessage(e.toString());
			}
			try {
				// Each side is masked to one byte before packing: a left of -5 and a right of 5
				// give 251 << 8 | 5 = 64261 (0xFB05), which the constructor decodes back to -5 and
				// 5.
				int left = Integer.parseInt(this.paddingLeftItem.text) & 0xFF;
				int right = Integer.parseInt(this.paddingRightItem.text) & 0xFF;
				value = left << 8 | right;
				AppConfig.padding = value;
			} catch (Exception e) {
				// If either side fails to parse, both paddings are cleared.
				AppConfig.padding = 0;
			}
			value = 4;
			for (int i = 0; i < this.indicatorOptions.length; i++) {
				if (this.readerIndicatorItem.text.equals(this.indicatorOptions[i][0])) {
					value = i;
					break;
				}
			}
			AppConfig.indicator = value;
			try {
				value = Integer.parseInt(this.lineSpaceItem.text);
				AppConfig.linePadding = value;
				// Line spacing is kept between -20 and 40; text that does not parse uses half the
				// current font height instead.
				if (AppConfig.linePadding < -20) {
					AppConfig.linePadding = -20;
				} else if (AppConfig.linePadding > 40) {
					AppConfig.linePadding = 40;
				}
			} catch (Exception e) {
				AppConfig.linePadding = ActionSource.font.getHeight() / 2;
			}
			// Scroll delays are stored as typed, with no range check; text that does not parse
			// restores 1 for pixel, 10 for line, 50 for page and 10 for wave.
			try {
				value = Integer.parseInt(this.scrollPixelItem.text);
				AppConfig.pixelScrollDelay = value;
			} catch (Exception e) {
				AppConfig.pixelScrollDelay = 1;
			}
			try {
				value = Integer.parseInt(this.scrollLineItem.text);
				AppConfig.lineScrollDelay = value;
			} catch (Exception e) {
				AppConfig.lineScrollDelay = 10;
			}
			try {
				value = Integer.parseInt(this.scrollPageItem.text);
				AppConfig.pageScrollDelay = value;
			} catch (Exception e) {
				AppConfig.pageScrollDelay = 50;
			}
			try {
				value = Integer.parseInt(this.scrollWaveItem.text);
				AppConfig.waveScrollDelay = value;
			} catch (Exception e) {
				AppConfig.waveScrollDelay = 10;
			}
			AppConfig.reserveLineWhenTurnPage = ((Boolean) this.turnPageSetupItem.value).booleanValue();
			value = 0;
			for (int i = 0; i < this.underlineOptions.length; i++) {
				if (this.underlineItem.text.equals(this.underlineOptions[i][0])) {
					value = i;
					break;
				}
			}
			// Index 0 turns underlining off and leaves underlineDot untouched; 1 means solid and 2
			// means dotted.
			if (value == 0) {
				AppConfig.showUnderline = false;
			} else {
				AppConfig.showUnderline = true;
				AppConfig.underlineDot = value == 2;
			}
			value = 0;
			// An unmatched rotation label falls back to Normal, index 0.
			for (int i = 0; i < this.rotateOptions.length; i++) {
				if (this.rotateItem.text.equals(this.rotateOptions[i][0])) {
					value = i;
					break;
				}
			}
			// switching between portrait and landscape needs a new layout
			boolean isReload = (AppConfig.rotateScreen + value) % 2 == 1;
			// Example: going from 0 to 1 sums to 1 and reloads, while 1 to 3 sums to 4 and does
			// not; the old value must be read before this assignment.
			AppConfig.rotateScreen = value;
			if (isReload) {
				AppCore.canvas.reloadLayout();
			}
			// Saving runs on its own thread and is not awaited before the popup closes.
			new SettingsSaveThread(this).start();
			AppCore.canvas.popPopup();
			return;
		} else if (lbl.equals(LocalizedStrings.get("Reset"))) {
			// Reset does not touch AppConfig here; it delegates to the inherited restoreState.
			restoreState();
			return;
		}
	}
}
