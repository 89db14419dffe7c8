/*
 * Draws one row of the key-mapping list: the row's label at the left and, right-aligned, the key
 * bound to it, read from the owning KeyMapScreen's keyCodes at the painted index. The row uses the
 * focus text colour when selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class KeyMapItem extends ListItem {

	String label;
	private final KeyMapScreen owner;

	public KeyMapItem(KeyMapScreen keyListScreen, BaseScreen listScreen) {
		super(listScreen);
		this.owner = keyListScreen;
		this.label = "";
	}

	@Override
	public void paint(Graphics g, int x, int y, int index, boolean selected) {
		String keyString = KeyMapScreen.keyToLabel(owner, owner.keyCodes[index]);
		// Right-aligns the key text with a 3-pixel margin at the right edge, matching the label's
		// 3-pixel inset on the left.
		int keyX = owner.getWidth() - (3 + DotFontRenderer.stringWidth(keyString));
		if (selected) {
			DotFontRenderer.setSolidColor(ConfigLoader.focusTextColor);
		} else {
			DotFontRenderer.setSolidColor(ConfigLoader.textColor);
		}
		DotFontRenderer.drawString(g, label, 3, y + ActionSource.font.getHeight() / 2);
		DotFontRenderer.drawString(g, keyString, keyX, y + ActionSource.font.getHeight() / 2);
	}

	public void onActivate() {
	}
}
