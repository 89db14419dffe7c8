/*
 * Builds an about popup that shows usage totals read from AppConfig, then a column of buttons
 * separated by rules, and routes each chosen command to a browser popup, another screen, the log
 * text or a reset of stored data. The totals are read once in the constructor, so they show the
 * values at the moment the screen is built. onCommand tests the command label first against
 * localized menu labels and then against the fixed names also passed to the buttons. Any other
 * button falls through to opening its own link in a browser popup.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

public final class AboutScreen extends AppCore
{

	/**
	 * Completed by the static initializer at the end of the class, which appends the version
	 * number before any instance is built.
	 */
	private static String versionName = "Anyview ";

	public AboutScreen()
	{
		setTitle(LocalizedStrings.get("About"));
		StringBuffer text = new StringBuffer();
		text.append(versionName).append('\n').append('\n');
		text.append(LocalizedStrings.get("Used Time:")).append(AppConfig.totalUsedTimes).append('\n');
		// Splits the total seconds into h, m and s. For example, 3725 gives hours 1, a remainder
		// of 125, minutes 2 and seconds 5, shown as "1h2m5s".
		long readTime = AppConfig.totalReadTimes;
		long hours = readTime / 3600L;
		long seconds = readTime - hours * 3600L;
		long minutes = seconds / 60L;
		seconds = seconds - minutes * 60L;
		text.append(LocalizedStrings.get("Read Time:")).append((new StringBuffer()).append(hours).append("h").append(minutes).append("m").append(seconds).append("s").toString()).append('\n');
		text.append(LocalizedStrings.get("Read Books:")).append(AppConfig.totalReadBooks).append('\n');
		text.append(LocalizedStrings.get("Total Bytes:")).append(formatBytes(AppConfig.totalReadCharacter)).append('\n');
		text.append(" ");
		ItemGroup group = new ItemGroup();
		group.addItem(new ButtonCommand(text.toString()));
		// Each rule draws a one-pixel line in the theme colour between groups of buttons.
		group.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
		group.addItem(new ButtonCommand(LocalizedStrings.get("Help"), "help"));
		group.addItem(new ButtonCommand(LocalizedStrings.get("FAQ"), "FAQ"));
		group.addItem(new ButtonCommand(LocalizedStrings.get("Reset"), "Reset"));
		group.addItem(new ButtonCommand(LocalizedStrings.get("Check Update"), "http://updates.example/CheckUpdate"));
		group.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
		// Only the "zh.rc" language setting adds this extra button.
		if("zh.rc".equals(AppConfig.language))
			group.addItem(new ButtonCommand(">> \u53C2\u4E0EAnyview\u7528\u6237\u7EDF\u8BA1 <<", "AnyviewID", true));
		group.addItem(new RuleItem(1, ConfigLoader.ruleColor, 1));
		group.addItem(new ButtonCommand("Logs", "View Log", true));
		addItem(group);
		// System Info is given the OK command type and Close the EXIT type. onCommand tells them
		// apart by their localized labels.
		setCommand(new MenuCommand(LocalizedStrings.get("System Info"), Command.OK, 1));
		setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
	}

	public final void onCommand(MenuCommand command, ActionSource source)
	{
		String label = command.getLabel();
		// Compared with the localized text, so the match holds in every language.
		if(label.equals(LocalizedStrings.get("Close")))
		{
			AppCore.canvas.popPopup();
			return;
		}
		if(label.equals("help"))
		{
			String file = "jar:///html/readme.htm";
			// Any language code containing "zh" keeps the first readme. Every other language
			// switches to the English one.
			if(AppConfig.language.indexOf("zh") == -1)
				file = "jar:///html/readme_en.htm";
			BrowserRequest browser = new BrowserRequest();
			// The browser popup is opened before the page is requested, and it is stacked above
			// this screen.
			Navigator.getInstance().openPopup(browser);
			browser.openUrl(file);
			return;
		}
		if(label.equals(LocalizedStrings.get("System Info")))
		{
			// Closes this popup before opening the system info screen, so the two are never
			// stacked.
			AppCore.canvas.popPopup();
			AppCore.canvas.openPopup(new SystemInfoScreen());
			return;
		}
		if(label.equals("AnyviewID"))
		{
			AppCore.canvas.openPopup(new FeedbackPage(this, null));
			return;
		}
		if(label.equals("FAQ"))
		{
			if(!RecordStoreHelper.hasRecords("faq"))
			{
				try
				{
					InputStream in = getClass().getResourceAsStream("/html/faq.wml");
					byte data[] = new byte[in.available()];
					in.read(data);
					in.close();
					RecordStoreHelper.saveRecord("faq", data);
				}
				catch(Throwable t) { }
			}
			// Unlike help, the FAQ closes this popup before the browser opens.
			AppCore.canvas.popPopup();
			BrowserRequest browser = new BrowserRequest();
			Navigator.getInstance().openPopup(browser);
			browser.openUrl("rms://faq");
			return;
		}
		if(label.equals("View Log"))
		{
			showMessage(LogWriter.getLog());
			return;
		}
		if(label.equals("Reset"))
		{
			try
			{
				// Deletes every record store except "avbookmark", then ends the MIDlet. If any
				// step throws, the loop stops, the exception is swallowed and the application
				// keeps running.
				String names[] = RecordStore.listRecordStores();
				for(int i = 0; names != null && i < names.length; i++)
					if(!"avbookmark".equals(names[i]))
						RecordStore.deleteRecordStore(names[i]);

				Anyview.instance.notifyDestroyed();
			}
			catch(Exception e) { }
			return;
		}
		// This is the fallback for any other button, which opens the link held by that button.
		if(source instanceof ButtonCommand)
		{
			BrowserRequest browser = new BrowserRequest();
			Navigator.getInstance().openPopup(browser);
			browser.openUrl(((ButtonCommand)source).getLink(), false);
		}
	}

	// Groups the digits in thousands separated by commas
	private static String formatBytes(long bytes)
	{
		// Values under 1000, including negatives, are returned as plain digits with no separator.
		if(bytes < 1000L)
			return (new StringBuffer()).append("").append(bytes).toString();
		StringBuffer text = new StringBuffer();
		// 1234567 yields "567", then "234,", then "1,", giving "1,234,567"; groups below the
		// highest keep three digits (12034 gives "12,034").
		long thousands = bytes / 1000L;
		// Adding 1000 and then dropping the first character pads a group to three digits. For
		// example, 34 becomes "1034" and then "034".
		text.insert(0, String.valueOf(1000L + bytes - thousands * 1000L).substring(1));
		long rest;
		for(rest = thousands; rest >= 1000L; rest = rest / 1000L)
			text.insert(0, (new StringBuffer()).append(String.valueOf(1000L + rest - (rest / 1000L) * 1000L).substring(1)).append(",").toString());

		if(rest > 0L)
			text.insert(0, (new StringBuffer()).append(rest).append(",").toString());
		return text.toString();
	}

	static
	{
		versionName = (new StringBuffer()).append(versionName).append("4.0.10").toString();
	}
}
