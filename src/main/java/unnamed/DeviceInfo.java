/*
 * Classifies the handset once, in initPlatform, from the platform string, system and application
 * properties and which optional classes load. It keeps the result in static fields: a numeric
 * model, a tagged platform string, soft-key codes and a backlight mode. The light methods then
 * branch on that mode. initPlatform must run first, because display and midlet stay null until it
 * does.
 */
package unnamed;

import com.motorola.funlight.FunLight;
import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DeviceInfo {

	public static String platform = "";

	/**
	 * Stays 100 when no branch of initPlatform assigns a model.
	 */
	public static byte model = 100;
	
	// 背光控制方式：1 DeviceControl，2 索爱JP5，3 摩托罗拉FunLight，4 三星，6 摩托罗拉Linux，10 闪烁模拟
	private static byte lightMode = 10;
	
	/**
	 * Models the key switch does not list keep these values.
	 */
	public static int leftSoftKey = -6;
	public static int rightSoftKey = -7;
	public static int deleteKey = -8;
	public static int returnKey = -11;

	private static MIDlet midlet = null;
	private static Display display = null;
	
	public static boolean chinaSmsc = false;

	// 设备标识（原始microedition.platform）与软键键值，供统计请求使用
	public static String userAgent = "";
	public static String keyMap = "";

	public static Display getDisplay(){
		return display;
	}

	public static final void initPlatform(MIDlet midlet) {
		DeviceInfo.midlet = midlet;
		display = Display.getDisplay(midlet);

		DeviceInfo.platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "unknow phone";
		}
		userAgent = platform;
		// userAgent keeps the original case, and every later match uses the lowered copy.
		platform = platform.toLowerCase();
		if ((platform.indexOf("sony") >= 0)
				&& (platform.indexOf("ericsson") >= 0)) {
			model = 10;

			// 存在某个类即认为硬件达到某种级别
			if (classExists("javax.microedition.global.ResourceManager")) {
				model = 14;
				platform = "[JP8]" + platform;
			} else if (classExists("javax.microedition.amms.GlobalManager")) {
				model = 13;
				platform = "[JP7]" + platform;
			} else if (classExists("javax.wireless.messaging.MultipartMessage")) {
				model = 12;
				platform = "[JP6]" + platform;
			} else if (classExists("javax.microedition.io.file.FileConnection")) {
				model = 11;
				platform = "[JP5]" + platform;
			} else {
				model = 10;
			}

		} else if (platform.indexOf("nokia") >= 0) {
			if (platform.indexOf("s60") >= 0) {
				platform = "[S60]" + platform;
			} else {
				// 通过连续分配内存时可用内存的变化区分S60和S40
				byte[][] block = new byte[5][0];
				long[] used = new long[6];
				int i;
				int j = 0;
				try {
					used[0] = Runtime.getRuntime().freeMemory();
					for (i = 0; i < block.length; i++) {
						block[i] = new byte[100 * 1024];
						used[i + 1] = Runtime.getRuntime().freeMemory();
						j++;
					}
					int x = 0;
					// More than two readings that are positive and differ from the one before give
					// [S60]. For example, readings 900K, 800K, 700K, 600K reach the third change
					// at i = 3.
					for (i = 1; i <= j; i++) {
						if (used[i] > 0 && used[i] != used[i - 1]) {
							x++;
							if (x > 2) {
								platform = "[S60]" + platform;
								break;
							}
						}
					}
					// i passes j only when the loop ends without a break, so fewer changes give
					// [S40], as does running out of memory; any other exception leaves the string
					// untagged.
					if (i > j) {
						platform = "[S40]" + platform;
					}
				} catch (Exception e) {
				} catch (OutOfMemoryError o) {
					platform = "[S40]" + platform;
				}
			}

		} else if (platform.indexOf("tianyu") >= 0) {
			model = 50;

		} else if (classExists("net.rim.device.api.system.Application")) {
			model = 70;
			platform = "[RIM]" + platform;

		} else if ((null == readAppProperty("batterylevel"))
				&& (null == readAppProperty("BatteryLevel"))
				&& (!classExists("com.motorola.phonebook.PhoneBookRecord"))
				&& (!classExists("com.motorola.Dialer"))
				&& (!classExists("com.motorola.phone.Dialer"))
				&& (!classExists("com.motorola.graphics.j3d.Light"))
				&& (!classExists("com.motorola.lwt.ComponentScreen"))
				&& (!classExists("com.motorola.game.GameScreen"))
				&& (!classExists("com.motorola.funlight.FunLight"))
				&& (!classExists("com.motorola.multimedia.Lighting"))
				&& (!classExists("com.motorola.io.ConnectorEvent"))
				&& (!classExists("com.motorola.extensions.ScalableJPGImage"))
				&& (null == readAppProperty("com.mot.carrier.URL"))
				&& (!classExists("com.motorola.graphics.j3d.Graphics3D"))) {

			// Reached only when none of the listed properties or classes is present; if neither
			// probe below matches, model stays 100.
			if (classExists("com.samsung.util.LCDLight")
					|| classExists("com.samsung.util.SMS")
					|| classExists("com.samsung.util.AudioClip")
					|| classExists("com.samsung.util.Vibration")) {
				model = 40;

			} else if (classExists("com.siemens.mp.lcdui.Image")) {
				model = 60;
			}

		} else {
			// Any of those markers leads here: 32 with the Dialer class and no batterylevel system
			// property, otherwise 31.
			model = 31;
			if (classExists("com.motorola.phone.Dialer")
					&& System.getProperty("batterylevel") == null) {
				model = 32;
				platform = "[LINUX]" + platform;
			} else {
				platform = "[P2K]" + platform;
			}
		}

		// 选择背光控制方式

		if (DeviceInfo.model == 21
				|| DeviceInfo.model == 22) {
			DeviceInfo.lightMode = (classExists("com.nokia.mid.ui.DeviceControl")
					? (byte) 1
							: (byte) 10);
		} else if (model >= 10 && model < 20) {
			// Model 11 uses mode 2, and the rest of 10 to 19 use DeviceControl when it loads, else
			// flashing. Models 31 and 40 keep mode 10 unless their own light class loads.
			if (model != 11) {
				DeviceInfo.lightMode = (classExists("com.nokia.mid.ui.DeviceControl")
						? (byte) 1
								: (byte) 10);
			} else {
				DeviceInfo.lightMode = 2;
			}
		} else if (DeviceInfo.model == 31){
			if(classExists("com.motorola.funlight.FunLight")){
				DeviceInfo.lightMode = 3;
			}
		}else if (DeviceInfo.model == 32) {
			DeviceInfo.lightMode = 6;
		} else if(DeviceInfo.model == 40){
			if(classExists("com.samsung.util.LCDLight")){
				DeviceInfo.lightMode = 4;
			}
		}else {
			DeviceInfo.lightMode = (classExists("com.nokia.mid.ui.DeviceControl")
					? (byte) 1
							: (byte) 10);
		}

		// Models missing from this switch, such as 50, 70 and 100, keep the default key codes.
		switch (DeviceInfo.model) {
		case 40:
			leftSoftKey = -6;
			rightSoftKey = -7;
			break;

		case 30:
		case 31:
		case 32:
			leftSoftKey = -21;
			rightSoftKey = -22;
			break;
		case 60:
			leftSoftKey = -1;
			rightSoftKey = -4;
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			leftSoftKey = -6;
			rightSoftKey = -7;
			deleteKey = -8;
			returnKey = -11;
			break;

		case 20:
		case 21:
		case 22:
			leftSoftKey = -6;
			rightSoftKey = -7;
			break;
		}
		// Under the default codes this yields "-6,-7,-8,-11".
		keyMap = leftSoftKey + "," + rightSoftKey + "," + deleteKey + "," + returnKey;
		
		// 短信中心号码为13800开头时置标志
		String smscStr = System.getProperty("wireless.messaging.sms.smsc");
		if (smscStr !=null && 
				(smscStr.startsWith("13800") || 
				smscStr.startsWith("8613800") || 
				smscStr.startsWith("+8613800"))){
			
			DeviceInfo.chinaSmsc = true;
		}	
		
		
		
		//提前申请权限
		midlet.checkPermission("javax.microedition.io.Connector.file.read");
		midlet.checkPermission("javax.microedition.io.Connector.file.write");
	}

	public static void openPlatformUrl(String url) {
		// Does nothing before initPlatform; any exception is printed and dropped.
		if (midlet != null) {
			try {
				
					midlet.platformRequest(url);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Gives the descriptor value, null for an absent key as MIDlet.getAppProperty does, and ""
	 * when no MIDlet is set or the call throws.
	 */
	public static String readAppProperty(String key) {
		if (midlet != null) {
			try {
				return midlet.getAppProperty(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	// millis 未使用，闪烁时长固定为1000毫秒
	public static void flashLights(int millis, int percent) {
		// percent is used only by modes 2 and 1; modes 5 and 6 do nothing, and unknown modes
		// return at once.
		switch (lightMode) {
		case 2: 
			if (percent > 0) {
				display.flashBacklight(1000);
			}
			DeviceControl.setLights(0, percent);
			return;
		case 10:
			display.flashBacklight(1000);
			return; 
		case 1:
			DeviceControl.setLights(0, percent);
			return;
			
		case 3:
			FunLight.releaseControl();
			FunLight.getRegion(1).setColor(0);
			FunLight.getRegion(2).setColor(0);
			break;

		case 6:
			break;

		case 4:
			Lighting.backlightOn();
			break;
		case 5:
			break;
		default: 
			
			return; 
		} 
		
			
	}

	public static void setLightLevel(int lightLevel) {
		// A zero level switches the light off in modes 1, 2, 3 and 4; a non-zero level acts only
		// in mode 1.
		if (lightLevel == 0) {
			
			switch (lightMode) {
			case 2: 
				DeviceControl.setLights(0, 0);
				break;

			case 10:
				return;

			case 1:
				DeviceControl.setLights(0, lightLevel);
				break;
				
			case 3:
				FunLight.releaseControl();
				FunLight.getRegion(1).setColor(0);
				break;

			case 6:
				break;

			case 4:
				LCDLight.off();
				break;
			case 5:
				break;

			default:
				return;
			}
		} else {
			switch (lightMode) {
			case 1:
				DeviceControl.setLights(0, lightLevel);
				break;

			default:
				return;
			}
		}
	}

	private static final boolean classExists(String className) {
		try {
			// A class counts as present when Class.forName returns without throwing an Exception.
			Class.forName(className);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
