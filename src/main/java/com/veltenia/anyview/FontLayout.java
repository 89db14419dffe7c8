/*
 * Works out the layout sizes for the screen and keeps them in shared static fields. initLayout
 * probes a full-screen canvas, picks a font and margins from the shorter screen side and whether
 * the screen supports touch, then sizes the key-label column from that font. remapKeyRotated turns
 * arrow keys, and optionally the number keys 2, 4, 6 and 8, to match the screen rotation setting.
 * listFontFiles scans the font folder once and returns the same cached Vector on every later call.
 */
package com.veltenia.anyview;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import unnamed.ActionSource;
import unnamed.AppConfig;
import unnamed.ButtonGroup;
import unnamed.DotFontRenderer;
import unnamed.FileAccessor;
import unnamed.FontSet;

public final class FontLayout {

	public static int spacing = 3;
	// 每行间距的像素数字
	public static int rowPadding = 2;
	// 内部组件文字的左右留空
	public static int marginWidth = 4;
	// 内部组件的上下留空
	public static int marginHeight = 4;
	// 按键标签字段的宽度
	public static int fieldWidth = 20;
	// 是否有触摸屏设备
	public static boolean hasPointer = false;

	// --------------------------------------------------------------
	private static boolean fontFilesListed = false;
	/**
	 * The same Vector object is returned on every call, and it is only cleared and refilled on the
	 * first scan.
	 */
	private static Vector fontFiles = new Vector();

	// --------------------------------------------------------------
	public static final void initLayout() {
		// 创建探测用的Canvas，获取屏幕及触屏特性
		Canvas probe = new ProbeCanvas();
		// Full-screen mode is switched on before reading the size, so the width and height cover
		// the whole screen.
		probe.setFullScreenMode(true);
		// 是否有触屏
		hasPointer = probe.hasPointerEvents();		
		// 其它外观数据
		final int checkMin = Math.min(probe.getWidth(), probe.getHeight());
		// 如果屏幕宽度（高度）小于161
		if (checkMin < 161) {
			// The band is chosen by the shorter side; a 176x220 screen has a minimum of 176, so it
			// falls in the 161 to 240 band instead.
			ActionSource.font = FontSet.small;
			// A touch screen gets larger margins, here 8 pixels instead of 4.
			marginWidth = (hasPointer ? 8 : 4);
			marginHeight = (hasPointer ? 8 : 4);
			rowPadding = 2;
		} else if (checkMin < 241) {
			// 如果屏幕宽度（高度）为161-240
			if (FontSet.medium.getHeight() < 20) {
				// The medium font is used only if it is under 20 pixels tall; otherwise the small
				// font is used.
				ActionSource.font = FontSet.medium;
			} else {
				ActionSource.font = FontSet.small;
			}
			marginWidth = (hasPointer ? 8 : 4);
			marginHeight = (hasPointer ? 12 : 6);
			rowPadding = 4;
		} else {
			// 如果屏幕宽度（高度）为241及以上，选择大字体
			ActionSource.font = FontSet.large;
			marginWidth = (hasPointer ? 12 : 6);
			marginHeight = (hasPointer ? 16 : 8);
			rowPadding = 6;
		}
		// 应用字体
		DotFontRenderer.setFont(ActionSource.font);
		// 计算12个键对应的字符宽度
		int fontWidth = 0;
		// Takes the widest of the 12 key labels, each with "." appended; if that is 14 pixels and
		// marginWidth is 4, fieldWidth becomes 18.
		for (int i = 0; i < 12; i++) {
			fontWidth = Math.max(fontWidth, DotFontRenderer
					.stringWidth(ButtonGroup.keyLabel(i) + "."));
		}
		// 按键标签字段宽度
		fieldWidth = fontWidth + marginWidth;
	} // End initLayout()

	/** 重新映射按键 */
	public static final int remapKey(int receivedKey) {
		// 检查映射方式
		return remapKeyRotated(receivedKey, false);
	}

	/** 重新映射按键 ，includeNumberKey为是否映射数字键 */
	public static final int remapKeyRotated(int receivedKey,
			boolean includeNumberKey) {
		// 转屏设置
		switch (AppConfig.rotateScreen) {
		// 90 degrees: up becomes left, down becomes right, left becomes down, and right becomes
		// up.
		case 1: // 转屏90度
			if (receivedKey == AppConfig.keyUp) {
				return AppConfig.keyLeft;
			}
			if (receivedKey == AppConfig.keyDown) {
				return AppConfig.keyRight;
			}
			if (receivedKey == AppConfig.keyLeft) {
				return AppConfig.keyDown;
			}
			if (receivedKey == AppConfig.keyRight) {
				return AppConfig.keyUp;
			}
			// Number keys are remapped only on request; remapKey always passes false, so it turns
			// arrow keys only.
			if (includeNumberKey) {
				if (receivedKey == AppConfig.keyNum2) {
					return AppConfig.keyNum4;
				}
				if (receivedKey == AppConfig.keyNum8) {
					return AppConfig.keyNum6;
				}
				if (receivedKey == AppConfig.keyNum4) {
					return AppConfig.keyNum8;
				}
				if (receivedKey == AppConfig.keyNum6) {
					return AppConfig.keyNum2;
				}
			}
			break;
		// 180 degrees swaps each arrow, and each number key 2, 4, 6 and 8, with its opposite.
		case 2: // 倒转180度
			if (receivedKey == AppConfig.keyUp) {
				return AppConfig.keyDown;
			}
			if (receivedKey == AppConfig.keyDown) {
				return AppConfig.keyUp;
			}
			if (receivedKey == AppConfig.keyLeft) {
				return AppConfig.keyRight;
			}
			if (receivedKey == AppConfig.keyRight) {
				return AppConfig.keyLeft;
			}
			if (includeNumberKey) {
				if (receivedKey == AppConfig.keyNum2) {
					return AppConfig.keyNum8;
				}
				if (receivedKey == AppConfig.keyNum8) {
					return AppConfig.keyNum2;
				}
				if (receivedKey == AppConfig.keyNum4) {
					return AppConfig.keyNum6;
				}
				if (receivedKey == AppConfig.keyNum6) {
					return AppConfig.keyNum4;
				}
			}
			break;
		// The reverse of case 1: up becomes right, down becomes left, left becomes up, and right
		// becomes down.
		case 3: // 反方向转屏90度
			if (receivedKey == AppConfig.keyUp) {
				return AppConfig.keyRight;
			}
			if (receivedKey == AppConfig.keyDown) {
				return AppConfig.keyLeft;
			}
			if (receivedKey == AppConfig.keyLeft) {
				return AppConfig.keyUp;
			}
			if (receivedKey == AppConfig.keyRight) {
				return AppConfig.keyDown;
			}
			if (includeNumberKey) {
				if (receivedKey == AppConfig.keyNum2) {
					return AppConfig.keyNum6;
				}
				if (receivedKey == AppConfig.keyNum8) {
					return AppConfig.keyNum4;
				}
				if (receivedKey == AppConfig.keyNum4) {
					return AppConfig.keyNum2;
				}
				if (receivedKey == AppConfig.keyNum6) {
					return AppConfig.keyNum8;
				}
			}
			break;
		} // End switch
		// Keys that are not mapped, and any rotation value other than 1 to 3, are returned
		// unchanged.
		return receivedKey;
	} // End remapKeyRotated()

	/** 列出字体文件 */
	public static final Vector listFontFiles() {
		// 如果刷新则重新列出文件夹下的文件
		if (!fontFilesListed) {
			// The flag is set before the checks, so an empty rootPath or a missing folder leaves
			// an empty list that is not scanned again.
			fontFilesListed = true;
			fontFiles.removeAllElements();
			// 检查文件夹
			if (AppConfig.rootPath == null || "".equals(AppConfig.rootPath)
					|| "/".equals(AppConfig.rootPath)) {
				return fontFiles;
			}
			FileAccessor folder = new FileAccessor(AppConfig.rootPath + "font/");
			if (folder.exists()) {
				// 读取文件夹下的字体文件
				Enumeration list = folder
						.list(new String[] { ".font" }, (byte) 3,
								AppConfig.showHiddenFile);
				while (list.hasMoreElements()) {
					String name = (String) list.nextElement();
					fontFiles.addElement(name);
				}
			}
			// Closed whether or not the folder existed.
			folder.close();
		}
		return fontFiles;
	} // End listFontFiles()

} // End class FontLayout
