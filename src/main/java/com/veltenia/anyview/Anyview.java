/*
 * Starts the reader and holds its app-wide helpers. The constructor stores the single instance,
 * sets up device info, layout, configuration, theme and fonts in that order, then shows a password
 * form when an access password is set and the main screen otherwise. formatTime builds a clock
 * string and reuses it between calls. exit, pauseApp and destroyApp each save bookmarks, and exit
 * also saves the configuration before ending the MIDlet. applyFont switches the renderer font to
 * match the configured font index.
 */
package com.veltenia.anyview;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.AppState;
import unnamed.BitmapFont;
import unnamed.BookmarkStore;
import unnamed.ConfigLoader;
import unnamed.DeviceInfo;
import unnamed.DotFontRenderer;
import unnamed.FontSet;
import unnamed.LogWriter;
import unnamed.MainScreen;
import unnamed.PasswordForm;

public class Anyview extends MIDlet {

	/** 应用程序实例 */
	public static Anyview instance = null;

	// 静态变量：格式化时间
	private static StringBuffer timeBuffer = new StringBuffer(24);
	public static String timeText = "";
	/**
	 * Starting at -1 makes the first formatTime call always refresh, since the current time minus
	 * -1 is well over 1000.
	 */
	private static long lastUpdateMillis = -1;
	/**
	 * -1 never equals a minute or second value (0 to 59), so the first refresh always builds the
	 * text.
	 */
	private static int lastShownField = -1;
	private static Calendar calendar = Calendar.getInstance(TimeZone
			.getDefault());

	/** 构造函数 */
	public Anyview() {
		// Set before anything else because the static exit() ends the application through this
		// instance.
		instance = this;

		// 初始化系统特性信息
		DeviceInfo.initPlatform(this);

		// 初始化界面布局
		FontLayout.initLayout();
		// 装载程序配置参数
		AppConfig.load();
		// Runs after load(), so the profile index and the theme name used on the next line are the
		// values load() left.
		AppConfig.loadProfile(AppConfig.configureIndex, false);
		ConfigLoader.loadTheme(AppConfig.themeName);

		// Index 0 means the dot font; indexes 1 to 3 use the small, medium and large fonts in
		// applyFont.
		if (AppConfig.innerFontIndex == 0) {
			// 装载点字字库
			DotFontRenderer.loadDotFont();
		}
		DotFontRenderer.convertText = AppConfig.noBr;
		// 装载图片字体
		if (!"".equals(AppConfig.fontName)) {
			// The font is read from the font folder under rootPath, the same folder that
			// FontLayout.listFontFiles scans.
			BitmapFont.load(AppConfig.rootPath + "font/" + AppConfig.fontName);
		}

		// 显示主屏幕
		if (!"".equals(AppConfig.accessPassword)) {
			DeviceInfo.getDisplay().setCurrent(new PasswordForm());
		} else {
			DeviceInfo.getDisplay().setCurrent(new MainScreen());
		}

	} // End Anyview

	/**
	 * Returns "HH:mm", or "HH:mm:ss" when withSeconds is true, shifted by AppConfig.timezone hours and
	 * cached for at least one second.
	 */
	public static String formatTime(boolean withSeconds) {
		// 距上次刷新不足1000毫秒，直接返回缓存
		if (System.currentTimeMillis() - lastUpdateMillis < 1000) {
			// Within one second, even a call asking for the other format gets the cached text
			// unchanged.
			return timeBuffer.toString();
		}
		lastUpdateMillis = System.currentTimeMillis();
		// 初始化时间信息
		calendar = Calendar.getInstance(TimeZone.getDefault());
		// HOUR runs 0 to 11, so a PM time adds 12 below; for example 3 PM gives 3 + 12 = 15.
		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		// 显示的字段没有变化，直接返回缓存
		if (lastShownField == (withSeconds ? second : minute)) {
			// With seconds off and the minute unchanged, for example, the old "HH:mm" text is
			// returned without being rebuilt.
			return timeBuffer.toString();
		}
		// One field serves both formats, so switching formats can leave the text in the previous
		// format until the tracked field changes.
		lastShownField = (withSeconds ? second : minute);

		// 计算AM/PM时间
		int mark = calendar.get(Calendar.AM_PM);
		if (mark == Calendar.PM) {
			hour += 12;
		}
		// 进行时区计算
		hour += AppConfig.timezone;
		// Only one wrap is applied each way: 23 + 2 = 25 becomes 1, and 1 - 3 = -2 becomes 22.
		if (hour < 0) {
			hour += 24;
		}
		if (hour >= 24) {
			hour -= 24;
		}
		// 设置时间格式化信息
		timeBuffer.delete(0, timeBuffer.length());
		// Zero-padding gives fixed width; 9:05:03 becomes "09:05:03".
		timeBuffer.append((hour < 10) ? "0" : "");
		timeBuffer.append(hour).append(":");
		timeBuffer.append((minute < 10) ? "0" : "").append(minute);
		if (withSeconds) {
			timeBuffer.append(":").append((second < 10) ? "0" : "").append(
					second);
		}
		return timeBuffer.toString();
	}

	public static String getTimeText() {
		return Anyview.formatTime(false);
	} // End getTimeText()

	/** 启动应用程序 */
	protected void startApp() {
		// current is null on the first start, before any view exists.
		if (AppState.current != null) {
			AppState.current.onInit();
		}
	} // End startApp()

	/** 挂起应用程序 */
	protected void pauseApp() {
		// 保存书签
		BookmarkStore.getInstance().save();
	} // End pauseApp()

	/** 销毁应用程序 */
	protected void destroyApp(boolean unconditional) {
		// 保存书签
		BookmarkStore.getInstance().save();
	} // End destroyApp()

	/** 退出程序，该函数公用 */
	public static final void exit() {
		// 保存配置信息
		AppConfig.save();
		// 保存书签
		BookmarkStore.getInstance().save();

		// 刷新日志
		if (AppConfig.debugMode == 9) {
			// The log is flushed only when debugMode is exactly 9.
			LogWriter.flush();
		}
		// 销毁应用
		instance.destroyApp(false);
		// 通知系统退出
		instance.notifyDestroyed();
	} // End exit()

	/** 应用字体设置 */
	public static final void applyFont() {
		// Any index outside 0 to 3 leaves the current font unchanged.
		switch (AppConfig.innerFontIndex) {
			case 0:
				// 如果点字字库还没有被装载，则装载点字字库
				if (!DotFontRenderer.isDotFontLoaded()) {
					DotFontRenderer.loadDotFont();
				}
				break;
			case 1:
				// 将点字字库释放
				DotFontRenderer.unloadDotFont();
				// 使用小号字体
				DotFontRenderer.setFont(FontSet.small);
				break;
			case 2:
				// 将点字字库释放
				DotFontRenderer.unloadDotFont();
				// 使用中号字体
				DotFontRenderer.setFont(FontSet.medium);
				break;
			case 3:
				// 将点字字库释放
				DotFontRenderer.unloadDotFont();
				// 使用大号字体
				DotFontRenderer.setFont(FontSet.large);
				break;
		}

		// 对于图片字体，如果已经装载则不再装载
		if (!"".equals(AppConfig.fontName)) {
			// A bitmap font that is already loaded is kept, so a new fontName takes effect only
			// when nothing is loaded yet.
			if (!BitmapFont.isCustomFontLoaded()) {
				BitmapFont.load(AppConfig.rootPath + "font/" + AppConfig.fontName);
			}
		}
	}

}
