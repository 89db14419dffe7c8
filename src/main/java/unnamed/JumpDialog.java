/*
 * A popup for entering a reading position as a percentage with two decimals, shown as "NN.NN%". On
 * a pointer device it edits the value in an InputField. Otherwise it draws the six characters
 * itself, highlights the cursor cell and changes digits with the direction and number keys.
 * Choosing Jump closes the popup and sends the host a command whose label is the value times 100
 * as four digits, e.g. "4507" for 45.07.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import com.veltenia.anyview.FontLayout;

public final class JumpDialog extends Alert {

    /**
     * Used only in pointer mode.
     */
    private InputField inputField = new InputField();

    /**
     * Indices 0-1 hold the integer part, 2 holds '.', 3-4 hold the fraction and 5 holds '%'; the
     * cursor only visits 0, 1, 3 and 4.
     */
    private char[] digits = new char[6];

    private int cursor = 0;

    public JumpDialog(DisplayHost canvas, int[] progress) {

        super(canvas);

        // Each part is capped at 99 so it fits two digits, and the cap is written back into the
        // caller's array. For example, {45, 7} becomes "45.07%".
        if (progress[0] > 99) {
            progress[0] = 99;
        }
        if (progress[1] > 99) {
            progress[1] = 99;
        }

        digits[0] = (char) (progress[0] / 10 + '0');
        digits[1] = (char) (progress[0] % 10 + '0');
        digits[2] = '.';
        digits[3] = (char) (progress[1] / 10 + '0');
        digits[4] = (char) (progress[1] % 10 + '0');
        digits[5] = '%';

        if (FontLayout.hasPointer) {

            ItemGroup topRule = new ItemGroup();

            topRule.addItem(new RuleItem(2));

            addItem(topRule);

            ItemGroup items = new ItemGroup();

            setTitle(LocalizedStrings.get("Jump"));

            inputField.setText(digits[0] + "" + digits[1] + "." + digits[3] + "" + digits[4]);

            inputField.setNumericMode(5);

            items.addItem(inputField);

            addItem(items);

            ItemGroup bottomRule = new ItemGroup();

            bottomRule.addItem(new RuleItem(2));

            addItem(bottomRule);

            // Limited to half the screen height, laid out, then aligned to the bottom edge.
            limitHeight(AppCore.canvas.getLogicalHeight() / 2);

            layout();

            setY(AppCore.canvas.getLogicalHeight() - getHeight());

        } else {

            setTitle(LocalizedStrings.get("Jump") + " - " + progress + "%");

            setHeight(AppCore.canvas.getLogicalHeight() / 2);

            setY(AppCore.canvas.getLogicalHeight() - getHeight());

        }

        // onCommand matches these two labels.
        setCommand(new MenuCommand(LocalizedStrings.get("Jump"), Command.OK, 1));

        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));

    }

    /**
     * Layout runs only in pointer mode; in key mode the constructor sets the height directly.
     */
    public final synchronized void layout() {

        if (FontLayout.hasPointer) {
            super.layout();
        }

    }

    public final void paintContent(Graphics g, int xOfList, int yOfList) {

        if (FontLayout.hasPointer) {
            super.paintContent(g, xOfList, yOfList);
            return;
        }

        g.setClip(getX(), getY(), AppCore.canvas.getLogicalWidth(), getHeight());

        g.setColor(color);

        // Clamps the fill to the visible part: y becomes 0 when the dialog starts above the scroll
        // offset, and the height is capped at the screen height.
        int y = (getY() - yOfList < 0 ? 0 : getY() - yOfList), height = (getY() + getHeight() - y - yOfList > AppCore.canvas.getLogicalHeight() ? AppCore.canvas.getLogicalHeight() : getY() + getHeight() - y - yOfList);

        g.fillRect(getX() - xOfList, y, getWidth(), height);

        String text = new String(digits);

        System.out.println(text);

        // The text is centred, then drawn one character at a time so the cursor cell can be filled
        // with the text colour and drawn in the inverse colour.
        int textX = (getWidth() - DotFontRenderer.stringWidth(text)) >> 1;
        int textY = getY() + ((getHeight() - DotFontRenderer.getFontHeight()) / 2);

        for (int i = 0; i < digits.length; i++) {
            int w = DotFontRenderer.charWidth(digits[i]);
            if (i == cursor) {
                g.setColor(ConfigLoader.textColor);
                g.fillRect(textX, textY, w, DotFontRenderer.getFontHeight());
                DotFontRenderer.setSolidColor(ConfigLoader.inverseTextColor);
            } else
                DotFontRenderer.setSolidColor(ConfigLoader.textColor);
            DotFontRenderer.drawString(g, digits[i] + "", textX, textY);
            textX += w;
        }

        // The title shows the value being edited.
        setTitle(LocalizedStrings.get("Jump") + " - " + text);

        paintChrome(g);

        ActionSource.clipToScreen(g);

    }

    /**
     * A held key repeats the same edit or cursor move.
     */
    public final boolean keyRepeated(int key) {
        return handleKey(key);
    }

    public final boolean handleKey(int keyCode) {
        if (FontLayout.hasPointer)
            return super.handleKey(keyCode);
        int key = FontLayout.remapKey(keyCode);
        // Up and down change the digit under the cursor, wrapping 9 to 0 and 0 to 9.
        if (key == AppConfig.keyUp) {
            ++digits[cursor];
            if (digits[cursor] > '9')
                digits[cursor] = '0';
            return true;
        } else if (key == AppConfig.keyDown) {
            --digits[cursor];
            if (digits[cursor] < '0')
                digits[cursor] = '9';
            return true;
        } else if (key == AppConfig.keyLeft) {
            // Moving left goes 0, 4, 3, 1, 0, skipping the '.' at index 2.
            --cursor;
            cursor = cursor == -1 ? 4 : cursor;
            cursor = cursor == 2 ? 1 : cursor;
            return true;
        } else if (key == AppConfig.keyRight) {
            return advanceCursor();
        } else if (key == AppConfig.keyNum1) {
            digits[cursor] = '1';
            return advanceCursor();
        } else if (key == AppConfig.keyNum2) {
            digits[cursor] = '2';
            return advanceCursor();
        } else if (key == AppConfig.keyNum3) {
            digits[cursor] = '3';
            return advanceCursor();
        } else if (key == AppConfig.keyNum4) {
            digits[cursor] = '4';
            return advanceCursor();
        } else if (key == AppConfig.keyNum5) {
            digits[cursor] = '5';
            return advanceCursor();
        } else if (key == AppConfig.keyNum6) {
            digits[cursor] = '6';
            return advanceCursor();
        } else if (key == AppConfig.keyNum7) {
            digits[cursor] = '7';
            return advanceCursor();
        } else if (key == AppConfig.keyNum8) {
            digits[cursor] = '8';
            return advanceCursor();
        } else if (key == AppConfig.keyNum9) {
            digits[cursor] = '9';
            return advanceCursor();
        } else if (key == AppConfig.keyNum0) {
            digits[cursor] = '0';
            return advanceCursor();
        } else if (key == AppConfig.keyFire) {
            // Fire acts like the Jump command.
            onCommand(new MenuCommand(LocalizedStrings.get("Jump"), Command.OK, 1), null);
            return false;
        }
        return super.handleKey(keyCode);
    }

    /**
     * Moving right goes 0, 1, 3, 4, 0, skipping index 2; always returns true as the key is
     * consumed.
     */
    private boolean advanceCursor() {
        cursor++;
        cursor = cursor == 2 ? 3 : cursor;
        cursor = cursor == 5 ? 0 : cursor;
        return true;
    }

    /**
     * 处理所有相关事件
     */
    public final void onCommand(MenuCommand menuCommand, ActionSource source) {

        String label = menuCommand.getLabel();

        if (label.equals(LocalizedStrings.get("Close"))) {

            AppCore.canvas.popPopup();

        } else if (label.equals(LocalizedStrings.get("Jump"))) {

            // The popup is closed before the host is notified.
            AppCore.canvas.popPopup();

            if (host != null) {

                if (FontLayout.hasPointer) {

                    String numString = inputField.getText();

                    try {

                        // "45.07" times 100 gives about 4507, and the int cast truncates toward
                        // zero. The result is clamped to 0..9999 and zero-padded to four digits,
                        // so 5.5 gives "0550". Text that fails to parse sends nothing.
                        float jumpPercent = Float.parseFloat(numString);

                        int percent = (int) (jumpPercent * 100F);

                        if (percent > 9999) {
                            percent = 9999;
                        }
                        if (percent < 0) {
                            percent = 0;
                        }

                        StringBuffer buffer = new StringBuffer();
                        buffer.append(percent);
                        while (buffer.length() < 4) {
                            buffer.insert(0, "0");
                        }

                        host.onCommand(this, new MenuCommand(buffer.toString(), Command.OK, 1), null);

                    } catch (Exception e) {
                    }

                } else {
                    // The four digits without '.' and '%', e.g. "4507".
                    host.onCommand(this, new MenuCommand((digits[0] + "" + digits[1] + "" + digits[3] + "" + digits[4]), Command.OK, 1), null);
                }

            }

        }

    }

}
