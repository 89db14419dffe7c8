/*
 * Builds a device report as one block of text for a popup screen. The constructor appends name and
 * value lines to a buffer. These cover display colors, logical canvas size, optional API packages
 * probed by loading a class from each, media and platform system properties, heap sizes and the
 * default time zone. The finished buffer is placed in a single item, and Close pops the screen.
 */
package unnamed;

import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public final class SystemInfoScreen extends AppCore
{
    /**
     * Name and value are joined with nothing between them, so each name brings its own colon and
     * space. A null value, which System.getProperty gives for an unset key, is appended as the
     * text null.
     */
    private void appendLine(String name, String value)
    {
        info.append(name).append(value).append('\n');
    }

    public SystemInfoScreen()
    {
        setTitle(LocalizedStrings.get("System Info"));

        // 屏幕属性
        Display display = DeviceInfo.getDisplay();
        final boolean isColor = display.isColor();
        final int numColors = display.numColors();

        // A monochrome display reports gray levels as a plain number. A color display is shown in
        // units of 1024 by shifting right 10 bits, so 65536 colors reads 64k and 262144 reads
        // 256k. Fewer than 1024 colors would read 0k.
        if (!isColor)
        {
            appendLine("Levels: ", Integer.toString(numColors));
        }
        else
        {
            appendLine(LocalizedStrings.get("Colors") + " :", Integer.toString(numColors >> 10) + "k");
        }

        // Width and height are the logical sizes reported by canvas.
        appendLine(LocalizedStrings.get("Canvas Width") + ": ", Integer.toString(canvas.getLogicalWidth()));
        appendLine(LocalizedStrings.get("Canvas Height") + ": ", Integer.toString(canvas.getLogicalHeight()));

        // MMAPI
        try
        {
            // Each optional API is detected by loading one of its classes: success appends
            // Support, and a ClassNotFoundException appends Unsupport. Only the class name is
            // checked; nothing from the package is used.
            Class.forName("javax.microedition.media.control.VideoControl");
            appendLine(LocalizedStrings.get("MMAPI:"), LocalizedStrings.get("Support"));
            // The media version property is read only once the class loads, and it shows null if
            // unset.
            appendLine("MMAPI-Version: ", System.getProperty("microedition.media.version"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("MMAPI: ", LocalizedStrings.get("Unsupport"));
        }

        // WMAPI
        try
        {
            Class.forName("javax.wireless.messaging.Message");
            appendLine("WMAPI 1.1: ", LocalizedStrings.get("Support"));

            try
            {
                // The 2.0 class is probed only when the 1.1 class loads, so a device without the
                // base package gets a single WMAPI line.
                Class.forName("javax.wireless.messaging.MultipartMessage");
                appendLine("WMAPI 2.0: ", LocalizedStrings.get("Support"));
            }
            catch (ClassNotFoundException cnfe)
            {
                appendLine("WMAPI 2.0: ", LocalizedStrings.get("Unsupport"));
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("WMAPI 1.1: ", LocalizedStrings.get("Unsupport"));
        }

        // Bluetooth
        try
        {
            Class.forName("javax.bluetooth.DiscoveryAgent");
            appendLine("Bluetooth-API: ", LocalizedStrings.get("Support"));

            try
            {
                // The OBEX probe runs only inside the Bluetooth branch; without Bluetooth, no OBEX
                // line appears.
                Class.forName("javax.obex.ClientSession");
                appendLine("Bluetooth-Obex-API: ", LocalizedStrings.get("Support"));
            }
            catch (ClassNotFoundException cnfe)
            {
                appendLine("Bluetooth-Obex-API: ", LocalizedStrings.get("Unsupport"));
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("Bluetooth-API: ", LocalizedStrings.get("Unsupport"));
        }

        // JSR-184
        try
        {
            Class.forName("javax.microedition.m3g.Graphics3D");
            appendLine("M3G-API: ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("M3G-API: ", LocalizedStrings.get("Unsupport"));
        }

        // JSR-75
        try
        {
            Class.forName("javax.microedition.pim.PIM");
            appendLine("JSR-75(PIM): ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("JSR-75(PIM): ", LocalizedStrings.get("Unsupport"));
        }

        try
        {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            appendLine("JSR-75(FC): ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("JSR-75(FC): ", LocalizedStrings.get("Unsupport"));
        }

        // JSR-179
        try
        {
            Class.forName("javax.microedition.location.Location");
            appendLine("Location-API: ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("Location-API: ", LocalizedStrings.get("Unsupport"));
        }

        // JSR-172
        try
        {
            Class.forName("javax.microedition.xml.rpc.Operation");
            appendLine("WebServices-API: ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("WebServices-API: ", LocalizedStrings.get("Unsupport"));
        }

        // JSR-180
        try
        {
            Class.forName("javax.microedition.sip.SipConnection");
            appendLine("SIP-API: ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("SIP-API: ", LocalizedStrings.get("Unsupport"));
        }

        // Nokia
        try
        {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            appendLine("Nokia-UI-API: ", LocalizedStrings.get("Support"));
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("Nokia-UI-API: ", LocalizedStrings.get("Unsupport"));
        }

        // Siemens
        try
        {
            Class.forName("com.siemens.mp.MIDlet");
            appendLine("Siemens-Extension-API: ", LocalizedStrings.get("Support"));

            try
            {
                // Likewise, the color game probe runs only when the Siemens base class loads.
                Class.forName("com.siemens.mp.color_game.GameCanvas");
                appendLine("Siemens-ColorGame-API: ", LocalizedStrings.get("Support"));
            }
            catch (ClassNotFoundException cnfe)
            {
                appendLine("Siemens-ColorGame-API: ", LocalizedStrings.get("Unsupport"));
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            appendLine("Siemens-Extension-API: ", LocalizedStrings.get("Unsupport"));
        }

        // Multimedia
        appendLine("supports.video.capture: ", System.getProperty("supports.video.capture"));
        // These media keys, like the one just above, are read straight from system properties
        // without a class check, so each shows null where the device does not define it.
        appendLine("video.encodings: ", System.getProperty("video.encodings"));
        appendLine("video.snapshot.encodings: ", System.getProperty("video.snapshot.encodings"));
        appendLine("audio.encoding: ", System.getProperty("audio.encoding"));

        appendLine("supports.audio.capture: ", System.getProperty("supports.audio.capture"));
        appendLine("supports.recording: ", System.getProperty("supports.recording"));
        appendLine("supports.mixing: ", System.getProperty("supports.mixing"));

        try
        {
            // This probe catches Exception rather than only ClassNotFoundException. It also reads
            // the media version a second time, along with the streamable contents list.
            Class.forName("javax.microedition.media.Manager");
            appendLine("MMAPI present:", LocalizedStrings.get("Support"));

            appendLine("microedition.media.version: ", System.getProperty("microedition.media.version"));
            appendLine("streamable.contents: ", System.getProperty("streamable.contents"));
        }
        catch (Exception cnfe)
        {
            appendLine("MMAPI present:", LocalizedStrings.get("Unsupport"));
        }

        // The Nokia sound value starts as Unsupport and becomes Support only if the class loads;
        // the exception is ignored.
        String nokiaSound = LocalizedStrings.get("Unsupport");
        try
        {
            Class.forName("com.nokia.mid.sound.Sound");
            nokiaSound = LocalizedStrings.get("Support");
        }
        catch (Exception cnfe)
        {
        }

        appendLine("Nokia Sound: ", nokiaSound);

        // system properties
        appendLine("Microedition Configuration: ", System.getProperty("microedition.configuration"));
        appendLine("Microedition Profiles: ", System.getProperty("microedition.profiles"));
        appendLine("microedition.jtwi.version:", System.getProperty("microedition.jtwi.version"));

        // device
        appendLine("microedition.platform:", DeviceInfo.platform);
        appendLine("microedition.locale:", System.getProperty("microedition.locale"));
        appendLine(LocalizedStrings.get("Default Encoding") + " :", System.getProperty("microedition.encoding"));

        // heap info
        appendLine(LocalizedStrings.get("Total Memory") + " :", Long.toString(Runtime.getRuntime().totalMemory() >> 10) + "k" + " bytes");
        // This figure and the total above are shifted right 10 bits into kilobytes: 2097152 bytes
        // shows as 2048k. Each is a snapshot taken while this screen is built.
        appendLine(LocalizedStrings.get("Free Memory") + " :", Long.toString(Runtime.getRuntime().freeMemory() >> 10) + "k" + " bytes");

        // locale info
        appendLine(LocalizedStrings.get("Default TimeZone") + " :", TimeZone.getDefault().getID());

        // The whole report goes into one button item, so it shows as a single block. The buffer is
        // filled only in this constructor and is never refreshed.
        ItemGroup group = new ItemGroup();
        group.addItem(new ButtonCommand(info.toString()));
        addItem(group);

        setCommand(new MenuCommand(LocalizedStrings.get("Close"), Command.EXIT, 1));
    }

    public final void onCommand(MenuCommand command, ActionSource source)
    {
        final String label = command.getLabel();

        // Only Close acts; any other label is ignored.
        if (label.equals(LocalizedStrings.get("Close")))
            canvas.popPopup();
    }

    /**
     * Collects every report line through appendLine.
     */
    private StringBuffer info = new StringBuffer();
}
