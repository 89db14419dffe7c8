package unnamed;

import com.veltenia.anyview.Anyview;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AboutScreen extends AppCore
{

	private static String versionName = "Anyview ";

	public AboutScreen()
	{
		setTitle(LocalizedStrings.get("About"));
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(versionName).append('\n').append('\n');
		stringbuffer.append(LocalizedStrings.get("Used Time:")).append(AppConfig.totalUsedTimes).append('\n');
		long l = AppConfig.totalReadTimes;
		// Seconds are split into hours, minutes and seconds. 3725 gives "1h2m5s".
		long l2 = l / 3600L;
		long l3 = l - l2 * 3600L;
		long l4 = l3 / 60L;
		l3 = l3 - l4 * 60L;
		stringbuffer.append(LocalizedStrings.get("Read Time:")).append((new StringBuffer()).append(l2).append("h").append(l4).append("m").append(l3).append("s").toString()).append('\n');
		stringbuffer.append(LocalizedStrings.get("Read Books:")).append(AppConfig.totalReadBooks).append('\n');
		stringbuffer.append(LocalizedStrings.get("Total Bytes:")).append(formatBytes(AppConfig.totalReadCharacter)).append('\n');
		stringbuffer.append(" ");
		ItemGroup itemgroup = new ItemGroup();
		itemgroup.addItem(new ButtonCommand(stringbuffer.toString()));
		itemgroup.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
		itemgroup.addItem(new ButtonCommand(LocalizedStrings.get("Help"), "help"));
		itemgroup.addItem(new ButtonCommand(LocalizedStrings.get("FAQ"), "FAQ"));
		itemgroup.addItem(new ButtonCommand(LocalizedStrings.get("Reset"), "Reset"));
		itemgroup.addItem(new ButtonCommand(LocalizedStrings.get("Check Update"), "http://updates.example/CheckUpdate"));
		itemgroup.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
		if("zh.rc".equals(AppConfig.language))
			itemgroup.addItem(new ButtonCommand(">> \u53C2\u4E0EAnyview\u7528\u6237\u7EDF\u8BA1 <<", "AnyviewID", true));
		itemgroup.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
		itemgroup.addItem(new ButtonCommand("Logs", "View Log", true));
		addItem(itemgroup);
		setCommand(new MenuCommand(LocalizedStrings.get("System Info"), 4, 1));
		setCommand(new MenuCommand(LocalizedStrings.get("Close"), 7, 1));
	}

	/**
	 * "Close" and "System Info" are matched against localized labels; the other actions are
	 * matched against fixed strings.
	 */
	public final void onCommand(MenuCommand menucommand, ActionSource actionsource)
	{
		String s = menucommand.getLabel();
		if(s.equals(LocalizedStrings.get("Close")))
		{
			AppCore.canvas.popPopup();
			return;
		}
		if(s.equals("help"))
		{
			String s1 = "jar:///html/readme.htm";
			// Languages without "zh" get the English readme.
			if(AppConfig.language.indexOf("zh") == -1)
				s1 = "jar:///html/readme_en.htm";
			BrowserRequest browserrequest = new BrowserRequest();
			Navigator.getInstance().openPopup(browserrequest);
			browserrequest.openUrl(s1);
			return;
		}
		if(s.equals(LocalizedStrings.get("System Info")))
		{
			AppCore.canvas.popPopup();
			AppCore.canvas.openPopup(new SystemInfoScreen());
			return;
		}
		if(s.equals("AnyviewID"))
		{
			AppCore.canvas.openPopup(new FeedbackPage(this, null));
			return;
		}
		if(s.equals("FAQ"))
		{
			// The FAQ is copied from the jar into the "faq" record store once, then opened through
			// an rms URL.
			if(!RecordStoreHelper.hasRecords("faq"))
			{
				try
				{
					InputStream inputstream = getClass().getResourceAsStream("/html/faq.wml");
					byte abyte0[] = new byte[inputstream.available()];
					inputstream.read(abyte0);
					inputstream.close();
					RecordStoreHelper.saveRecord("faq", abyte0);
				}
				catch(Throwable _ex) { }
			}
			AppCore.canvas.popPopup();
			BrowserRequest browserrequest1 = new BrowserRequest();
			Navigator.getInstance().openPopup(browserrequest1);
			browserrequest1.openUrl("rms://faq");
			return;
		}
		if(s.equals("View Log"))
		{
			showMessage(LogWriter.getLog());
			return;
		}
		if(s.equals("Reset"))
		{
			try
			{
				// Every record store except "avbookmark" is deleted before the MIDlet exits.
				// Errors are swallowed, so a failure partway leaves the earlier deletions done and
				// the app running.
				String as[] = RecordStore.listRecordStores();
				for(int i = 0; as != null && i < as.length; i++)
					if(!"avbookmark".equals(as[i]))
						RecordStore.deleteRecordStore(as[i]);

				((MIDlet)Anyview.instance).notifyDestroyed();
			}
			catch(Exception _ex) { }
			return;
		}
		// Any other button opens its second text as a URL.
		if(actionsource instanceof ButtonCommand)
		{
			BrowserRequest browserrequest2 = new BrowserRequest();
			Navigator.getInstance().openPopup(browserrequest2);
			browserrequest2.openUrl(((ButtonCommand)actionsource).getLink(), false);
		}
	}

	// Groups the digits in thousands separated by commas
	private static String formatBytes(long l)
	{
		if(l < 1000L)
			return (new StringBuffer()).append("").append(l).toString();
		StringBuffer stringbuffer = new StringBuffer();
		// 1234567 yields "567", then "234,", then "1,", giving "1,234,567"; groups below the
		// highest keep three digits (12034 gives "12,034").
		long l2 = l / 1000L;
		stringbuffer.insert(0, String.valueOf(1000L + l - l2 * 1000L).substring(1));
		long l3;
		for(l3 = l2; l3 >= 1000L; l3 = l3 / 1000L)
			stringbuffer.insert(0, (new StringBuffer()).append(String.valueOf(1000L + l3 - (l3 / 1000L) * 1000L).substring(1)).append(",").toString());

		if(l3 > 0L)
			stringbuffer.insert(0, (new StringBuffer()).append(l3).append(",").toString());
		return stringbuffer.toString();
	}

	static
	{
		// The version is appended once, when the class loads.
		versionName = (new StringBuffer()).append(versionName).append("4.0.10").toString();
	}
}
