/*
 * Draws and drives a numbered popup menu of ButtonAction items, chosen by digit key, by direction
 * keys or by touch. layout sizes the menu from the font and the labels and caps the rows to fit
 * the screen. paintContent then draws every row or, when capped, a scrolled window with arrows.
 * Choosing an enabled item either opens its children as a new ButtonGroup popup beside this one,
 * or clears the popups and passes the item's label and data to the DisplayHost. layout must run
 * before painting or input, since it sets the row height, visible rows and size they use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.veltenia.anyview.FontLayout;

public final class ButtonGroup extends AppCore {
  /**
   * Static, so every menu shares the row height from the last layout; a sub menu's layout also
   * changes it for its parent.
   */
  private static int rowHeight;
  private ButtonAction[] items = null;
  /**
   * Index into items of the highlighted row, shared by painting, key and touch handling.
   */
  private int selectedIndex =0;
  /**
   * First row shown when rows are capped; key handling and dragging keep it within 0..items.length
   * - visibleRows.
   */
  private int scrollOffset = 0;
  private int visibleRows = 6;
  /**
   * Receives the command of an activated item and is passed on to each sub menu.
   */
  private DisplayHost listener = null;
  public static boolean menuBesideSoftKey = true;

  // constructor
  public ButtonGroup(DisplayHost host, ButtonAction[] options) {
    this.listener = host;
    this.items = options;
  }

  // check if has sub item
  private static boolean hasSubItems(ButtonAction option) {
    if(option.getChildren()!=null){
      return true;
    }
    return false;
  }

  // get key label
  public static final char keyLabel(int number) {
    // Maps a row index to its key: 0..8 give '1'..'9', 9 gives '*', 10 gives '#', and anything
    // else a space, matching the numbers handleKey reads back.
    int label = number + 1;

    if (label <= 9) {
      return Integer.toString(label).charAt(0);
    }

    if (label == 10) {
      return '*';
    }

    if (label == 11) {
      return '#';
    }

    return ' ';
  }

  // draw content
  public final void paintContent(Graphics g, int translateX, int translateY) {
    // Fills the background, draws the border and a strip fieldWidth wide behind the key labels,
    // then paints the rows; the translate values are subtracted from the menu's position.
    if (items == null) {
      return;
    }

    // fill bg
    g.setColor(ConfigLoader.backgroundColor);
    g.fillRect(getX() - translateX, getY() - translateY, getWidth(), getHeight());

    // draw border
    g.setColor(ConfigLoader.borderColor);
    g.drawRect(getX() - translateX, getY() - translateY, getWidth() - 1, getHeight() - 1);

    // draw fields
    g.setColor(ConfigLoader.fieldColor);
    g.fillRect(getX() - translateX + 1, getY() - translateY + 1, FontLayout.fieldWidth, getHeight() - 2);

    // Rows overflow only when layout capped visibleRows, so scrolling draws just the window from
    // scrollOffset.
    int totalHeight = rowHeight * items.length;
    if (totalHeight > getHeight()) {
      for (int i = 0; i < visibleRows; ++i) {
        // Shifting by 5 moves the rows 5 pixels down, leaving the top strip for the up arrow
        // within the 10 extra pixels layout added.
        paintItem(g, i + scrollOffset, translateX, translateY - 5);
      }

      // draw arrows
      int x = getX() + (getWidth() >> 1) - translateX;
      int y = getY() - translateY;

      // Top arrow while rows lie above the window; bottom arrow until scrollOffset reaches its
      // last value, e.g. 12 items with 8 visible show it up to offset 3.
      if (scrollOffset != 0) {
        ConfigLoader.drawArrow(g, x - 3, y + 2, 1, ConfigLoader.textColor);
      }

      if (scrollOffset != items.length - visibleRows) {
        ConfigLoader.drawArrow(g, x - 3, y + getHeight() - 6, 2, ConfigLoader.textColor);
      }
    } else {
      for (int i = 0; i < items.length; ++i) {
        paintItem(g, i, translateX, translateY);
      }
    }
  }

  // draw single item
  private void paintItem(Graphics g, int index, int translateX, int translateY) {
    // Draws one row at slot index - scrollOffset: a key label such as "3." in the field strip, the
    // label after it, and an arrow at the right when the item has children. Selection adds a fill
    // and changes the arrow colour; disabled items use the disabled text colour either way.
    String numKey = new StringBuffer().append(keyLabel(index)).append(".").toString();
    int x = getX() - translateX;
    int y = getY() + rowHeight * (index - scrollOffset) - translateY;
    ButtonAction item = items[index];
    String text = item.getLabel();

    DotFontRenderer.setFont(getFont());
    int centerY = rowHeight >> 1;

    if (index == selectedIndex) {
      // fill highlight bg
      g.setColor(ConfigLoader.selectionColor);
      g.fillRect(x + 1, y + 1, getWidth() - 2, rowHeight - 2);

      if (items[index].isEnabled()) {
        DotFontRenderer.setSolidColor(ConfigLoader.textColor);
      } else {
        DotFontRenderer.setSolidColor(ConfigLoader.disabledTextColor);
      }

      DotFontRenderer.drawString(g, numKey, x + FontLayout.marginWidth / 2, y + FontLayout.marginHeight / 2);
      DotFontRenderer.drawString(g, text, x + FontLayout.marginWidth / 2 + FontLayout.fieldWidth, y + FontLayout.marginHeight / 2);

      if (hasSubItems(items[index])) {
        ConfigLoader.drawArrow(g, x + getWidth() - 7 - FontLayout.marginWidth / 2, y + centerY - 3, 4, ConfigLoader.activeArrowColor);
      }
    } else {
      if (items[index].isEnabled()) {
        DotFontRenderer.setSolidColor(ConfigLoader.textColor);
      } else {
        DotFontRenderer.setSolidColor(ConfigLoader.disabledTextColor);
      }

      DotFontRenderer.drawString(g, numKey, x + FontLayout.marginWidth / 2, y + FontLayout.marginHeight / 2);
      DotFontRenderer.drawString(g, text, x + FontLayout.marginWidth / 2 + FontLayout.fieldWidth, y + FontLayout.marginHeight / 2);

      if (hasSubItems(items[index])) {
        ConfigLoader.drawArrow(g, x + getWidth() - 7 - FontLayout.marginWidth / 2, y + centerY - 3, 4, ConfigLoader.textColor);
      }
    }
  }

  // compute layout
  public final void layout() {
    // Row height is font height plus marginHeight; width is the widest label, 8 more for a child
    // arrow, plus the key field and a margin on each side, at least 60.
    DotFontRenderer.setFont(getFont());
    rowHeight = DotFontRenderer.getFontHeight() + FontLayout.marginHeight;
    Navigator nav = Navigator.getInstance();
    int maxTextWidth = 0;

    for (int i = 0; i < items.length; ++i) {
      ButtonAction item = items[i];
      String text = item.getLabel();
      int textWidth = DotFontRenderer.stringWidth(text);

      if (hasSubItems(item)) {
        textWidth += 8;
      }

      maxTextWidth = Math.max(textWidth, maxTextWidth);
    }

    int menuWidth = maxTextWidth + FontLayout.fieldWidth + (FontLayout.marginWidth << 1);
    int menuHeight = rowHeight * items.length;

    // E.g. logical height 200, rowHeight 20, 12 items: 240 > 180, so visibleRows = (200 - 30) / 20
    // = 8 and height = 8 * 20 + 10 = 170, the extra 10 holding the arrows.
    if (menuHeight > nav.getLogicalHeight() - 20) {
      visibleRows = (nav.getLogicalHeight() - 30) / rowHeight;
      menuHeight = rowHeight * visibleRows + 10;
    } else {
      visibleRows = items.length;
    }

    setWidth(menuWidth < 60 ? 60 : menuWidth);
    setHeight(menuHeight);
    // Selection and scroll reset on every layout, so a menu always opens on its first row.
    selectedIndex = 0;
    scrollOffset = 0;
  }

  // handle key input
  public final boolean handleKey(int keyCode) {
    // The right soft key closes this popup at once. Digit, star and pound keys first try to pick a
    // row by its label number; star is 10 and pound 11 to match keyLabel.
    if (keyCode == AppConfig.keyRsoft) {
      Navigator.getInstance().popPopup();
      return false;
    }

    int keyIndex = -1;

    if (keyCode == AppConfig.keyPound) {
      keyIndex = 11;
    } else if (keyCode == AppConfig.keyStar) {
      keyIndex = 10;
    } else if (keyCode == AppConfig.keyNum1) {
      keyIndex = 1;
    } else if (keyCode == AppConfig.keyNum2) {
      keyIndex = 2;
    } else if (keyCode == AppConfig.keyNum3) {
      keyIndex = 3;
    } else if (keyCode == AppConfig.keyNum4) {
      keyIndex = 4;
    } else if (keyCode == AppConfig.keyNum5) {
      keyIndex = 5;
    } else if (keyCode == AppConfig.keyNum6) {
      keyIndex = 6;
    } else if (keyCode == AppConfig.keyNum7) {
      keyIndex = 7;
    } else if (keyCode == AppConfig.keyNum8) {
      keyIndex = 8;
    } else if (keyCode == AppConfig.keyNum9) {
      keyIndex = 9;
    }

    // Only when that row exists: with 3 items Num5 gives 5 > 3 and falls to the navigation keys. A
    // direct pick returns false even for a disabled item, which is selected but not run.
    if ((keyIndex != -1) && (keyIndex <= items.length)) {
      selectedIndex = keyIndex - 1;

      if (items[selectedIndex].isEnabled()) {
        if (hasSubItems(items[selectedIndex])) {
          openSubMenu(0);
        } else {
          activateItem(selectedIndex);
        }
      }

      return false;
    } else {
      // After remapping, the key is tested as up, down, left, right or fire, each group also
      // matching a digit; left closes this popup, right only opens children, and fire or the left
      // soft key opens children or runs the item; return and Num0 close.
      keyCode = FontLayout.remapKey(keyCode);

      if (!((keyCode == AppConfig.keyUp) || (keyCode == AppConfig.keyUser3) || (keyCode == AppConfig.keyNum2))) {
        if (!((keyCode == AppConfig.keyDown) || (keyCode == AppConfig.keyUser4) || (keyCode == AppConfig.keyNum8))) {
          if (!((keyCode == AppConfig.keyLeft) || (keyCode == AppConfig.keyUser1) || (keyCode == AppConfig.keyNum4))) {
            if (!((keyCode == AppConfig.keyRight) || (keyCode == AppConfig.keyUser2) || (keyCode == AppConfig.keyNum6))) {
              if (!((keyCode == AppConfig.keyFire) || (keyCode == AppConfig.keyUser5) || (keyCode == AppConfig.keyNum5))) {
                if (keyCode == AppConfig.keyLsoft) {
                  if (hasSubItems(items[selectedIndex]) && items[selectedIndex].isEnabled()) {
                    openSubMenu(0);
                  } else {
                    activateItem(selectedIndex);
                  }
                } else if ((keyCode == AppConfig.keyRsoft) || (keyCode == AppConfig.keyReturn)) {
                  Navigator.getInstance().popPopup();
                } else if (keyCode == AppConfig.keyNum0) {
                  Navigator.getInstance().popPopup();
                }
              } else {
                if (hasSubItems(items[selectedIndex]) && items[selectedIndex].isEnabled()) {
                  openSubMenu(0);
                } else {
                  activateItem(selectedIndex);
                }
              }
            } else if (hasSubItems(items[selectedIndex]) && items[selectedIndex].isEnabled()) {
              openSubMenu(0);
            }
          } else {
            Navigator.getInstance().popPopup();
          }
        } else {
          // Down wraps from the last row to the first with the window reset; otherwise the window
          // follows, e.g. 10 items, 4 visible, moving from 3 to 4 sets scrollOffset to 1.
          selectedIndex++;

          if (selectedIndex > (items.length - 1)) {
            scrollOffset = 0;
            selectedIndex = 0;
          }

          if (selectedIndex > (scrollOffset + visibleRows - 1)) {
            scrollOffset = selectedIndex - visibleRows + 1;
          }
        }
      } else {
        // Up wraps from the first row to the last with the window at its end, otherwise scrolling
        // just far enough to keep the selection at the top.
        selectedIndex--;

        if (selectedIndex < 0) {
          selectedIndex = items.length - 1;
          scrollOffset = items.length - visibleRows;
        }

        if (selectedIndex < scrollOffset) {
          scrollOffset = selectedIndex;
        }
      }

      return true;
    }
  }

  // open sub menu
  private void openSubMenu(int code) {
    // Overlaps the sub menu 10 pixels onto this menu's right edge, pulled left if it would pass
    // the screen. Its top sits 20 pixels above the screen bottom unless that is below getY() +
    // rowHeight * selectedIndex, in which case it lines up with this menu's top.
    Navigator nav = Navigator.getInstance();
    ButtonAction[] subItems = items[selectedIndex].getChildren();
    ButtonGroup subMenu = new ButtonGroup(listener, subItems);
    subMenu.layout();
    int posX = getX() + getWidth() - 10;

    if (posX + subMenu.getWidth() > nav.getLogicalWidth()) {
      posX = nav.getLogicalWidth() - subMenu.getWidth();
    }

    int posY = nav.getLogicalHeight() - subMenu.getHeight() - 20;

    if (posY > (getY() + (rowHeight * selectedIndex))) {
      posY = getY();
    }

    subMenu.setPosition(posX, posY);
    nav.openPopup(subMenu);
  }

  // handle item selection
  private void activateItem(int index) {
    // Only for an enabled item with a listener: clears all popups through canvas, then sends an OK
    // MenuCommand named like the item with a one-element array holding its data.
    if ((listener != null) && items[index].isEnabled()) {
      canvas.clearPopups();
      listener.onCommand(this, new MenuCommand(items[index].getLabel(), Command.OK, 1), new Object[] { items[index].getData() });
    }
  }

  // handle touch press
  public final boolean pointerPressed(int x, int y) {
    // A press strictly inside selects the row under it unless rowAt gives -1; the press point is
    // stored either way for drag and release.
    if ((x > getX()) && (x < (getX() + getWidth())) && (y > getY()) && (y < (getY() + getHeight()))) {
      int index = rowAt(y);
      selectedIndex = index == -1 ? selectedIndex : index;
    }

    pressX = x;
    pressY = y;
    return true;
  }

  // handle touch drag
  public final boolean pointerDragged(int x, int y) {
    if ((items != null) || (items.length > visibleRows)) {
      int deltaY = pressY - y;
      // Scrolls only after a full row height of drag; pressY advances only when it scrolls, so
      // partial drags add up.
      int scrollDelta = deltaY / rowHeight;

      // E.g. rowHeight 20: dragging 45 pixels upward scrolls 2 rows forward; dragging down scrolls
      // back.
      if (scrollDelta != 0) {
        scrollOffset += scrollDelta;
        scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;

        if (scrollOffset > items.length - visibleRows) {
          scrollOffset = items.length - visibleRows;
        }

        pressY = y;
      }
    }

    return true;
  }

  // handle touch release
  public final boolean pointerReleased(int x, int y) {
    // Press and release inside: the press already selected the row, so releasing on it runs it and
    // releasing on another row does nothing. Pressing outside and releasing inside only selects;
    // both outside closes this popup.
    if ((pressX > getX()) && (pressX < (getX() + getWidth())) && (pressY > getY()) && (pressY < (getY() + getHeight()))) {
      if ((x > getX()) && (x < (getX() + getWidth())) && (y > getY()) && (y < (getY() + getHeight()))) {
        int index = rowAt(y);

        if (index == selectedIndex) {
          if (items[selectedIndex].isEnabled()) {
            if (hasSubItems(items[selectedIndex])) {
              openSubMenu(0);
            } else {
              activateItem(selectedIndex);
            }
          }
        }

        return true;
      }

      return true;
    } else if ((x > getX()) && (x < (getX() + getWidth())) && (y > getY()) && (y < (getY() + getHeight()))) {
      int index = rowAt(y);
      selectedIndex = index == -1 ? selectedIndex : index;
      return true;
    } else {
      canvas.popPopup();
      return true;
    }
  }

  // The row under y, or -1 in the arrow strips; while scrolling, paintContent draws the rows 5
  // pixels down.
  private int rowAt(int y) {
    int top = y - getY() - (rowHeight * items.length > getHeight() ? 5 : 0);
    return (top < 0) || (top / rowHeight >= visibleRows) ? -1 : (top / rowHeight) + scrollOffset;
  }

  public final boolean isAnimating() {
    return false;
  }
}
