/*
 * Drives the interface as one full-screen canvas holding a screen and a stack of popups whose last
 * element is the top layer. A thread started by the constructor runs the loop in run: it animates
 * the top layer, repaints, sleeps about delayTime and calls Anyview.exit after the idle time. Key
 * and pointer input goes to the top popup, or to the screen when no popup is open, with touch
 * points mapped back through the rotation. For rotations 1 to 3, paint draws into an off-screen
 * buffer of the logical size that flushBuffer turns onto the canvas. A shown overlay replaces
 * normal drawing and most input.
 */
package unnamed;

import com.veltenia.anyview.Anyview;
import com.veltenia.anyview.FontLayout;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Navigator extends Canvas implements Runnable{
	private AppCore screen;
	/**
	 * Popup stack: index 0 is the lowest, and the last element is the top layer that gets input
	 * and animation.
	 */
	private Vector popups;
	private Image buffer;
	/**
	 * Set by run when the top layer's animate step reports a change, and cleared once the repaint
	 * is requested.
	 */
	private boolean needsRepaint;
	private boolean running;
	/**
	 * When set, the next paint redraws the screen and every popup; otherwise only the top layer is
	 * drawn. paint clears it.
	 */
	private boolean fullRepaint;
	/**
	 * Shared by showMessage and setCursor. While true, paint draws only ConfigLoader's cursor at
	 * overlayX/overlayY, and pointer presses, drags and key releases are not delivered.
	 */
	private static boolean overlayVisible;
	private static int overlayX;
	private static int overlayY;
	private long lastActivity;
	private boolean visible;
	/**
	 * Physical canvas size, stored only by sizeChanged and 0 until it first runs.
	 */
	public static int canvasWidth;
	public static int canvasHeight;
	
	/**
	 * Set by KeyRepeatTask on every tick, and cleared when a key is released or the displayed
	 * layer changes.
	 */
	public static boolean keyRepeating;
	private int repeatKey;
	private Timer repeatTimer;
	
	private static Navigator instance;
	private Thread thread;
	private long frameTime;
	/**
	 * True between a tracked keyPressed and its keyReleased; keyReleased ignores a release while
	 * it is false.
	 */
	private static boolean keyHeld;

	/**
	 * Creates the instance on the first call, which also starts its thread; shutdown clears it, so
	 * a later call builds a new one.
	 */
	public static Navigator getInstance(){
		if (instance == null){
			instance = new Navigator();
		}
		return instance;
	}
	private Navigator(){
		this.screen = null;
		this.popups = null;
		this.buffer = null;
		this.needsRepaint = false;
		this.running = false;
		this.fullRepaint = false;
		this.lastActivity = 0L;
		this.visible = true;
		this.thread = null;
		this.frameTime = System.currentTimeMillis();
		setFullScreenMode(true);
		this.popups = new Vector(6);
		this.running = true;
		// (width - 16) >> 1 centres a 16-pixel mark; a logical width of 240 gives 112.
		overlayX = ((getLogicalWidth() - 16) >> 1);
		overlayY = ((getLogicalHeight() - 16) >> 1);
		this.lastActivity = System.currentTimeMillis();

		// Started only after popups and running are set, because run reads both on its first pass.
		this.thread = new Thread(this);

		this.thread.start();
	}

	public final void paint(Graphics graphics) {
		int width = getLogicalWidth();
		int height = getLogicalHeight();
		Graphics target;
		// a rotated screen is drawn into an off-screen buffer first
		if (AppConfig.rotateScreen != 0){
			// The buffer has the logical size, which getLogicalWidth/getLogicalHeight swap for
			// rotations 1 and 3. It is rebuilt whenever that size changes.
			if ((buffer == null) || (buffer.getWidth() != width) || (buffer.getHeight() != height)){
				buffer = Image.createImage(width, height);
			}
			target = buffer.getGraphics();
		}
		else{
			target = graphics;
			buffer = null;
		}
		// Only the overlay is drawn, over whatever the target already holds; fullRepaint stays set
		// for the next normal paint.
		if (overlayVisible){
			ConfigLoader.drawCursor(target, overlayX, overlayY);
			flushBuffer(buffer, graphics, width, height);
			return;
		}
		if (fullRepaint){
			int paintBelow = 1;
			// a full-screen popup on top hides everything below it
			if (this.popups.size() > 0){
				AppCore popup = (AppCore)this.popups.elementAt(this.popups.size() - 1);
				// The top popup counts as full-screen when it starts at the origin and has the
				// full logical height; its width is not checked.
				if ((popup.getX() == 0) && (popup.getY() == 0)
						&& (popup.getHeight() == getLogicalHeight())) {
					popup.paint(target);
					paintBelow = 0;
				}
			}
			if (paintBelow != 0) {
				if (this.screen != null) {
					if ((this.screen instanceof TextReaderScreen)) {
						((TextReaderScreen) this.screen).refreshView();
					}
					this.screen.paint(target);
				}
				for (int k = 0; k < this.popups.size(); k++) {
					AppCore popup = (AppCore) this.popups.elementAt(k);
					popup.paint(target);
				}
			}
		} else if (this.popups.size() > 0) {
			AppCore popup = (AppCore) this.popups
					.elementAt(this.popups.size() - 1);
			popup.paint(target);
		} else if (this.screen != null) {
			this.screen.paint(target);
		}
		this.fullRepaint = false;
		flushBuffer(buffer, graphics, width, height);
	}
	public final void repaintAll()
	{
		System.out.println("repaintAll...");
		this.fullRepaint = true;
		repaint();
	}
	/**
	 * At rotation 0 there is no buffer, because drawing already went straight to the screen.
	 */
	private void flushBuffer(Image image, Graphics g, int width, int height)
	{
		if ((AppConfig.rotateScreen == 0) || (buffer == null)){
			return;
		}
		switch (AppConfig.rotateScreen){
			case 0:
				g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				// drawRegion turns the logical-size buffer onto the physical canvas; for rotations
				// 1 and 3 a 320x240 buffer fills a 240x320 canvas.
				g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}
	public final void setDisplayable(Displayable displayable){
		keyHeld = false;
		cancelRepeatTimer();
		keyRepeating = false;
		DeviceInfo.getDisplay().setCurrent(displayable);
	}
	/**
	 * While visible and current, the loop requests a repaint when the top layer is animating and
	 * its animate step asks for one. It then sleeps for the rest of delayTime, at least 3 ms;
	 * delayTime 50 after 12 ms of work sleeps 38 ms.
	 */
	public final void run(){
		for (;this.running;){
			if ((this.visible) && (DeviceInfo.getDisplay().getCurrent() == this)) {
				this.frameTime = System.currentTimeMillis();
				try{
					if (overlayVisible) {
						if (System.currentTimeMillis() - this.frameTime > 200L) {
							repaint();
							this.frameTime = System.currentTimeMillis();
						}
						// Sleeps at least 3 ms, then continues without animating or checking the
						// idle time.
						long n = (AppConfig.delayTime - (System.currentTimeMillis() - this.frameTime));
						if (n < 3L) {
							n = 3L;
						}
						if (n > 0L) {
							try {
								Thread.sleep(n);
							} catch (InterruptedException ignored)
							{
							}
						}
						continue;
					}if (this.popups.size() > 0) {
						AppCore top = (AppCore) this.popups
								.elementAt(this.popups.size() - 1);
						// Only the top popup animates; the screen animates only when no popup is
						// open.
						if ((top.isAnimating()) && (top.animate())){
							this.needsRepaint = true;
						}
					}
					else if ((this.screen != null) && (this.screen.isAnimating())) {
						boolean changed = this.screen.animate();
						if (changed){
							this.needsRepaint = true;
						}
					}
					if (this.needsRepaint) {
						repaint();
						if (AppConfig.serviceRepaints) {
							serviceRepaints();
						}
						this.needsRepaint = false;
					}
				}
				catch (Throwable t) {
					System.out.println(new StringBuffer().append("Error: ").append(t.getClass().getName()).append(". Msg: ").append(t.getMessage()).toString());
				}
				// Called on each visible frame, which keeps the backlight at lightValue.
				if (AppConfig.flashBackLight)
					DeviceInfo.flashLights(1000, AppConfig.lightValue);
			}
			// exit the application after the configured idle time
			if ((AppConfig.shutDownTime > 0L) && (System.currentTimeMillis() - this.lastActivity > AppConfig.shutDownTime)) {
				if (AppState.current != null){
					AppState.current.release();
				}
				// shutdown ends this loop after its current pass and clears the instance before
				// the exit call.
				shutdown();
				Anyview.exit();
			}
			// While the canvas is hidden, frameTime is not refreshed, so n soon drops below 3 and
			// the loop polls every 3 ms.
			long n = AppConfig.delayTime - (System.currentTimeMillis() - this.frameTime);
			if (n < 3L) {
				n = 3L;
			}
			if (n > 0L)
				try {
					Thread.sleep(n);
				} catch (InterruptedException ignored){
				}
		}
	}
	
	/**
	 * Stores the physical canvas size that getLogicalWidth/getLogicalHeight read. It then drops the
	 * rotation buffer, lays out every layer again and forces a full repaint.
	 */
	public final void sizeChanged(int width, int height){
		super.sizeChanged(width, height);
		// A repeated call with an unchanged size does nothing, so layout runs only on a real
		// change.
		if ((canvasWidth != width) || (canvasHeight != height)) {
			canvasWidth = width;
			canvasHeight = height;
			relayoutAll();
		}
	}
	/**
	 * After a rotation change: what sizeChanged does, without its size test. Drops the rotation
	 * buffer, lays out the screen and every popup again and forces a full repaint.
	 */
	public final void reloadLayout(){
		relayoutAll();
		repaint();
	}
	/**
	 * Shared by sizeChanged and reloadLayout: drops the rotation buffer, lays out the screen and
	 * every popup again and marks a full repaint.
	 */
	private void relayoutAll(){
		this.buffer = null;
		if (this.screen != null){
			this.screen.layout();
		}
		for (int k = 0; k < this.popups.size(); k++) {
			((AppCore) this.popups.elementAt(k)).layout();
		}
		this.fullRepaint = true;
	}
	/**
	 * Resets backgrounds on the screen and on every popup, then redraws everything.
	 */
	public final void resetBackgrounds() {
		if (this.screen != null) {
			this.screen.resetBackgrounds();
		}
		for (int i = 0; i < this.popups.size(); i++) {
			((AppCore) this.popups.elementAt(i)).resetBackgrounds();
		}
		repaintAll();
	}
	public final void resumeAll() {
		// Makes this canvas the current displayable again, as TextInputBox does after either
		// command, then re-initialises the screen and redraws every layer.
		DeviceInfo.getDisplay().setCurrent(this);
		if (this.screen != null) {
			this.screen.onInit();
		}
		repaintAll();
	}
	protected final void pointerPressed(int x, int y) {
		// Set before the current-displayable test, so any touch marks the device as having a
		// pointer.
		FontLayout.hasPointer = true;
		if (DeviceInfo.getDisplay().getCurrent() != this) {
			return;
		}
		this.lastActivity = System.currentTimeMillis();
		if (overlayVisible){
			return;
		}
		int touchY = y;
		int touchX = x;
		// map the touch point back through the screen rotation
		switch (AppConfig.rotateScreen) {
		case 1:
			touchY = getLogicalHeight() - x;
			touchX = y;
			break;
		case 2:
			touchY = getLogicalHeight() - y;
			touchX = getLogicalWidth() - x;
			break;
		case 3:
			touchY = x;
			touchX = getLogicalWidth() - y;
			break;
		}

		// Only the top popup sees the event; the screen gets it only when no popup is open.
		if (this.popups.size() > 0) {
			AppCore popup = (AppCore) this.popups
					.elementAt(this.popups.size() - 1);
			if (popup.pointerPressed(touchX, touchY)) {
				repaint();
			}
		} else if (this.screen.pointerPressed(touchX, touchY)) {
			repaint();
		}
	}
	protected final void pointerDragged(int x, int y){
		if (DeviceInfo.getDisplay().getCurrent() != this) {
			return;
		}
		this.lastActivity = System.currentTimeMillis();
		if (overlayVisible){
			return;
		}
		int touchY = y;
		int touchX = x;
		switch (AppConfig.rotateScreen) {
		case 1:
			touchY = getLogicalHeight() - x;
			touchX = y;
			break;
		case 2:
			touchY = getLogicalHeight() - y;
			touchX = getLogicalWidth() - x;
			break;
		case 3:
			touchY = x;
			touchX = getLogicalWidth() - y;
			break;
		}

		if (this.popups.size() > 0) {
			AppCore popup = (AppCore) this.popups
					.elementAt(this.popups.size() - 1);
			if (popup.pointerDragged(touchX, touchY)) {
				repaint();
			}
		} else if (this.screen.pointerDragged(touchX, touchY)) {
			repaint();
		}
	}
	protected final void pointerReleased(int x, int y)
	{
		if (DeviceInfo.getDisplay().getCurrent() != this) {
			return;
		}
		this.lastActivity = System.currentTimeMillis();
		// Unlike press and drag, a release is still delivered while an overlay is shown.
		int touchY = y;
		int touchX = x;
		switch (AppConfig.rotateScreen) {
		case 1:
			touchY = getLogicalHeight() - x;
			touchX = y;
			break;
		case 2:
			touchY = getLogicalHeight() - y;
			touchX = getLogicalWidth() - x;
			break;
		case 3:
			touchY = x;
			touchX = getLogicalWidth() - y;
			break;
		}

		if (this.popups.size() > 0) {
			AppCore popup = (AppCore) this.popups
					.elementAt(this.popups.size() - 1);
			if (popup.pointerReleased(touchX, touchY)) {
				repaint();
			}
		} else if (this.screen.pointerReleased(touchX, touchY)) {
			repaint();
		}
	}
	public final void keyPressed(int keyCode){
		if (DeviceInfo.getDisplay().getCurrent() != this) {
			return;
		}
		// The key is not acted on here: keyReleased sends the action, and handleKeyRepeat sends it
		// again while the key stays held.
		keyHeld = true;
		cancelRepeatTimer();
		this.repeatKey = keyCode;
		// held keys repeat after 500 ms, every 40 ms
		this.repeatTimer = new Timer();
		this.repeatTimer.schedule(new KeyRepeatTask(this), 500L, 40L);
	}
	protected final void keyReleased(int keyCode)
	{
		// A release with no tracked press is ignored, for example one that follows a screen or
		// popup change that reset keyHeld.
		if (!keyHeld){
			return;
		}
		keyHeld = false;
		keyRepeating = false;
		cancelRepeatTimer();
		this.lastActivity = System.currentTimeMillis();
		System.out.println(new StringBuffer().append("keyReleased = ").append(keyCode).toString());

		// A release while an overlay is shown ends the repeat but is not delivered.
		if (overlayVisible){
			return;
		}
		if (this.popups.size() > 0) {
			AppCore popup = (AppCore) this.popups
					.elementAt(this.popups.size() - 1);
			if (popup.handleKey(keyCode)) {
				repaint();
			}
		} else if ((this.screen != null)
				&& (this.screen.handleKey(keyCode))) {
			repaint();
		}
	}
	private void cancelRepeatTimer()
	{
		if (this.repeatTimer != null) {
			// Each press creates a new Timer, so the old one is cancelled, which ends its thread
			// and any pending repeats.
			this.repeatTimer.cancel();
			this.repeatTimer = null;
		}
	}
	/**
	 * Runs on the repeat Timer's thread; each tick sends keyRepeated to the top layer.
	 */
	protected final void handleKeyRepeat(int keyCode){
		this.lastActivity = System.currentTimeMillis();
		System.out.println(new StringBuffer().append("keyRepeated = ").append(keyCode).toString());

		// If repeating has been cleared, the timer is cancelled instead of the key being
		// delivered.
		if (!keyRepeating) {
			cancelRepeatTimer();
			return;
		}

		if (overlayVisible){
			return;
		}
		if (this.popups.size() > 0) {
			AppCore popup = (AppCore) this.popups
					.elementAt(this.popups.size() - 1);
			if (popup.keyRepeated(keyCode)) {
				repaint();
			}
		} else if ((this.screen != null) && (this.screen.keyRepeated(keyCode))) {
			repaint();
		}
	}
	
	public final void setScreen(AppCore newScreen){
		keyHeld = false;
		cancelRepeatTimer();
		keyRepeating = false;
		// Replacing the screen drops every popup without clearItems or release, unlike popPopup.
		this.popups.removeAllElements();
		// The screen is sized to the logical canvas and laid out before it becomes current; onInit
		// runs after the repaint request.
		newScreen.setWidth(getLogicalWidth());
		newScreen.setHeight(getLogicalHeight());
		newScreen.layout();
		this.fullRepaint = true;
		this.screen = newScreen;
		repaint();
		if (newScreen != null){
			newScreen.onInit();
		}
	}
	public final void openPopup(AppCore popup){
		keyHeld = false;
		cancelRepeatTimer();
		keyRepeating = false;
		if (this.popups.size() > 0) {
			// The layer about to be covered gets onDestroy before the popup is laid out and
			// pushed; the popup keeps the size it already has.
			AppCore top = (AppCore) this.popups.elementAt(this.popups.size() - 1);
			top.onDestroy();
		} else if (this.screen != null) {
			this.screen.onDestroy();
		}
		popup.layout();
		this.popups.addElement(popup);
		System.out.println("showPopup()");
		repaint();
		popup.onInit();
	}
	public final synchronized void popPopup(){
		if (keyHeld){
			keyHeld = false;
			cancelRepeatTimer();
			keyRepeating = false;
		}
		if (this.popups.size() > 0) {
			// Set because removing the top popup exposes layers that only a full repaint redraws.
			this.fullRepaint = true;
			AppCore popup = (AppCore) this.popups.elementAt(this.popups.size() - 1);
			// The removed popup is emptied and released; the revealed popup and the screen then
			// get onInit.
			popup.clearItems();
			popup.release();
			this.popups.removeElementAt(this.popups.size() - 1);
			if (this.popups.size() > 0) {
				popup = (AppCore) this.popups.elementAt(this.popups.size() - 1);

				popup.onInit();
				if (this.screen != null){
					this.screen.onInit();
				}
			} else if (this.screen != null){
				this.screen.onInit();
			}
			repaint();
		}
	}
	public final synchronized void clearPopups(){
		if (this.popups.size() <= 0) {
			return;
		}
		// Rescans from index 0 after each removal because the indices shift, so [A, G1, B, G2],
		// with the Gs being ButtonGroups, becomes [A, B]. Removed popups get no clearItems or
		// release.
		while (true) {
			int i = findButtonGroupIndex();
			if (i < 0) {
				break;
			}
			this.popups.removeElementAt(i);
		}

		if (this.popups.size() > 0) {
			AppCore top = (AppCore) this.popups.elementAt(this.popups.size() - 1);
			top.onInit();
		} else if (this.screen != null){
			this.screen.onInit();
		}
		this.fullRepaint = true;
		repaint();
	}
	private synchronized int findButtonGroupIndex(){
		if (this.popups.size() <= 0) {
			return -1;
		}
		for (int j = 0; j < this.popups.size(); j++) {
			AppCore popup = (AppCore) this.popups.elementAt(j);
			if ((popup instanceof ButtonGroup))
				return j;
		}
		return -1;
	}
	public final void shutdown(){
		if (this.running) {
			try {
				this.running = false;
			} catch (Throwable ignored){
			}
		}
		instance = null;
	}
	/**
	 * For rotations 1 and 3 the picture is turned 90 degrees, so the logical width is the canvas
	 * height. getWidth/getHeight keep the physical size, which the host repaints and paints.
	 */
	public final int getLogicalWidth(){
		if ((AppConfig.rotateScreen == 0) || (AppConfig.rotateScreen == 2)) {
			return canvasWidth;
		}
		return canvasHeight;
	}
	public final int getLogicalHeight(){
		if ((AppConfig.rotateScreen == 0) || (AppConfig.rotateScreen == 2)) {
			return canvasHeight;
		}
		return canvasWidth;
	}
	public final void showNotify()
	{
		System.out.println("showNotify...");
		// Each time the canvas is shown again, key state is reset and a full repaint is requested,
		// so no repeat timer survives the hide.
		this.visible = true;
		keyRepeating = false;
		keyHeld = false;
		cancelRepeatTimer();
		setFullScreenMode(true);
		repaintAll();
		if (AppState.current != null){
			AppState.current.onInit();
		}
	}
	public final void hideNotify()
	{
		System.out.println("hideNotify...");
		this.visible = false;
		keyRepeating = false;
		keyHeld = false;
		cancelRepeatTimer();
		// Bookmarks are saved whenever the canvas is hidden.
		BookmarkStore.getInstance().save();
	}
	public final synchronized void clearAll(){
		if (keyHeld) {
			keyHeld = false;
			cancelRepeatTimer();
			keyRepeating = false;
		}
		// Every popup is emptied but not released. fullRepaint is not set here, so the next paint
		// draws only the screen unless a full repaint is already pending.
		for (int j = 0; j < this.popups.size(); j++) {
			AppCore popup = (AppCore) this.popups.elementAt(j);
			popup.clearItems();
		}
		this.popups.removeAllElements();
		if (this.screen != null){
			this.screen.onInit();
		}
		repaint();
	}
	
	public static void showMessage(boolean show, String message){
		// Centres a 20-pixel box, so a 240x320 logical screen gives (110, 150). The message is
		// passed to ConfigLoader even when show is false.
		overlayX = ((getInstance().getLogicalWidth() - 20) >> 1);
		overlayY = ((getInstance().getLogicalHeight() - 20) >> 1);
		ConfigLoader.setMessage(message, getInstance().getLogicalWidth(), getInstance().getLogicalHeight());
		overlayVisible = show;
	}
	public static void setCursor(boolean show, int x, int y){
		overlayX = x;
		overlayY = y;
		// Clamps so a 20-pixel cursor stays on screen: x = 300 on a logical width of 240 becomes
		// 220, and x = -5 becomes 0.
		if (x < 0){
			overlayX = 0;
		}
		if (x > getInstance().getLogicalWidth() - 20) {
			overlayX = (getInstance().getLogicalWidth() - 20);
		}
		if (y < 0){
			overlayY = 0;
		}
		if (y > getInstance().getLogicalHeight() - 20) {
			overlayY = (getInstance().getLogicalHeight() - 20);
		}
		overlayVisible = show;
	}
	static int getRepeatKey(Navigator navigator)
	{
		return navigator.repeatKey;
	}
}
