/*
 * Splash canvas shown at launch. When FileAccessor reports a usable apiMode, it paints an icon and
 * logo on white and starts a thread. That thread copies bundled pages into any record store that
 * is empty, builds the date-and-time text, and then hands the display to the navigator with the
 * main menu. When apiMode is -1, it paints an error on black, starts no thread, and any key
 * release exits the application.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends Canvas implements Runnable
{
    public MainScreen()
    {
        setFullScreenMode(true);
        // An apiMode of -1 sets unsupported; nothing is loaded and no thread starts, so the canvas
        // keeps the error text until a key is released.
        unsupported = FileAccessor.apiMode == (byte) -1;
        if (!unsupported)
        {
            // An image that fails to load stays null, and paint leaves it out.
            try
            {
                iconImage = Image.createImage("/res/icon.png");
            }
            catch (Exception ex)
            {
            }

            try
            {
                logoImage = Image.createImage("/res/slogo.png");
            }
            catch (Exception ex)
            {
            }

            (new Thread(this)).start();
        }
    }

    protected final void paint(Graphics g)
    {
        g.setFont(labelFont);

        if (!unsupported)
        {
            // Both images are centred on x. The icon is centred on y and the logo sits 5 pixels
            // under it, 7 pixels right of centre. On a canvas 320 high with a 64-pixel icon, the
            // icon top is (320-64)/2 = 128 and the logo top is 128 + 64 + 5 = 197.
            logoX = getWidth() / 2;
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (iconImage != null)
            {
                logoY = (getHeight() - iconImage.getHeight()) / 2;
                g.drawImage(iconImage, logoX, logoY, Graphics.TOP | Graphics.HCENTER);
                logoY += iconImage.getHeight();
            }

            if (logoImage != null)
            {
                logoY += 5;
                logoX += 7;
                g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.HCENTER);
                logoX -= 7;
            }

        }
        else
        {
            g.setColor(0x00000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x00ffffff);
            g.drawString("unsupport device!", 3, 5, Graphics.TOP | Graphics.LEFT);
        }

        // The canvas size is published to Navigator on every paint, in either mode.
        Navigator.canvasWidth = getWidth();
        Navigator.canvasHeight = getHeight();
    }

    public final void run()
    {
        // Paints the splash before the slower setup below.
        repaint();

        try
        {
            // from.txt must hold a decimal integer; a missing resource or bad text leaves
            // configVersion unchanged because every Throwable is caught.
            final InputStream in = getClass().getResourceAsStream("/from.txt");
            final byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            AppConfig.configVersion = Integer.parseInt(new String(data));
        }
        catch (Throwable t)
        {
        }

        // Bundled pages are copied into record stores only when the store has no records, so later
        // launches keep the stored copies. If the second readme fails, the first stays saved.
        if (!RecordStoreHelper.hasRecords("readme"))
        {
            try
            {
                InputStream in = getClass().getResourceAsStream("/html/readme.htm");
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                RecordStoreHelper.saveRecord("readme", data);

                in = getClass().getResourceAsStream("/html/readme_en.htm");
                data = new byte[in.available()];
                in.read(data);
                in.close();
                RecordStoreHelper.saveRecord("readme_en", data);
            }
            catch (Throwable t)
            {
            }
        }

        if (!RecordStoreHelper.hasRecords("novel"))
        {
            try
            {
                InputStream in = getClass().getResourceAsStream("/html/novel.wml");
                byte[] data = new byte[in.available()];
                in.read(data);
                in.close();
                RecordStoreHelper.saveRecord("novel", data);
            }
            catch (Throwable t)
            {
            }
        }

        if (!RecordStoreHelper.hasRecords("dictum"))
        {
            cacheDictum();
        }

        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // AppConfig.timezone is added in hours on top of the device time: with timezone 8, 8 *
        // 3600000 ms is added before the month, day and weekday are read.
        final long ms = calendar.getTime().getTime() + AppConfig.timezone * 60 * 60 * 1000;
        final Date date = new Date();
        date.setTime(ms);
        calendar.setTime(date);

        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK counts from 1 on Sunday, so subtracting one indexes dows from Sunday at 0;
        // the clamp and the modulo keep the index within 0 to 6.
        int dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dow < 0)
            dow = 0;

        final String[] dows =
        {
            LocalizedStrings.get("Sun"), LocalizedStrings.get("Mon"), LocalizedStrings.get("Tue"), LocalizedStrings.get("Wed"), LocalizedStrings.get("Thu"), LocalizedStrings.get("Fri"), LocalizedStrings.get("Sat")
        };
        final StringBuffer sb = new StringBuffer();

        // Only the month gets a leading zero: month 3, day 5 gives 03, the Month word, 5, the Day
        // word, a space, the weekday, a space and the time text.
        sb.append(month < 10 ? "0" : "").append(month);
        sb.append(LocalizedStrings.get("Month")).append(day).append(LocalizedStrings.get("Day")).append(" ").append(dows[dow % dows.length]).append(" ");
        sb.append(Anyview.getTimeText());

        Anyview.timeText = sb.toString();

        try
        {
            Thread.sleep(100);
        }
        catch (Exception ex)
        {
        }

        // The icon is dropped before AppConfig may run GC, since only the splash drew it.
        iconImage = null;
        AppConfig.runGcIfEnabled();

        FileBrowser.getInstance(null, null);

        // Published here as well, since the splash may be handed over before it was ever painted.
        Navigator.canvasWidth = getWidth();
        Navigator.canvasHeight = getHeight();
        Navigator canvas = Navigator.getInstance();

        // After this the splash is no longer current, and the main menu is then set as the
        // navigator's screen.
        DeviceInfo.getDisplay().setCurrent(canvas);

        // show menus
        canvas.setScreen(new MainMenu());
    }

    /**
     * Looks up each of the 62 digits and letters as a key in dictum.rc and writes, as UTF strings
     * in that order, each value that differs from its key; the bytes become the dictum record. A
     * value equal to its key is left out. If a write throws, no record is saved and the exception
     * is swallowed. Either way the resource table and both streams are released.
     */
    public static final void cacheDictum()
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bs);

        StringResources r = new StringResources("/dictum.rc");
        String source = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        try
        {
            for (int i = 0; i < source.toCharArray().length; i++)
            {
                String key = source.toCharArray()[i] + "";
                String value = r.get(key);
                if (!key.equals(value))
                    out.writeUTF(value);
            }

            RecordStoreHelper.saveRecord("dictum", bs.toByteArray());
        }
        catch (Exception ex)
        {
        }
        finally
        {
            r.clear();

            try
            {
                out.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                bs.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Key releases act only in the unsupported mode, where any release quits.
     */
    public final void keyReleased(int keyCode)
    {
        if (unsupported)
            Anyview.exit();
    }

    private Image iconImage = null;
    private Image logoImage = null;
    private final String title = null;
    private int logoX;
    private int logoY;

    private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean unsupported = false;
}
