/*
 * A full-screen panel that stacks ItemGroup children under a title bar and above a footer, and
 * gathers their focusable ActionSource items into hotspots. It handles key navigation, touch
 * press, drag and release with fling, and paints the background, children, scrollbar and chrome.
 * layout() places the children and computes contentHeight, scrollable and thumbHeight, then
 * updateFocus() rebuilds hotspots, so layout must run before navigation. Key and touch handlers
 * move focusIndex and call scrollTo, which either jumps or starts a Tween that a Timer task steps
 * every 40 ms through getScroller and stopFling. The static canvas Navigator is shared by every
 * instance.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import com.veltenia.anyview.FontLayout;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel is its own listener (set in the constructor), so commands fired by its items come back
 * to its onCommand; subclasses override hooks such as handleBack, onCommand and onEnter.
 */
public abstract class AppCore extends ActionSource implements DisplayHost, ListListener {

	public AppCore returnScreen = null;
	
	/**
	 * Focusable items in child order, filled by updateFocus; focusIndex indexes into it. 64 is
	 * only the initial capacity.
	 */
	protected Vector hotspots = new Vector(64);

	private static final int GAP = 20;
	protected MenuCommand leftCommand = null;
	protected MenuCommand rightCommand = null;
	/**
	 * When a side has a menu, its soft key opens the popup instead of sending the command;
	 * setCommand clears the menu on the side it replaces.
	 */
	private AppCore leftMenu = null;
	private AppCore rightMenu = null;
	protected String caption = AppCore.EMPTY;
	protected boolean hasTitleBar = true;
	protected boolean hasFooter = true;
	/**
	 * A value of -1 means not yet computed. Nothing here resets it, so the height stays as first
	 * computed.
	 */
	private byte titleBarHeightCache = (byte)-1;
	private byte footerHeightCache = (byte)-1;

	private Image icon = null;
	private Image backImage = null;
	
	private int gap = GAP;

	/**
	 * Shared by all instances and reassigned from Navigator.getInstance() by every constructor.
	 */
	protected static Navigator canvas = null;

	/**
	 * Sum of child heights plus row padding, with 10 more added when scrollable. scrollY is kept
	 * within 0..contentHeight - viewHeight, and viewHeight is the screen height minus both bars.
	 */
	protected int contentHeight = 0;
	protected int scrollY = 0;
	protected int viewHeight = 0;
	protected boolean scrollable = false;
	protected int color = ConfigLoader.backgroundColor;

	/**
	 * Scrollbar thumb length, recomputed by layout and never below 16.
	 */
	public int thumbHeight = 16;

	/**
	 * -1 means nothing is focused.
	 */
	protected int focusIndex = -1;
	/**
	 * Last computed thumb top, reused by paintScrollbar when the panel is not scrollable.
	 */
	private int thumbY = 0;


	private static final String EMPTY = "";
	/**
	 * When true, Up on the first item jumps to the last one and Down on the last item jumps to the
	 * first.
	 */
	protected boolean wrapFocus = false;

	/**
	 * Set by setCommand for EXIT commands. While it is empty, the footer shows statusText
	 * right-aligned instead.
	 */
	protected String rightLabel = AppCore.EMPTY;

	/**
	 * animate replaces this with Anyview.getTimeText() whenever the two differ.
	 */
	protected String statusText = AppCore.EMPTY;

	protected DisplayHost host = null;

	private Notification dialog = null;

	
	protected Hashtable attributes = new Hashtable();
	protected Vector pendingImages = null;
	
	public String pageUrl = AppCore.EMPTY;

	/**
	 * Captured at press so release can tell a tap on the item that was already focused (fires it)
	 * from a tap on another item (only focuses it).
	 */
	private ActionSource lastFocused = null;

	private ActionSource pressedItem = null;

	/**
	 * True from pointerPressed until pointerReleased; while it is set, animate and isAnimating
	 * keep reporting activity.
	 */
	protected boolean touchActive = false;

	protected boolean dragged = false;

	/**
	 * Also reset by animate on each auto-repeat of a held item.
	 */
	private long pressTime = 0;

	protected int pressX = 0;

	/**
	 * During a drag scroll this moves to the current y, so each step scrolls by the distance from
	 * the previous one.
	 */
	protected int pressY = 0;

	/**
	 * The running scroll animation, read by the timer tasks through getScroller and cleared on
	 * each press.
	 */
	private Tween scroller;

	private int historySize = 10;

	/**
	 * historyX, historyY and historyTimes form a ring buffer of drag samples. historyIndex is the
	 * next slot, and historyCount (at most historySize) counts the valid entries.
	 */
	private float[] historyX = new float[historySize];

	private float[] historyY = new float[historySize];

	private long[] historyTimes = new long[historySize];

	private int historyIndex = 0;

	private int historyCount = 0;

	/**
	 * Runs a scroll task every 40 ms; isFlinging reports true while it is non-null.
	 */
	private Timer timer;



	/**
	 * Cleared on press, then set by cancelTimer if a running timer had to be cancelled.
	 */
	protected boolean flinging = false;
	
	public AppCore() {
		this(null, null);
	}

	public AppCore(final DisplayHost listener) {
		this(listener, null);
	}

	/**
	 * Sizes the panel to the canvas logical dimensions at origin 0,0.
	 */
	private AppCore(final DisplayHost listener, final AppCore parent ) {
		host = listener;
		returnScreen = null;
		AppCore.canvas = Navigator.getInstance();

		setX(0);
		setY(0);
		setWidth(AppCore.canvas.getLogicalWidth());
		setHeight(AppCore.canvas.getLogicalHeight());
		setListener(this);
	}







	public final void hideFooter(final boolean hide) {
		this.hasFooter = !hide;
	}

	public final void hideTitleBar(final boolean hide) {
		this.hasTitleBar = !hide;
	}

	public final void setColor(final int c) {
		this.color = c;
	}

	/**
	 * guiY is the scroll offset. Children ending above it are skipped, and the loop stops at the
	 * first child whose top lies past the usable height (panel height minus footer), which relies
	 * on layout giving children increasing offsets. Chrome is painted last so it covers content
	 * scrolled under the bars.
	 */
	protected void paintContent(final Graphics g, final int guiX, final int guiY) {
		paintBackground(g, guiX, guiY);
		for (int i = 0; i < getChildCount(); i++) {
			final ItemGroup itm = (ItemGroup) this.children.elementAt(i);
			if (itm.getOffsetY() + itm.getHeight() >= guiY) {
				final int uh = this.getHeight() - this.getFooterHeight();
				if (itm.getOffsetY() - guiY <= uh) {
					itm.paint(g, getX() + guiX, getY() + guiY);
				} else {
					break;
				}
			}
		}
		if (this.scrollable) {
			paintScrollbar(g, guiX);
		}
		paintChrome(g);
	}

	/**
	 * Clamps the origin to the screen, gives up if it lies past the screen edge, and fills the
	 * smaller of the remaining screen and the panel size. For example, getY 0 with guiY 30 gives
	 * py -30, clamped to 0.
	 */
	protected final void paintBackground(final Graphics g, final int guiX, final int guiY) {
		g.setColor(this.color);
		int px = getX() - guiX;
		px = px < 0 ? 0 : px;
		if (px > AppCore.canvas.getLogicalWidth()) {
			return;
		}
		int py = getY() - guiY;
		py = py < 0 ? 0 : py;
		if (py > AppCore.canvas.getLogicalHeight()) {
			return;
		}
		int uw = AppCore.canvas.getLogicalWidth() - px;
		uw = uw < this.getWidth() ? uw : this.getWidth();
		int uh = AppCore.canvas.getLogicalHeight() - py;
		uh = uh < this.getHeight() ? uh : this.getHeight();
		g.fillRect(px, py, uw, uh);
	}

	public void paint(final Graphics g) {
		paintContent(g, 0, this.scrollY);
	}

	/**
	 * The caption is drawn spacing pixels below the top. An icon is centred vertically 2 px from
	 * the left, and the text starts 2 px past it, so a 16 px icon puts the text at x + 20.
	 */
	public final synchronized void paintChrome(final Graphics g) {
		if (!this.hasFooter && !this.hasTitleBar) {
			return;
		}
		final int footH = getFooterHeight();
		DotFontRenderer.setFont(getFont());
		if (this.hasTitleBar) {
			int captionY = getY() + FontLayout.spacing;
			ConfigLoader.fillTitleBar(g, getX(), getY(), AppCore.canvas.getLogicalWidth(), getTitleBarHeight());
			int px;
			if (this.icon != null) {
				g.drawImage(this.icon, getX() + 2,
						getY()
								+ (getTitleBarHeight() - this.icon.getHeight())
								/ 2, Graphics.TOP | Graphics.LEFT);
				px = 2 + this.icon.getWidth() + 2;
			} else {
				// Without an icon the caption is inset GAP (20 px) when the panel sits at y 0, and
				// 2 px otherwise.
				px = getY() != 0 ? 2 : GAP;
			}
			DotFontRenderer.setSolidColor(ConfigLoader.textColor);
			DotFontRenderer.drawString(g, this.caption, getX() + px, captionY);
		}
		if (this.hasFooter) {
			// statusY is relative to the panel top, so the footer occupies its last footH pixels.
			final int statusY = getHeight() - footH;
			final int statusTextY = getY() + statusY + FontLayout.spacing;
			ConfigLoader.fillFooter(g, getX(), getY() + statusY, AppCore.canvas.getLogicalWidth(),
					getFooterHeight());
			if (this.leftCommand != null) {
				final String text = this.leftCommand.getLabel();
				DotFontRenderer
						.setSolidColor(this.leftCommand.isEnabled() ? ConfigLoader.textColor : ConfigLoader.disabledTextColor);
				DotFontRenderer.drawString(g, text, getX() + 2, statusTextY);
				
				DotFontRenderer.stringWidth(text);
			}
			if (this.rightLabel == null || AppCore.EMPTY.equals(this.rightLabel)) {
				DotFontRenderer.setSolidColor(ConfigLoader.textColor);
				// Right-aligned 3 px from the edge, measured against canvas.getWidth() rather than
				// the logical width.
				DotFontRenderer.drawString(g, this.statusText, AppCore.canvas
						.getWidth()
						- DotFontRenderer.stringWidth(this.statusText) - 3, statusTextY);
			} else {
				final int tw = DotFontRenderer.stringWidth(this.statusText);
				
				// rsw includes a 3 px right margin, so the right label ends 3 px from the logical
				// edge.
				final int rsw = DotFontRenderer.stringWidth(this.rightLabel) + 3;
				DotFontRenderer.setSolidColor(ConfigLoader.textColor);
				DotFontRenderer.drawString(g, this.rightLabel, AppCore.canvas.getLogicalWidth() - rsw, statusTextY);
				// when the status text does not fit beside the soft key labels it moves to the title bar
				if (AppCore.canvas.getLogicalWidth() / 2 - tw < tw / 2) {
					// On a 240 px screen, a tw of 100 gives 120 - 100 = 20 < 50, so the text goes
					// to the right end of the title bar, and only if there is one. A tw of 60
					// gives 60 >= 30 and takes the centred branch at (240 - 60) >> 1 = 90.
					if (this.hasTitleBar) {
						// Repaints the title bar background over the end of the caption so the
						// status text does not overlap it; the patch uses the footer height.
						ConfigLoader.fillTitleBar(g, getWidth() - tw - 2, getY(), tw + 2, getFooterHeight());
						final int titleY = getY() + (getTitleBarHeight() - DotFontRenderer.getFontHeight()) / 2;
						DotFontRenderer.drawString(g, this.statusText, getWidth() - tw - 2, titleY);
					}
				} else {
					int col = (AppCore.canvas.getLogicalWidth() - tw) >> 1;
					DotFontRenderer.drawString(g, this.statusText, col, statusTextY);
				}
			}
		}
	}

	/**
	 * Sets the parent, creates the children vector on first use, and returns the new child's
	 * index. It does not lay out; layout() must follow before the child is placed or its hotspots
	 * exist.
	 */
	public final synchronized int addItem(final ItemGroup child) {
		child.setParent(this);
		if (this.children == null) {
			this.children = new Vector();
		}
		this.children.addElement(child);
		return this.children.size() - 1;
	}

	/**
	 * A held key acts the same as a fresh press.
	 */
	public boolean keyRepeated(final int keyCode) {
		System.out.println("panel keyRepeated = " + keyCode);
		return handleKey(keyCode);
	}

	/**
	 * Returns true when the key was consumed. sh is a page step (usable height minus 20). slx is
	 * three text rows; for example, a 12 px font with rowPadding 2 gives 42.
	 */
	public boolean handleKey(final int keyCode) {
		System.out.println("panel key: " + keyCode + ", hotpots = " + hotspots.size());
		final int cmd = FontLayout.remapKey(keyCode);
		final int sh = getHeight() - getFooterHeight() - getTitleBarHeight() - 20;
		final int slx = (getFont().getHeight() + FontLayout.rowPadding) * 3;
		if (cmd == AppConfig.keyUp || cmd == AppConfig.keyNum2 || cmd == AppConfig.keyUser3) {
			if (this.focusIndex > 0) {
				final int r = findNextFocus(false, false);
				// findNextFocus returns focusIndex itself when no earlier item is enabled, so r
				// can be the current item.
				ActionSource tf = (ActionSource) this.hotspots.elementAt(r);
				if (isVisibleItem(tf, false) && (tf.getY() >= getY() + scrollY + getTitleBarHeight())) {
					((ActionSource) this.hotspots.elementAt(this.focusIndex)).setFocused(false);
					tf.setFocused(true);
					this.focusIndex = r;
					if (scrollable) {
						// Scrolls only when the new item's top is above the visible area.
						if (this.scrollY > tf.getY()) {
							scrollTo(tf.getY());
						}
					}
				} else {
					// If the current item is still visible, the candidate equals focusIndex, so
					// focus stays put and the view scrolls up three rows, revealing the target
					// gradually.
					final int it = findFocusCandidate(false, false);
					if (it != -1) {
						if (it <= this.hotspots.size() - 1) {
							if (it != this.focusIndex) {
								if (this.focusIndex >= 0 && this.focusIndex < this.hotspots.size()) {
									((ActionSource) this.hotspots.elementAt(this.focusIndex)).setFocused(false);
								}
								((ActionSource) this.hotspots.elementAt(it)).setFocused(true);
								this.focusIndex = it;
								return true;
							}
						}
					}
					scrollTo(this.scrollY - slx);
					return true;
				}
			} else if (this.hotspots.size() != 0 && this.wrapFocus) {
				((ActionSource) this.hotspots.elementAt(this.focusIndex))
						.setFocused(false);
				// Setting focusIndex past the end makes findNextFocus scan backwards from the last
				// item. The scroll then brings the target's bottom to the bottom of the view.
				this.focusIndex = this.hotspots.size();
				final int r = findNextFocus(false, false);
				ActionSource tf = (ActionSource) this.hotspots.elementAt(r);
				tf.setFocused(true);
				this.focusIndex = r;
				if (isVisibleItem(tf, false)) {
					if (tf.getY() < getY() + this.scrollY + getTitleBarHeight()) {
						scrollTo(tf.getY() + tf.getHeight() - this.viewHeight - getTitleBarHeight());
					}
				} else {
					scrollTo(tf.getY() + tf.getHeight() - this.viewHeight - getTitleBarHeight());
				}
			} else if (this.scrollable) {
				scrollTo(this.scrollY - slx);
			}
			return true;
		} else if (cmd == AppConfig.keyDown || cmd == AppConfig.keyNum8 || cmd == AppConfig.keyUser4) {
			// True at the last item and also with no items (-1 > -2). For example, with 5 items
			// and focus 4, 4 > 3 enters this branch.
			if (this.focusIndex > this.hotspots.size() - 2) {
				if (this.hotspots.size() != 0 && this.wrapFocus) {
					((ActionSource) this.hotspots.elementAt(this.focusIndex)).setFocused(false);
					// Resetting to -1 makes findNextFocus start its scan at index 0.
					this.focusIndex = -1;
					final int r = findNextFocus(true, false);
					ActionSource tf = (ActionSource) this.hotspots.elementAt(r);
					tf.setFocused(true);
					this.focusIndex = r;
					scrollTo(0);
				} else if (this.scrollable) {
					scrollTo(this.scrollY + slx);
				}
				return true;
			}
			final int r = findNextFocus(true, false);
			final ActionSource tf = (ActionSource) this.hotspots.elementAt(r);
			if (isVisibleItem(tf, false)) {
				((ActionSource) this.hotspots.elementAt(this.focusIndex)).setFocused(false);
				tf.setFocused(true);
				this.focusIndex = r;
			} else {
				// Looks for an enabled visible item after the current one before falling back to
				// scrolling down three rows.
				final int it = findFocusCandidate(true, true);
				if (it != -1) {
					if (it <= this.hotspots.size() - 1) {
						if (it != this.focusIndex) {
							if (this.focusIndex >= 0 && this.focusIndex < this.hotspots.size()) {
								((ActionSource) this.hotspots.elementAt(this.focusIndex)).setFocused(false);
							}
							((ActionSource) this.hotspots.elementAt(it)).setFocused(true);
							this.focusIndex = it;
							return true;
						}
					}
				}
				scrollTo(this.scrollY + slx);
			}
			return true;
		} else if (cmd == AppConfig.keyLeft || cmd == AppConfig.keyNum4 || cmd == AppConfig.keyUser1) {
			// Left and Right page-scroll only when the content is taller than the view; otherwise
			// the key falls through unconsumed.
			if (this.viewHeight < this.contentHeight) {
				scrollTo(this.scrollY - sh);
				return true;
			}
		} else if (cmd == AppConfig.keyRight || cmd == AppConfig.keyNum6 || cmd == AppConfig.keyUser2) {
			if (this.viewHeight < this.contentHeight) {
				scrollTo(this.scrollY + sh);
				return true;
			}
		} else if (cmd == AppConfig.keyLsoft || cmd == AppConfig.keyStar) {
			// A soft key without a menu sends its command straight to the listener. With a menu,
			// it opens the popup just above the footer. ButtonGroup.menuBesideSoftKey decides which
			// screen edge the popup hugs.
			if (getListener() != null && this.leftCommand != null) {
				if (this.leftMenu == null) {
					getListener().onCommand(leftCommand, null);
					return true;
				} else {
					// The menu is laid out before its size is read. Its bottom is placed on the
					// top of the footer: y = screen height - menu height - footer height.
					this.leftMenu.layout();
					if (ButtonGroup.menuBesideSoftKey) {
						this.leftMenu.setPosition(1, canvas.getLogicalHeight()
								- this.leftMenu.getHeight()
								- getFooterHeight());
					} else {
						this.leftMenu.setPosition(getWidth() - 1
								- this.leftMenu.getWidth(), canvas.getLogicalHeight()
								- this.leftMenu.getHeight()
								- getFooterHeight());
					}
					AppCore.canvas.openPopup(this.leftMenu);
				}
			}
		} else if (cmd == AppConfig.keyRsoft || cmd == AppConfig.keyPound) {
			if (getListener() != null && this.rightCommand != null) {
				if (this.rightMenu == null) {
					getListener().onCommand(this.rightCommand, null);
					return true;
				} else {
					this.rightMenu.layout();
					if (ButtonGroup.menuBesideSoftKey) {
						this.rightMenu.setPosition(getWidth() - 1
								- this.rightMenu.getWidth(),
								canvas.getLogicalHeight()
										- this.rightMenu.getHeight()
										- getFooterHeight());
					} else {
						this.rightMenu.setPosition(1, canvas.getLogicalHeight()
								- this.rightMenu.getHeight()
								- getFooterHeight());
					}
					AppCore.canvas.openPopup(this.rightMenu);
				}
			}
		} else if (cmd == AppConfig.keyReturn) {
			// The default handleBack returns false, so Back is unconsumed unless a subclass
			// overrides it.
			return handleBack();
		} else if (cmd == AppConfig.keyFire || cmd == AppConfig.keyNum5 || cmd == AppConfig.keyUser5) {
			// With nothing focused, Fire is not consumed.
			if (this.focusIndex == -1) {
				return false;
			}
			final ActionSource tf = (ActionSource) this.hotspots.elementAt(this.focusIndex);
			// Re-pointing the item's listener here routes whatever it fires back to this panel.
			tf.setListener(this);
			if (tf instanceof InputField) {
					// Text fields open an editor screen and select elements open a popup anchored
					// at the current scrollY; both return false.
					final TextInputBox f = new TextInputBox((InputField) this.hotspots.elementAt(this.focusIndex));
					if (AppCore.canvas != null) {
						AppCore.canvas.setDisplayable(f);
					}
					return false;
			}
			
			if (tf instanceof SelectElement) {
				final SelectElement select = (SelectElement) tf;
				final PopupMenu pm = new PopupMenu(select, this.scrollY);
				pm.open();
				return false;
			}

			return tf.fireCommand();
		} else if (cmd == AppConfig.keyDelete) {
			return false;
		}
		return false;
	}

	public boolean handleBack() {
		return false;
	}

	/**
	 * True when the item overlaps the band between the title bar and the footer, in content
	 * coordinates shifted by scrollY. Partial overlap counts.
	 */
	private boolean isVisibleItem(final ActionSource tf, final boolean topOnly) {
		if (topOnly) {
			if (tf.getY() + tf.getHeight() > getY() + getTitleBarHeight() + this.scrollY) {
				if (tf.getY() < getY() + this.scrollY + getHeight() - getFooterHeight()) {
					return true;
				}
			}
		} else {
			if (tf.getY() + tf.getHeight() > getY() + getTitleBarHeight() + this.scrollY) {
				if (tf.getY() < getY() + this.scrollY + getHeight() - getFooterHeight()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * EXIT commands go to the right soft key and set its label; any other type goes to the left
	 * key, whose label is read from the command at paint time. A null command is ignored.
	 */
	public final void setCommand(final MenuCommand cmd) {
		if (cmd == null) {
			return;
		}
		if (cmd.getCommandType() != Command.EXIT) {
			this.leftCommand = cmd;
			this.leftMenu = null;
		} else {
			this.rightCommand = cmd;
			this.rightMenu = null;
			this.rightLabel = cmd.getLabel();
		}
	}

	/**
	 * Menus and rightLabel keep their values.
	 */
	public final void clearCommands() {
		this.leftCommand = null;
		this.rightCommand = null;
	}

	public final void setMenu(final ButtonGroup m) {
		// The command is always created with type Command.OK, so the left branch is always taken
		// and the menu always sits on the left soft key. Its position is computed here and again
		// when the key opens it.
		final MenuCommand cmd = new MenuCommand(
				LocalizedStrings.get("Menu"), Command.OK, 1);
		if (cmd.getCommandType() != Command.EXIT) {
			this.leftCommand = cmd;
			this.leftMenu = m;
			this.leftMenu.layout();
			if (ButtonGroup.menuBesideSoftKey) {
				this.leftMenu.setPosition(1, canvas.getLogicalHeight()
						- this.leftMenu.getHeight() - getFooterHeight());
			} else {
				this.leftMenu.setPosition(getWidth() - 1
						- this.leftMenu.getWidth(), canvas.getLogicalHeight()
						- this.leftMenu.getHeight() - getFooterHeight());
			}
		} else {
			this.rightCommand = cmd;
			this.rightMenu = m;
			this.rightMenu.layout();
			if (ButtonGroup.menuBesideSoftKey) {
				this.rightMenu.setPosition(getWidth() - 1
						- this.rightMenu.getWidth(), canvas.getLogicalHeight()
						- this.rightMenu.getHeight() - getFooterHeight());
			} else {
				this.rightMenu.setPosition(1, canvas.getLogicalHeight()
						- this.rightMenu.getHeight() - getFooterHeight());
			}
		}
	}

	/**
	 * Returns true when a repaint is needed. The checks run in order: a clock text change, then
	 * touch-hold handling, then animations of children in view.
	 */
	public boolean animate() {
		boolean modified = false;
		if (!this.statusText.equals(Anyview.getTimeText())) {
			this.statusText = Anyview.getTimeText();
			return true;
		} else {
			if (this.touchActive) {
				if (this.pressedItem != null) {
					// Holding the item that was already focused re-sends the fire key every 100
					// ms, with pressTime reset each time.
					if (this.pressedItem == this.lastFocused) {
						if (System.currentTimeMillis() - this.pressTime > 100L) {
							this.pressTime = System.currentTimeMillis();
							return keyRepeated(AppConfig.keyFire);
						}
					}
				}
				// After 2 s of holding, the cursor is shown at the press point; pointerReleased
				// hides the message on a release after 2 s. The method returns true either way
				// while a touch is active.
				if (System.currentTimeMillis() - this.pressTime > 2000L) {
					Navigator.setCursor(true, this.pressX, this.pressY);
					return true;
				} else {
					return true;
				}
			}
			for (int i = 0; i < getChildCount(); i++) {
				final ItemGroup sc = (ItemGroup) this.children.elementAt(i);
				// Skips children above the view and stops at the first child below it.
				if (sc.getY() + sc.getHeight() < this.scrollY) {
					continue;
				}
				if (sc.getY() > this.scrollY + this.viewHeight) {
					return modified;
				}
				if (sc.hasAnimatingItem(this.scrollY, this.viewHeight)) {
					sc.updateAnimations(this.scrollY, this.viewHeight);
					modified = true;
				}
			}
		}
		return modified;
	}


	/**
	 * Steps from focusIndex in the given direction to the first enabled item, returning focusIndex
	 * unchanged when none is found. For example, with enabled flags [true, false, true] and focus
	 * 0, Down returns 2.
	 */
	private int findNextFocus(final boolean down, final boolean showCandidates) {
		int nextIdx = this.focusIndex;
		if (down) {
			while (true) {
				nextIdx++;
				if (nextIdx >= this.hotspots.size()) {
					return this.focusIndex;
				}
				final ActionSource it = (ActionSource) this.hotspots.elementAt(nextIdx);
				if (it.isEnabled()) {
					return nextIdx;
				}
			}
		} else {
			while (true) {
				if (--nextIdx == -1) {
					return this.focusIndex;
				}
				final ActionSource it = (ActionSource) this.hotspots.elementAt(nextIdx);
				if (it.isEnabled()) {
					return nextIdx;
				}
			}
		}
	}
	

	/**
	 * Returns the current item if it is visible; otherwise returns the nearest enabled visible
	 * item in the given direction. With focusIndex -1 both loops are skipped and the result is -1.
	 * This reads the enabled field directly.
	 */
	private int findFocusCandidate(final boolean down, final boolean fullyVisible) {
		if (this.focusIndex != -1 && isVisibleItem((ActionSource) this.hotspots.elementAt(this.focusIndex), fullyVisible)) {
			return this.focusIndex;
		}
		if (down) {
			for (int i = this.focusIndex + 1; this.focusIndex != -1 && i < this.hotspots.size(); i++) {
				final ActionSource it = (ActionSource) this.hotspots.elementAt(i);
				if (it.enabled && isVisibleItem(it, fullyVisible)) {
					return i;
				}
			}
		} else {
			for (int i = this.focusIndex - 1; this.focusIndex != -1 && i >= 0; i--) {
				final ActionSource it = (ActionSource) this.hotspots.elementAt(i);
				if (it.enabled && isVisibleItem(it, fullyVisible)) {
					return i;
				}
			}
		}
		
		return -1;
	}

	/**
	 * The first pass stops as soon as the content exceeds the view, so short screens lay out only
	 * what fits. On overflow, a second pass lays out every child from scratch. Offsets start below
	 * the title bar, and scrollY returns to 0.
	 */
	public synchronized void layout() {
		final int sx = AppCore.canvas.getLogicalWidth();
		this.viewHeight = AppCore.canvas.getLogicalHeight() - getTitleBarHeight() - getFooterHeight();

		this.scrollable = false;
		this.contentHeight = 0;
		this.scrollY = 0;
		
		int py = 0;
		py += getTitleBarHeight();
		for (int i = 0; i < getChildCount(); i++) {

			final ItemGroup c = (ItemGroup) this.children.elementAt(i);
			c.setOffsetY(py);
			c.limitWidth(sx);
			c.layout();
			py += c.getHeight() + FontLayout.rowPadding;
			this.contentHeight += c.getHeight() + FontLayout.rowPadding;
			if (this.contentHeight > this.viewHeight) {
				this.scrollable = true;
				break;
			}
		}

		if (this.scrollable) {
			// content overflows: lay out every child to get the full height
			this.scrollable = true;
			this.contentHeight = 0;

			py = 0;
			py += getTitleBarHeight();
			for (int i = 0; i < getChildCount(); i++) {
				final ItemGroup c = (ItemGroup) this.children.elementAt(i);
				c.setOffsetY(py);
				c.limitWidth(sx);
				c.layout();
				py += c.getHeight() + FontLayout.rowPadding;
				this.contentHeight += c.getHeight() + FontLayout.rowPadding;
			}
			this.contentHeight += 10;

			setWidth(sx);
			// Thumb length is proportional to the visible share. For example, viewHeight 200 and
			// contentHeight 800 give 50, while contentHeight 3000 gives 13, raised to 16.
			this.thumbHeight = this.viewHeight * this.viewHeight / this.contentHeight;
			this.thumbHeight = this.thumbHeight < 16 ? 16 : this.thumbHeight;
		} else {
			setWidth(sx);
		}
		setHeight(AppCore.canvas.getLogicalHeight());
		// Rebuilding hotspots also moves focus back to the first item.
		updateFocus();
	}

	public final int getTitleBarHeight() {
		if (this.hasTitleBar) {
			if (this.titleBarHeightCache == -1) {
				int h = 0;
				if (DotFontRenderer.isDotFontLoaded()) {
					h = DotFontRenderer.getFontHeight();
				} else {
					h = ActionSource.font.getHeight();
				}
				// The height is cached in a byte, so font height plus twice spacing must stay
				// within 127. -1 means not yet computed.
				this.titleBarHeightCache = (byte) (h + (FontLayout.spacing << 1));
			}
			return this.titleBarHeightCache;
		} else {
			return 0;
		}
	}

	/**
	 * Uses the same formula as the title bar with its own cache, and returns 0 while the footer is
	 * hidden without touching the cache.
	 */
	public final int getFooterHeight() {
		if (this.hasFooter) {
			if (this.footerHeightCache == -1) {
				int h = 0;
				if (DotFontRenderer.isDotFontLoaded()) {
					h = DotFontRenderer.getFontHeight();
				} else {
					h = ActionSource.font.getHeight();
				}
				this.footerHeightCache = (byte) (h + (FontLayout.spacing << 1));
			}
			return this.footerHeightCache;
		} else {
			return 0;
		}
	}

	/**
	 * Draws a 4 px rounded thumb at the right edge from three strips: a 2 px cap, the body and
	 * another cap.
	 */
	protected void paintScrollbar(final Graphics g, final int guiX) {
		final int wx = getWidth();
		final int wy = getHeight() - getTitleBarHeight() - getFooterHeight();
		final int left = wx - 4 - guiX;
		if (this.scrollable) {
			// Maps scrollY over 0..contentHeight - wy onto 0..wy - thumbHeight. For example, wy
			// 200, thumb 50, content 800 and scrollY 300 give 150 * 300 / 600 = 75 px below the
			// title bar.
			this.thumbY = getY() + getTitleBarHeight() + (wy - this.thumbHeight) * this.scrollY/ (this.contentHeight - wy);
		}
		ConfigLoader.drawHighlight(g, ConfigLoader.scrollbarColor, left + 1, this.thumbY, 2, 1, true);
		ConfigLoader.drawHighlight(g, ConfigLoader.scrollbarColor, left, this.thumbY + 1, 4, this.thumbHeight - 3, true);
		ConfigLoader.drawHighlight(g, ConfigLoader.scrollbarColor, left + 1, this.thumbY + this.thumbHeight - 2, 2, 1, true);
	}

	/**
	 * Applies the same conditions as animate without changing any state.
	 */
	public boolean isAnimating() {
		if (this.touchActive) {
			return true;
		}
		if (!this.statusText.equals(Anyview.getTimeText())) {
			return true;
		}
		for (int i = 0; i < getChildCount(); i++) {
			final ItemGroup sc = (ItemGroup) this.children.elementAt(i);
			if (sc.getY() + sc.getHeight() < this.scrollY) {
				continue;
			}
			if (sc.getY() > this.scrollY + this.viewHeight) {
				break;
			}
			if (sc.hasAnimatingItem(this.scrollY, this.viewHeight)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects hotspots from each child in order and focuses the first one, if any.
	 */
	public final void updateFocus() {
		this.focusIndex = -1;
		
		
		this.hotspots.removeAllElements();
		for (int i = 0; i < getChildCount(); i++) {
			((ItemGroup) this.children.elementAt(i)).collectHotspots(this.hotspots);
		}
		if (this.hotspots.size() > 0) {
			this.focusIndex = 0;
			((ActionSource) this.hotspots.elementAt(0)).setFocused(true);
		}
	}

	/**
	 * Ignores a negative or out-of-range index and does not scroll.
	 */
	public final void setFocusIndex(final int index) {
		final int oldIndex = this.focusIndex;
		if (this.hotspots != null) {
			if (this.hotspots.size() == 0 || index < 0) {
				return;
			}
			if (index > this.hotspots.size() - 1) {
				return;
			}
			this.focusIndex = index;
			((ActionSource) this.hotspots.elementAt(oldIndex)).setFocused(false);
			((ActionSource) this.hotspots.elementAt(this.focusIndex)).setFocused(true);
		}
	}

	public final ActionSource getFocusedItem() {
		if (this.focusIndex == -1) {
			return null;
		}
		return (ActionSource) this.hotspots.elementAt(this.focusIndex);
	}

	public void onCommand(final MenuCommand cmd, final ActionSource input) {}

	/**
	 * Resets scroll and focus state; layout is not rerun.
	 */
	public void clearItems() {
		this.focusIndex = -1;
		this.scrollY = 0;
		this.contentHeight = 0;
		this.scrollable = false;
		if (this.children != null) {
			this.children.removeAllElements();
		}
		this.hotspots.removeAllElements();
	}


	/**
	 * Appends characters until their width reaches the room left after "...", so the last
	 * character can overshoot by up to one character width. For example, maxWidth 230 with a 9 px
	 * "..." stops once the sum reaches 221.
	 */
	public final void setTitle(final String title) {
		final int tw = DotFontRenderer.stringWidth(title);
		final int maxWidth = getWidth() - 10;
		if (tw < maxWidth) {
			this.caption = title;
		} else {
			final char[] chars = title.toCharArray();
			final int maxRowWidth = maxWidth - DotFontRenderer.stringWidth("...");
			final StringBuffer b = new StringBuffer();
			int currentRowWidth = 0;
			for (int i = 0; i < chars.length && currentRowWidth < maxRowWidth; i++) {
				currentRowWidth += DotFontRenderer.charWidth(chars[i]);
				b.append(chars[i]);
			}
			this.caption = b.toString() + "...";
		}
	}


	public static void repaintCanvas() {
		AppCore.canvas.repaint();
	}


	/**
	 * Always reports no hit, whatever the coordinates.
	 */
	public final boolean contains(final int x, final int y) {
		return false;
	}

	/**
	 * Records the press state and stops any running fling. Taps on the footer or title bar return
	 * false here. The hit test adds scrollY because hotspots are positioned in content
	 * coordinates.
	 */
	public boolean pointerPressed(final int x, final int y) {
		// Dropping the Tween and cancelling the timer stops any scroll under the finger. Because
		// cancelTimer runs after flinging is cleared, flinging ends true when a timer was running.
		this.scroller = null;
		if (this.focusIndex < this.hotspots.size() && this.focusIndex >= 0) {
			this.lastFocused = (ActionSource) this.hotspots.elementAt(this.focusIndex);
		} else {
			this.lastFocused = null;
		}
		this.dragged = false;
		this.pressedItem = null;
		this.touchActive = true;
		this.pressTime = System.currentTimeMillis();
		this.pressX = x;
		this.pressY = y;
		this.flinging = false;
		if (this.timer != null) {
			cancelTimer();
		}
		if (getFooterHeight() > 0) {
			if (y > AppCore.canvas.getLogicalHeight() - getFooterHeight()) {
				return false;
			}
		}
		if (getTitleBarHeight() > 0) {
			if (y < getTitleBarHeight()) {
				return false;
			}
		}
		// The first visible hotspot containing the point wins.
		for (int i = 0; i < this.hotspots.size(); i ++) {
			final ActionSource tf = (ActionSource) this.hotspots.elementAt(i);
			if (isVisibleItem(tf, true)) {
					if (tf.contains(x, y + this.scrollY)) {
						
							this.pressedItem = tf;
							return true;
					}
				}
			}
		return false;
	}

	/**
	 * Expects a non-null timer; stopFling relies on the same.
	 */
	private void cancelTimer() {
		this.timer.cancel();
		this.timer = null;
		this.flinging = true;
	}

	/**
	 * The sample is recorded before any checks, so drags over the footer are sampled too. Movement
	 * counts as a drag beyond 8 px.
	 */
	public boolean pointerDragged(final int x, final int y) {

		this.historyX[this.historyIndex] = x;
		this.historyY[this.historyIndex] = y;
		this.historyTimes[this.historyIndex] = System.currentTimeMillis();
		if (this.historyCount < this.historySize) {
			this.historyCount++;
		}
		this.historyIndex++;
		if (this.historyIndex >= this.historySize) {
			this.historyIndex = 0;
		}
		final int sy = this.pressY - y;
		if (sy > 8 || sy < -8) {
			if (!this.dragged) {
				this.dragged = true;
			}
		}
		
		if (getFooterHeight() > 0) {
			if (y > AppCore.canvas.getLogicalHeight() - getFooterHeight()) {
				this.dragged = false;
				return false;
			}
		}
		if (sy > 8 || sy < -8) {
			if (this.scrollable) {
				this.pressY = y;
				// For example, pressY 300 and y 288 give sy 12: the content scrolls down 12 px as
				// the finger moves up, clamped to the scroll range.
				this.scrollY += sy;
				if (this.scrollY <= 0) {
					this.scrollY = 0;
				}
				if (this.scrollY > this.contentHeight - this.viewHeight) {
					this.scrollY = this.contentHeight - this.viewHeight;
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * Either starts a fling after a drag or treats the release as a tap on the footer or on the
	 * pressed item.
	 */
	public boolean pointerReleased(final int x, final int y) {

		if (this.touchActive) {
			if (System.currentTimeMillis() - this.pressTime > 2000L) {
				Navigator.showMessage(false, null);
			}
		}

		this.touchActive = false;

			
		if (this.dragged) {
			this.dragged = false;


			final int so = this.scrollY;
			
			int direction = 1;
			final float[] arr = this.historyY;
			final long[] times = this.historyTimes;
			int endIndex = this.historyIndex;
			int sampleCount = this.historyCount;

			// estimate the fling velocity from the drag samples of the last 200 ms
			final long cur = System.currentTimeMillis();
			final long windowStart = cur - 200;
			// Finds the oldest sample by stepping back historyCount slots with wrap-around. For
			// example, index 3 with count 10 gives -7 + 10 = 3.
			int i = endIndex - sampleCount;
			if (i < 0) {
				i += this.historySize;
			}
			
			float distanceSum = 0.0f;

				final float gap = 1.5f;
			float firstY = 0.0f;
			long firstT = 0;
			final float sampleN = sampleCount;
			// Each in-window sample adds its displacement from the first in-window sample divided
			// by the time from that sample to now, times 1.5. The sum is then averaged over all
			// samples, counting those outside the window.
			while (sampleCount > 0) {
				if (times[i] > windowStart) {
								if (firstT == 0) {
									firstT = times[i];
									firstY = arr[i];
								}
							final long dTT = cur - firstT;
							final float currentDeltaY = arr[i] - firstY;
							if (dTT > 0) {
								distanceSum += (currentDeltaY / dTT) * gap;
							}
					}
				
				sampleCount --;
				i ++;
				if (i >= this.historySize) {
					i = 0;
				}
			}

			// Negated because a finger moving up (a negative y change) must increase scrollY.
			distanceSum = -distanceSum / Math.max(1f, sampleN);
			this.historyCount = 0;

			
			
			// Starts a fling Tween from the current scrollY with the estimated velocity, stepped
			// immediately and then every 40 ms.
			this.scroller = Tween.createFling(so, distanceSum, 0.0004f);
			this.scroller.restart();
			this.timer = new Timer();
			this.timer.schedule(new ScrollLoopTask(this), 0, 40L);


		} else {
			// A tap that both starts and ends on the footer triggers the soft key of the half it
			// was in; any other footer tap returns false.
			if (getFooterHeight() > 0) {
				if (this.pressY > AppCore.canvas.getLogicalHeight() - getFooterHeight()) {
					if (y > AppCore.canvas.getLogicalHeight() - getFooterHeight()) {
						if (!this.dragged) {
							if (this.leftCommand != null) {
								if (x < AppCore.canvas.getLogicalWidth() / 2) {
									if (this.pressX < AppCore.canvas.getLogicalWidth() / 2) {
										return handleKey(AppConfig.keyLsoft);
									}
								}
							}
							if (this.rightCommand != null) {
								if (x > getWidth() / 2) {
									if (this.pressX > AppCore.canvas.getLogicalWidth() / 2) {
										return handleKey(AppConfig.keyRsoft);
									}
								}
							}
						}
					}
					return false;
				}
			}
			if (this.pressedItem != null) {
				if (this.pressedItem.contains(x, y + this.scrollY)) {
					if (!this.dragged) {
						// A second tap on the focused item fires it; a first tap only moves focus
						// and does not scroll.
						if (this.lastFocused == this.pressedItem) {
							return handleKey(AppConfig.keyFire);
						} else {
							
							if (this.lastFocused != null) {
								this.lastFocused.setFocused(false);
							}
							this.pressedItem.setFocused(true);
							this.focusIndex = this.hotspots.indexOf(this.pressedItem);
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	protected void onEnter() {
	}

	/**
	 * True during both flings and eased scrolls.
	 */
	public final boolean isFlinging() {
		if (this.timer != null) {
			return true;
		}
		return false;
	}

	public void onCommand(final ActionSource item, final MenuCommand c, final Object[] args) {
	}

	public final void showAlert(final String title, final String message) {
		// Both dialog forms close on the right soft key or pound.
		showDialog(title, message, new int[] { AppConfig.keyRsoft,  AppConfig.keyPound });
	}

	public final void showMessage(final String message ) {
		showDialog(null, message, new int[] { AppConfig.keyRsoft,  AppConfig.keyPound });
	}
	
	private void showDialog(final String title, final String message, final int[] closeKeys) {
		if (title == null) {
			this.dialog = new Notification(message, closeKeys);
		} else {
			this.dialog = new Notification(title, message, closeKeys);
		}
		AppCore.canvas.openPopup(this.dialog);
	}

	public final void setIcon(final Image indicator) {
		this.icon = indicator;
	}

	public final void setWrapFocus(final boolean wrapScroll) {
		this.wrapFocus = wrapScroll;
	}

	protected void onInit() {
	}

	protected void onDestroy() {
	}

	public final void resetBackgrounds() {
		// Also resets the background colour of the FileBrowser obtained with this panel.
		FileBrowser.getInstance((DisplayHost) null, this).color = ConfigLoader.backgroundColor;
		this.color = ConfigLoader.backgroundColor;
		super.resetBackgrounds();
	}



	public static void setBusy(final boolean busy) {
		Navigator.showMessage(busy, null);
	}

	public static void showProgress(final boolean isMessage, final String text) {
		// isMessage is not read; the indicator is always shown with the given text.
		Navigator.showMessage(true, text);
	}
	
	public final void addImage(final ImageItem image) {
		if (this.pendingImages == null) {
			this.pendingImages = new Vector();
		}
		this.pendingImages.addElement(image);
	}

	/**
	 * Drops queued images and the back image.
	 */
	public void release() {
		if (this.pendingImages != null) {
			this.pendingImages.removeAllElements();
			this.pendingImages = null;
		}
		this.backImage = null;
	}

	public final void putAttribute(final String base, final int value) {
		this.attributes.put(base, new Integer(value));
	}

	public void onHide() {
	}


	private void scrollTo(int y) {
		System.out.println("scrollto");
			smoothScrollTo(y);
	}
	
	/**
	 * Clamps the target, upper bound first, so content shorter than the view ends at 0. A move of
	 * 10 px or more animates over 300 ms unless a key is repeating; shorter moves jump and
	 * repaint. From scrollY 0, a target of 42 animates and a target of 6 jumps. An existing timer
	 * is reused and gets this task added.
	 */
	protected final void smoothScrollTo(int tarY) {
		System.out.println("scrollto, x, y");
		final int startY = this.scrollY;
			
			if (tarY > this.contentHeight - this.viewHeight) {
				tarY = this.contentHeight - this.viewHeight;
			}
			if (tarY < 0) {
				tarY = 0;
			}
			
			if (!Navigator.keyRepeating) {
				if (Math.abs(this.scrollY - tarY) >= 10) {
					this.scroller = Tween.createEased(startY, tarY, 300);
					this.scroller.restart();
					if (this.timer == null) {
						this.timer = new Timer();
					}
					this.timer.schedule(new ScrollStepTask(this), 0, 40L);
					return;
				}
			}
			this.scrollY = tarY;
			repaintCanvas();
	}

	/**
	 * A null image is ignored. When the item has no explicit size and the image dimensions differ,
	 * the item takes the image size and the canvas repaints, without a relayout.
	 */
	public void setItemImage(final ImageItem item, final Image image) {
		if (image == null) {
			return;
		}
		final short[] size = item.getSize();
		item.setImage(image);
		if (size == null) {
			if ((image.getWidth() != item.getWidth()) || (image.getHeight() != item.getHeight())) {
				item.setSize(image.getWidth(), image.getHeight());
				repaintCanvas();
			}
		}
	}
	
	


	/**
	 * Package-level access for the timer tasks, which step the Tween and stop the fling through
	 * these.
	 */
	static Tween getScroller(final AppCore item) {
		return item.scroller;
	}
	
	static void stopFling(final AppCore item) {
		item.cancelTimer();
	}


}
