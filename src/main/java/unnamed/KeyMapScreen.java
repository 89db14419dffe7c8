/*
 * Lets the user rebind device keys by editing a working array of key codes that is copied from
 * AppConfig when the screen is built. The array is written back only by the Return branch of
 * onCommand(MenuCommand, ActionSource). Fire starts a capture: handleKey sets a waiting flag,
 * paintContent draws a prompt box while it is set, and the next key press goes into the selected
 * row after any other row holding the same code is cleared. Reset and Restore overwrite the
 * working array from the built-in table or from the snapshot taken at construction. Each
 * KeyMapItem paints its row by reading keyCodes at its own index.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class KeyMapScreen extends BaseScreen {

	/**
	 * Each row is {English, Chinese}; row order must match the indexes of keyCodes, initialKeys
	 * and the copy in onCommand(MenuCommand, ActionSource).
	 */
	private final String[][] keyNames = {{"Left SoftKey", "左软键"}, {"Right SoftKey", "右软键"}, {"RETURN", "返回"}, {"DELETE", "删除"}, {"NUM 0", "数字键 0"}, {"NUM 1", "数字键 1"}, {"NUM 2", "数字键 2"}, {"NUM 3", "数字键 3"}, {"NUM 4", "数字键 4"}, {"NUM 5", "数字键 5"}, {"NUM 6", "数字键 6"}, {"NUM 7", "数字键 7"}, {"NUM 8", "数字键 8"}, {"NUM 9", "数字键 9"}, {"STAR", "*号键"}, {"POUND", "#号键"}, {"USER 1", "自定义键 1"}, {"USER 2", "自定义键 2"}, {"USER 3", "自定义键 3"}, {"USER 4", "自定义键 4"}, {"USER 5", "自定义键 5"}, {"USER 6", "自定义键 6"}};
	private KeyMapItem[] keyItems = null;
	/**
	 * Working copy changed by handleKey, Reset and Restore; it is package-visible because
	 * KeyMapItem reads it when painting.
	 */
	int[] keyCodes = null;
	/**
	 * Snapshot of keyCodes as loaded from AppConfig, which Restore copies back.
	 */
	private int[] defaultKeys = null;
	/**
	 * Built-in bindings that Reset copies in; the first four entries still come from AppConfig.
	 */
	private int[] initialKeys = null;
	/**
	 * True between a Fire press and the next key press; while set, paintContent draws the prompt
	 * and handleKey treats the next key as the new binding.
	 */
	private boolean waitingForKey = false;

	public KeyMapScreen() {
		setTitle(LocalizedStrings.get("Key Map"));
		this.keyItems = new KeyMapItem[keyNames.length];
		this.keyCodes = new int[keyNames.length];
		defaultKeys = new int[keyNames.length];

		// Any language string containing "zh" selects the Chinese column of keyNames; every other
		// language gets the English column.
		int langIndex = AppConfig.language.indexOf("zh") == -1 ? 0 : 1;
		int itemHeight = ActionSource.font.getHeight() << 1;
		for (int i = 0; i < keyNames.length; i++) {
			keyItems[i] = new KeyMapItem(this, this);
			keyItems[i].label = keyNames[i][langIndex];
			keyItems[i].height = (byte) itemHeight;
		}

		// -99999 marks a key without a mapping
		initialKeys = new int[]{AppConfig.keyLsoft, AppConfig.keyRsoft, AppConfig.keyReturn, AppConfig.keyDelete, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', -30, -31, -99999, -99999, -99999, -99999};

		keyCodes[0] = AppConfig.keyLsoft;
		keyCodes[1] = AppConfig.keyRsoft;
		keyCodes[2] = AppConfig.keyReturn;
		keyCodes[3] = AppConfig.keyDelete;
		keyCodes[4] = AppConfig.keyNum0;
		keyCodes[5] = AppConfig.keyNum1;
		keyCodes[6] = AppConfig.keyNum2;
		keyCodes[7] = AppConfig.keyNum3;
		keyCodes[8] = AppConfig.keyNum4;
		keyCodes[9] = AppConfig.keyNum5;
		keyCodes[10] = AppConfig.keyNum6;
		keyCodes[11] = AppConfig.keyNum7;
		keyCodes[12] = AppConfig.keyNum8;
		keyCodes[13] = AppConfig.keyNum9;
		keyCodes[14] = AppConfig.keyStar;
		keyCodes[15] = AppConfig.keyPound;
		keyCodes[16] = AppConfig.keyUser1;
		keyCodes[17] = AppConfig.keyUser2;
		keyCodes[18] = AppConfig.keyUser3;
		keyCodes[19] = AppConfig.keyUser4;
		keyCodes[20] = AppConfig.keyUser5;
		keyCodes[21] = AppConfig.keyUser6;

		// Takes the Restore snapshot before any edit, so Restore only undoes changes made since
		// this screen was built.
		for (int i = 0; i < keyCodes.length; i++) {
			defaultKeys[i] = keyCodes[i];
		}

		KeyMapItem[] items = keyItems;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				this.addItem(items[i]);
			}
		}

		ButtonAction[] actions = new ButtonAction[3];
		actions[0] = new ButtonAction(LocalizedStrings.get("Reset"));
		actions[1] = new ButtonAction(LocalizedStrings.get("Restore"));
		actions[2] = new ButtonAction(LocalizedStrings.get("Return"));

		setMenu(new ButtonGroup(this, actions));
		setCommand(new MenuCommand(LocalizedStrings.get("Return"), Command.EXIT, 1));
	}

	@Override
	public void paintContent(Graphics g, int x, int y) {
		super.paintContent(g, x, y);
		if (this.waitingForKey) {
			// The prompt box is 40 pixels tall, centred vertically, with 10-pixel margins on both
			// sides.
			ConfigLoader.drawHighlight(g, ConfigLoader.backgroundColor, 10, (super.getHeight() / 2) - 20, super.getWidth() - 10 * 2, 40, false);
			g.setColor(ConfigLoader.borderColor);
			g.drawRect(10, (super.getHeight() / 2) - 20, super.getWidth() - 10 * 2, 40);
			String prompt = "请按任意键";
			if (AppConfig.language.indexOf("zh") == -1) {
				prompt = "press any key";
			}
			int textX = (super.getWidth() - DotFontRenderer.stringWidth(prompt)) / 2;
			int textY = (super.getHeight() - DotFontRenderer.getFontHeight()) / 2;
			g.drawString(prompt, textX, textY, Graphics.LEFT | Graphics.TOP);
		}
	}

	@Override
	public boolean isAnimating() {
		return false;
	}

	@Override
	public boolean handleKey(int keyCode) {
		if (this.waitingForKey) {
			this.waitingForKey = false;
			// Fire and the four direction keys are never bound; pressing one just ends the capture
			// and leaves the row unchanged.
			if (keyCode != AppConfig.keyFire && keyCode != AppConfig.keyUp
					&& keyCode != AppConfig.keyDown
					&& keyCode != AppConfig.keyLeft
					&& keyCode != AppConfig.keyRight) {
				// a key code may be bound to one entry only
				for (int i = 0; i < this.keyCodes.length; i++) {
					if (this.keyCodes[i] == keyCode) {
						this.keyCodes[i] = -99999;
					}
				}
				// Example: if NUM 5 holds '5' and the user presses 5 while STAR is selected, NUM 5
				// becomes -99999 and STAR becomes '5'.
				this.keyCodes[this.selectedIndex] = keyCode;
				return true;
			}
			return true;
		}
		// Fire outside a capture opens one; every other key goes to the base screen's handling.
		if (keyCode == AppConfig.keyFire) {
			this.waitingForKey = true;
			return true;
		}
		return super.handleKey(keyCode);
	}

	@Override
	public void onCommand(ActionSource src, MenuCommand command, Object[] arg) {
		String lbl = command.getLabel();
		// In this overload, Return closes the popup without copying keyCodes into AppConfig.
		if (lbl.equals(LocalizedStrings.get("Return"))) {
			AppCore.canvas.popPopup();
			return;
		} else if (lbl.equals(LocalizedStrings.get("Reset"))) {
			// Reset changes only the working array; AppConfig sees the result only through the
			// saving Return path.
			for (int i = 0; i < this.keyCodes.length; i++) {
				this.keyCodes[i] = this.initialKeys[i];
			}
			return;
		} else if (lbl.equals(LocalizedStrings.get("Restore"))) {
			for (int i = 0; i < this.keyCodes.length; i++) {
				this.keyCodes[i] = this.defaultKeys[i];
			}
			return;
		}
	}

	public final void onCommand(MenuCommand command, ActionSource src) {
		String lbl = command.getLabel();
		if (lbl.equals(LocalizedStrings.get("Return"))) {
			// Copies each working code back into its AppConfig field before the popup closes.
			AppConfig.keyLsoft = keyCodes[0];
			AppConfig.keyRsoft = keyCodes[1];
			AppConfig.keyReturn = keyCodes[2];
			AppConfig.keyDelete = keyCodes[3];
			AppConfig.keyNum0 = keyCodes[4];
			AppConfig.keyNum1 = keyCodes[5];
			AppConfig.keyNum2 = keyCodes[6];
			AppConfig.keyNum3 = keyCodes[7];
			AppConfig.keyNum4 = keyCodes[8];
			AppConfig.keyNum5 = keyCodes[9];
			AppConfig.keyNum6 = keyCodes[10];
			AppConfig.keyNum7 = keyCodes[11];
			AppConfig.keyNum8 = keyCodes[12];
			AppConfig.keyNum9 = keyCodes[13];
			AppConfig.keyStar = keyCodes[14];
			AppConfig.keyPound = keyCodes[15];
			AppConfig.keyUser1 = keyCodes[16];
			AppConfig.keyUser2 = keyCodes[17];
			AppConfig.keyUser3 = keyCodes[18];
			AppConfig.keyUser4 = keyCodes[19];
			AppConfig.keyUser5 = keyCodes[20];
			AppConfig.keyUser6 = keyCodes[21];
			AppCore.canvas.popPopup();
		}
	}

	/**
	 * Shows digits, ASCII letters, '*' and '#' as the character itself and any other code as its
	 * decimal number. For example, 53 yields "5", while -6 casts to a char outside those ranges
	 * and yields "-6".
	 */
	static String keyToLabel(KeyMapScreen screen, int keyCode) {
		char ch = (char) keyCode;
		return (ch >= '0' && ch <= '9')
				|| (ch >= 'a' && ch <= 'z')
				|| (ch >= 'A' && ch <= 'Z')
				|| ch == '*' || ch == '#' ? (new StringBuffer().append("").append((char) keyCode).toString())
						: (new StringBuffer().append("").append(keyCode).toString());

	}
}
