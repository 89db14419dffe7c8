/*
 * Holds every reader setting as static fields and moves them between memory, the "avconfig" record
 * store and a text export. load reads one binary record whose layout save writes field for field
 * in the same order, so a field added to one must be added to the other at the same position.
 * Theme settings live in named profiles: each profile is a byte blob in the profiles vector.
 * loadProfile copies a blob into the shared theme fields, and saveCurrentProfile copies those
 * fields back into the slot at configureIndex. restoreFromBytes and exportBytes do the same round
 * trip through "key = value" text, with each profile nested as a hex string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static-only holder: the private constructor blocks instances, so all state here is shared by
 * every caller.
 */
public final class AppConfig {

    public static int configVersion = 1;
    /**
     * Read and written as the first string of the stored record; load passes it through
     * versionCode to decide whether the record is accepted, discarded or upgraded.
     */
    public static String appVersion = "4.0.9";

    public static String rootPath = "";//UTF-8
    public static String musicPath = "";//UTF-8
    public static String downloadPath = "";//UTF-8
    public static String lastOpenDir = "";//UTF-8
    public static String accessPassword = "";
    public static int configureIndex = 0;
    private static boolean hiddenUnknowFile = false;
    public static boolean openLastFile = false;
    public static boolean enableAnimate = false;
    public static boolean showHiddenFile = false;
    public static int delayTime = 20;
    public static int imageMoveStep = 10;
    public static boolean listRecycle = true;
    public static long totalReadTimes = 0;
    public static int totalReadBooks = 0;
    public static long totalReadCharacter = 0;
    public static int totalUsedTimes = 0;
    public static int rotateScreen = 0;
    private static String keyMapPath = "";
    public static int padding = 0;
    public static boolean noBr = false;
    private static boolean smartLine = false;
    public static boolean showPercent = true;
    public static boolean flashBackLight = false;
    public static int lightValue = 100;
    /**
     * Stored as a long by save and read back by load; resetDefaults sets it to 0.
     */
    public static long shutDownTime = 1800000L;
    private static boolean enableSystemGC = false;
    public static String language = "zh.rc";
    public static int showHistoryCount = 3;
    public static boolean showMemory = false;
    public static byte timezone = 0;
    public static boolean serviceRepaints = true;
    public static boolean usestarpound = true;
    private static boolean backgroundPlay = false;
    private static boolean deleteBlankLine = false;
    private static boolean useFileBuffer = true;
    public static String anyviewId = "";
    public static byte pageTurnMode = 1;
    public static boolean enableNetwork = true;
    private static String updateTime = "";
    private static String updateUrl = "";
    /**
     * Stored in the record as an int length followed by the raw bytes, and in the text export as
     * hex; an empty array is stored as length 0.
     */
    private static byte[] searchPage = new byte[0];
    public static long lastSyncTime = -1L;
    public static int bufferLength = 4096;
    public static boolean updownForTurnPage = true;

    /**
     * Each row must have four cells, because save indexes four cells per row and load reads four
     * strings per row.
     */
    public static String[][] sourceTable = {{"\u65b0\u6d6a", "sina", "", ""}};

    /**
     * Profile count used by the text export; exportBytes sets it from profiles.size() and
     * restoreFromBytes reads it from "configCount".
     */
    private static int profileCount = 1;

    public static String themeName = "darkblack.txt";
    public static int innerFontIndex = 0;
    public static String fontName = "";
    public static int fontColor1 = 0;
    public static int fontColor2 = 0;
    public static int backgroundColor = 0x00ffffff;
    public static boolean showUnderline = true;
    public static boolean underlineDot = true;
    public static int underlineColor = 0x00cccccc;
    public static int indicatorColor = 0;
    public static String backgroundImage = "";
    public static int linePadding = 4;
    public static int pixelScrollDelay = 1;//text scroll delay
    public static int lineScrollDelay = 100;
    public static int pageScrollDelay = 1500;
    public static int waveScrollDelay = 100;
    public static int lastScrollMethod = 1;
    public static int debugMode = 0;
    public static boolean colorShade = false;
    public static int slipDistance = 150;
    public static boolean reserveLineWhenTurnPage = false;
    private static String configureName = "Default";
    public static boolean complexTheme = false;
    public static int indicator = 4;
    public static int enableBackground = 1;
    /**
     * One byte[] per profile, each produced by writeProfile, so the first string of every blob is
     * the profile name that listProfileNames reads. configureIndex names the slot the live theme
     * fields were loaded from.
     */
    private static Vector profiles = new Vector();
    private static String estreatName;

    static {
        estreatName = "";
    }

    /**
     * The key codes below are written and read as ints in this same order by save and load, and by
     * name in the text export.
     */
    private static int keyRelease = -999999;
    private static int keyNone = 0;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keyLsoft = -6;
    public static int keyRsoft = -7;
    public static int keyReturn = -11;
    public static int keyDelete = -8;

    public static int keyNum0 = 48;
    public static int keyNum1 = 49;
    public static int keyNum2 = 50;
    public static int keyNum3 = 51;
    public static int keyNum4 = 52;
    public static int keyNum5 = 53;
    public static int keyNum6 = 54;
    public static int keyNum7 = 55;
    public static int keyNum8 = 56;
    public static int keyNum9 = 57;

    public static int keyStar = 42;
    public static int keyPound = 35;

    public static int keyUser1 = -30;
    public static int keyUser2 = -31;
    public static int keyUser3 = -99999;
    public static int keyUser4 = -99999;
    public static int keyUser5 = -99999;
    public static int keyUser6 = -99999;

    /**
     * Set at the start of load; save and exportBytes measure the time since then to add this
     * session's seconds to the stored totalReadTimes.
     */
    private static long loadStartTime = 0;
    /**
     * Single zero byte that restoreFromBytes uses when the "searchPage" key is absent.
     */
    private static final byte[] zeroBytes = {0};
    /**
     * Cleared by load once a stored record exists, and set again when that record's version is
     * older than 4.0.10.
     */
    public static boolean firstLaunch = true;

    private AppConfig() {
    }

    /**
     * Restores factory settings for a first run or after an unreadable record, then appends two
     * profile blobs, "Day" and "Night", to profiles. When it returns, the shared theme fields
     * still hold the Night values, because those were the last ones written.
     */
    private static final void resetDefaults() {
        appVersion = "4.0.10";
        rootPath = "";
        lastOpenDir = "";
        totalReadTimes = 0;
        totalReadBooks = 0;
        totalReadCharacter = 0;
        totalUsedTimes = 0;

        accessPassword = "";
        configureIndex = 0;
        hiddenUnknowFile = false;
        openLastFile = false;
        enableAnimate = false;
        showHiddenFile = false;
        delayTime = 25;
        listRecycle = true;
        rotateScreen = 0;
        keyMapPath = "";
        padding = 0;
        smartLine = false;

        showPercent = true;
        shutDownTime = 0;
        enableSystemGC = true;
        innerFontIndex = 2;
        fontName = "";

        // True when the default font gives "\r\n" a nonzero width.
        noBr = Font.getDefaultFont().stringWidth("\r\n") > 0;

        // The platform text is matched by substring, so any platform string containing "nokia" or
        // "sonyericsson" turns on backlight flashing at level 25.
        if (DeviceInfo.platform.indexOf("nokia") >= 0
                || DeviceInfo.platform.indexOf("sonyericsson") >= 0) {
            flashBackLight = true;
            lightValue = 25;
        }

        serviceRepaints = false;
        pageTurnMode = 2;

        // The id is the current time in milliseconds, as decimal text.
        anyviewId = "" + System.currentTimeMillis();

        themeName = "darkblack.txt";
        fontColor1 = 0x00000000;
        fontColor2 = 0x00000000;
        backgroundColor = 0x00ffffff;
        showUnderline = true;
        underlineDot = true;
        underlineColor = 0x00cccccc;
        indicatorColor = 0x00000000;
        backgroundImage = "";
        // Integer division: a font 16 pixels high gives a line padding of 5.
        linePadding = ActionSource.font.getHeight() / 3;
        pixelScrollDelay = 1;
        lineScrollDelay = 100;
        pageScrollDelay = 1500;
        waveScrollDelay = 100;
        debugMode = 0;
        colorShade = false;
        slipDistance = 150;
        reserveLineWhenTurnPage = false;
        complexTheme = true;
        indicator = 4;
        enableBackground = 255;

        sourceTable = new String[][]{
            new String[]{"\u65b0\u6d6a", "sina", "", ""},};

        // The soft, return and delete keys take the codes DeviceInfo reports for this device, not
        // the fixed field defaults.
        keyDelete = DeviceInfo.deleteKey;
        keyReturn = DeviceInfo.returnKey;
        keyLsoft = DeviceInfo.leftSoftKey;
        keyRsoft = DeviceInfo.rightSoftKey;
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;

        // Each profile is built by setting the theme fields and then snapshotting them with
        // writeProfile. The order of addElement calls fixes the indexes, so Day is 0 and Night is
        // 1.
        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            configureName = "Day";
            fontColor1 = 0x00000000;
            fontColor2 = 0x00000000;
            backgroundColor = 0x00ffffff;
            underlineColor = 0x00cccccc;
            indicatorColor = 0x00000000;
            colorShade = false;

            writeProfile(out);

            byte[] bytes = buffer.toByteArray();
            profiles.addElement(bytes);
        } catch (IOException ioe) {
        } finally {
            // Both streams are in memory; any failure while closing them is ignored.
            try {
                out.close();
                buffer.close();
            } catch (Throwable t) {
            }
        }

        try {
            // The Night profile also changes themeName, and that value stays in the field after
            // this method returns.
            themeName = "blackorange.txt";
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            configureName = "Night";
            fontColor1 = 0x00cccccc;
            fontColor2 = 0x00cccccc;
            backgroundColor = 0x00333333;
            underlineColor = 0x00999999;
            indicatorColor = 0x00cccccc;
            colorShade = false;

            writeProfile(out);

            byte[] bytes = buffer.toByteArray();
            profiles.addElement(bytes);
        } catch (IOException ioe) {
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Reads only the leading UTF string of each blob, which writeProfile always writes as
     * configureName, so no full profile is decoded. The result has one entry per profile; a blob
     * that fails to read leaves null at its position.
     */
    public static final String[] listProfileNames() {
        String[] names = new String[profiles.size()];

        for (int i = 0; i < names.length; i++) {
            ByteArrayInputStream buffer = null;
            DataInputStream in = null;

            try {
                buffer = new ByteArrayInputStream((byte[]) profiles.elementAt(i));
                in = new DataInputStream(buffer);
                names[i] = in.readUTF();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    in.close();
                    buffer.close();
                } catch (Throwable t) {
                }
            }

        }

        return names;
    }

    /**
     * Switches profiles and keeps edits: the live fields are stored into the current slot before
     * the new profile is read.
     */
    public static final void selectProfile(int index) {
        loadProfile(index, true);
    }

    /**
     * Copies the blob at index into the shared theme fields. With saveLast true, the live fields
     * are first saved into the slot at configureIndex, so that index must still name the profile
     * they came from. An out-of-range index, or a blob that fails to read, sets configureIndex to
     * 0. On an out-of-range index the fields are left as they were: with three profiles,
     * loadProfile(3, false) reads nothing and sets configureIndex to 0.
     */
    public static final void loadProfile(int index, boolean saveLast) {
        if (saveLast) {
            saveCurrentProfile();
        }

        if (index >= 0 && index < profiles.size()) {
            // The byte cast leaves indexes 0 to 127 unchanged; save also writes this value as one
            // byte.
            configureIndex = (byte) index;

            ByteArrayInputStream buffer = null;
            DataInputStream in = null;

            try {
                buffer = new ByteArrayInputStream((byte[]) profiles.elementAt(index));
                in = new DataInputStream(buffer);
                readProfile(in);
            } catch (IOException ioe) {
                configureIndex = 0;
                ioe.printStackTrace();
            } finally {
                try {
                    in.close();
                    buffer.close();
                } catch (Throwable t) {
                }
            }

        } else {
            configureIndex = 0;
        }
    }

    /**
     * Appends a profile named name that copies the current theme fields, except that themeName is
     * reset to "darkblack.txt". A null name does nothing. configureIndex still points at the
     * previous slot when this returns.
     */
    public static final void addProfile(String name) {
        if (name == null) {
            return;
        }

        // Stores the current profile's edits before the shared fields are overwritten with the new
        // name.
        saveCurrentProfile();

        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;

        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            configureName = name;
            themeName = "darkblack.txt";
            writeProfile(out);

            byte[] bytes = buffer.toByteArray();
            profiles.addElement(bytes);
        } catch (IOException ioe) {
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (Throwable t) {
            }
        }

    }

    /**
     * With no records, it deletes the store, applies resetDefaults and returns, leaving
     * firstLaunch unchanged and totalUsedTimes not counted. Otherwise it reads the header, the
     * global settings, the key codes, the source table and the profiles, in the exact order save
     * writes them. Any Throwable along the way falls back to resetDefaults. Both the success path
     * and that fallback add one to totalUsedTimes.
     */
    public static final void load() {
        loadStartTime = System.currentTimeMillis();

        RecordStoreHelper rs = new RecordStoreHelper("avconfig");

        rs.open();
        int count = rs.getRecordCount();

        if (count <= 0) {
            RecordStoreHelper.delete("avconfig");

            resetDefaults();

            rs.close();

            return;
        } else {
            firstLaunch = false;
        }

        // Only record 1 is read; save keeps the whole configuration in a single record.
        byte[] versionCheck = rs.getRecord(1);
        ByteArrayInputStream buffer = null;
        DataInputStream in = null;

        try {
            buffer = new ByteArrayInputStream(versionCheck);
            in = new DataInputStream(buffer);

            appVersion = in.readUTF();
            migrated = in.readBoolean();

            // Example: a stored "4.0.5" codes as 40005, below 40007 for "4.0.7". The throw sends
            // control to resetDefaults, so the old record is ignored. A stored "4.0.9" codes as
            // 40009 and is read.
            if (isNewerVersion("4.0.7", appVersion)) {
                throw new Exception();
            }

            rootPath = in.readUTF();
            musicPath = in.readUTF();
            downloadPath = in.readUTF();

            lastOpenDir = in.readUTF();

            totalReadTimes = in.readLong();

            totalReadBooks = in.readInt();
            totalReadCharacter = in.readLong();
            totalUsedTimes = in.readInt();

            accessPassword = in.readUTF();
            configureIndex = in.readByte();

            hiddenUnknowFile = in.readBoolean();
            openLastFile = in.readBoolean();
            enableAnimate = in.readBoolean();
            showHiddenFile = in.readBoolean();

            delayTime = in.readInt();
            imageMoveStep = in.readInt();
            listRecycle = in.readBoolean();
            rotateScreen = in.readByte();
            keyMapPath = in.readUTF();
            padding = in.readInt();
            noBr = in.readBoolean();
            smartLine = in.readBoolean();
            showPercent = in.readBoolean();
            shutDownTime = in.readLong();
            enableSystemGC = in.readBoolean();
            innerFontIndex = in.readByte();
            fontName = in.readUTF();

            language = in.readUTF();
            showHistoryCount = in.readByte();
            showMemory = in.readBoolean();
            timezone = in.readByte();
            serviceRepaints = in.readBoolean();
            usestarpound = in.readBoolean();
            backgroundPlay = in.readBoolean();
            deleteBlankLine = in.readBoolean();
            useFileBuffer = in.readBoolean();
            anyviewId = in.readUTF();
            pageTurnMode = in.readByte();

            enableNetwork = in.readBoolean();

            updateTime = in.readUTF();
            updateUrl = in.readUTF();

            // A length of 0 or less leaves searchPage as it was; a positive length reads that many
            // raw bytes.
            int length = in.readInt();
            if (length > 0) {
                searchPage = new byte[length];
                in.read(searchPage);
            }

            bufferLength = in.readInt();
            lastSyncTime = in.readLong();
            updownForTurnPage = in.readBoolean();

            keyRelease = in.readInt();
            keyNone = in.readInt();
            keyUp = in.readInt();
            keyDown = in.readInt();
            keyLeft = in.readInt();
            keyRight = in.readInt();
            keyFire = in.readInt();
            keyLsoft = in.readInt();
            keyRsoft = in.readInt();
            keyReturn = in.readInt();
            keyDelete = in.readInt();
            keyNum0 = in.readInt();
            keyNum1 = in.readInt();
            keyNum2 = in.readInt();
            keyNum3 = in.readInt();
            keyNum4 = in.readInt();
            keyNum5 = in.readInt();
            keyNum6 = in.readInt();
            keyNum7 = in.readInt();
            keyNum8 = in.readInt();
            keyNum9 = in.readInt();
            keyStar = in.readInt();
            keyPound = in.readInt();
            keyUser1 = in.readInt();
            keyUser2 = in.readInt();
            keyUser3 = in.readInt();
            keyUser4 = in.readInt();
            keyUser5 = in.readInt();
            keyUser6 = in.readInt();

            length = in.readInt();

            // Each row is rebuilt with four strings, in the order save wrote them.
            sourceTable = new String[length][4];
            for (int i = 0; i < length; i++) {
                sourceTable[i][0] = in.readUTF();
                sourceTable[i][1] = in.readUTF();
                sourceTable[i][2] = in.readUTF();
                sourceTable[i][3] = in.readUTF();
            }

            // The profile count is a single signed byte.
            count = in.readByte();

            // A record with zero profiles counts as broken and reaches resetDefaults through the
            // catch below.
            if (count == 0) {
                throw new IOException("no profiles");
            }

            // readProfile overwrites the shared theme fields with each stored profile in turn, and
            // serializeProfile snapshots them into a new blob. After the loop the fields hold the
            // last profile's values.
            for (int i = 0; i < count; i++) {
                readProfile(in);

                byte[] bytes = serializeProfile();
                profiles.addElement(bytes);
            }

            in.close();
            buffer.close();

            // Records from 4.0.7 through 4.0.9 are kept but marked: the id is cleared, the version
            // is raised to "4.0.10" and firstLaunch is set. Example: "4.0.9" gives 40009, which is
            // below 40010.
            if (isNewerVersion("4.0.10", appVersion)) {
                anyviewId = "";
                appVersion = "4.0.10";
                firstLaunch = true;
            }

        } catch (Throwable t) {
            // Any failure, such as an end of stream on a short record or the version throw above,
            // replaces partly read values with the defaults.
            resetDefaults();
        } finally {
            rs.close();
        }

        // Counts this start of the program.
        totalUsedTimes++;
    }

    /**
     * Reads one profile in the field order writeProfile uses; blobs carry no field tags, so the
     * two methods must stay in step. indicator and lightValue come back from one signed byte and
     * enableBackground from a signed short, so a lightValue of 200 would read back as -56.
     */
    private static void readProfile(DataInputStream in) throws IOException {
        configureName = in.readUTF();
        themeName = in.readUTF();
        fontColor1 = in.readInt();
        fontColor2 = in.readInt();
        backgroundColor = in.readInt();
        showUnderline = in.readBoolean();
        underlineDot = in.readBoolean();
        underlineColor = in.readInt();
        indicatorColor = in.readInt();
        backgroundImage = in.readUTF();
        linePadding = in.readInt();
        pixelScrollDelay = in.readInt();
        lineScrollDelay = in.readInt();
        pageScrollDelay = in.readInt();
        waveScrollDelay = in.readInt();
        lastScrollMethod = in.readInt();
        debugMode = in.readInt();
        colorShade = in.readBoolean();
        slipDistance = in.readInt();
        reserveLineWhenTurnPage = in.readBoolean();
        complexTheme = in.readBoolean();
        indicator = in.readByte();
        enableBackground = in.readShort();
        flashBackLight = in.readBoolean();
        lightValue = in.readByte();
    }

    /**
     * Writes the shared theme fields as one profile. configureName goes first, and
     * listProfileNames depends on that.
     */
    private static void writeProfile(DataOutputStream out) throws IOException {
        out.writeUTF(configureName);
        out.writeUTF(themeName);
        out.writeInt(fontColor1);
        out.writeInt(fontColor2);
        out.writeInt(backgroundColor);
        out.writeBoolean(showUnderline);
        out.writeBoolean(underlineDot);
        out.writeInt(underlineColor);
        out.writeInt(indicatorColor);
        out.writeUTF(backgroundImage);
        out.writeInt(linePadding);
        out.writeInt(pixelScrollDelay);
        out.writeInt(lineScrollDelay);
        out.writeInt(pageScrollDelay);
        out.writeInt(waveScrollDelay);
        out.writeInt(lastScrollMethod);
        out.writeInt(debugMode);
        out.writeBoolean(colorShade);
        out.writeInt(slipDistance);
        out.writeBoolean(reserveLineWhenTurnPage);
        out.writeBoolean(complexTheme);
        out.writeByte(indicator);
        out.writeShort(enableBackground);
        out.writeBoolean(flashBackLight);
        out.writeByte(lightValue);
    }

    /**
     * Snapshots the current theme fields as a profile blob; returns null if writing fails.
     */
    private static byte[] serializeProfile() {
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;
        byte[] bytes = null;
        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            writeProfile(out);
            bytes = buffer.toByteArray();
        } catch (IOException ioe) {
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (Throwable t) {
            }
        }
        return bytes;
    }

    /**
     * Removes the blob at index if it exists, then loads profile 0 without saving, because the
     * live fields belong to a profile whose slot may be gone or shifted. With no profiles left,
     * loadProfile leaves the fields unchanged and configureIndex at 0.
     */
    public static final void removeProfile(final int index) {
        if (index >= 0 && index < profiles.size()) {
            profiles.removeElementAt(index);
        }

        configureIndex = 0;

        loadProfile(0, false);
    }

    /**
     * Overwrites the slot at configureIndex with the live theme fields. configureIndex must be a
     * valid slot: otherwise Vector.setElementAt throws ArrayIndexOutOfBoundsException, which is
     * not caught here.
     */
    private static final void saveCurrentProfile() {
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;

        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            writeProfile(out);

            byte[] bytes = buffer.toByteArray();
            profiles.setElementAt(bytes, configureIndex);
        } catch (IOException ioe) {
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Rewrites the whole store: the old "avconfig" store is deleted and one record holding every
     * setting is added. Each profile is written by loading it with saveLast true, which first
     * stores the live fields into the current slot, so edits to any profile reach the record.
     * lastIndex is then loaded back so the caller keeps the profile that was active.
     */
    public static final void save() {
        int lastIndex = configureIndex;

        saveCurrentProfile();

        // Session length in milliseconds; if the clock reading has gone backwards, the difference
        // is clamped to 0.
        long time = (System.currentTimeMillis() - loadStartTime);

        if (time < 0) {
            time = 0;
        }

        RecordStoreHelper.delete("avconfig");

        RecordStoreHelper rs = new RecordStoreHelper("avconfig");

        rs.open();

        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;

        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            out.writeUTF(appVersion);
            out.writeBoolean(migrated);
            out.writeUTF(rootPath);

            out.writeUTF(musicPath);
            out.writeUTF(downloadPath);

            out.writeUTF(lastOpenDir);

            // Only whole seconds go into the stored value, and the in-memory field is not changed:
            // 90,500 ms adds 90.
            out.writeLong(totalReadTimes + time / 1000);
            out.writeInt(totalReadBooks);
            out.writeLong(totalReadCharacter);
            out.writeInt(totalUsedTimes);

            out.writeUTF(accessPassword);
            // Written as one byte, matching the readByte in load.
            out.writeByte(configureIndex);

            out.writeBoolean(hiddenUnknowFile);
            out.writeBoolean(openLastFile);
            out.writeBoolean(enableAnimate);
            out.writeBoolean(showHiddenFile);

            out.writeInt(delayTime);
            out.writeInt(imageMoveStep);
            out.writeBoolean(listRecycle);
            out.writeByte(rotateScreen);
            out.writeUTF(keyMapPath);
            out.writeInt(padding);
            out.writeBoolean(noBr);
            out.writeBoolean(smartLine);
            out.writeBoolean(showPercent);
            out.writeLong(shutDownTime);
            out.writeBoolean(enableSystemGC);
            out.writeByte(innerFontIndex);
            out.writeUTF(fontName);

            out.writeUTF(language);
            out.writeByte(showHistoryCount);
            out.writeBoolean(showMemory);
            out.writeByte(timezone);
            out.writeBoolean(serviceRepaints);
            out.writeBoolean(usestarpound);
            out.writeBoolean(backgroundPlay);
            out.writeBoolean(deleteBlankLine);
            out.writeBoolean(useFileBuffer);
            out.writeUTF(anyviewId);
            // write emits the low byte of pageTurnMode, and load reads it back with readByte.
            out.write(pageTurnMode);

            out.writeBoolean(enableNetwork);

            out.writeUTF(updateTime);
            out.writeUTF(updateUrl);

            // A null searchPage is stored as length 0, which load treats as leaving the field at
            // its default.
            if (searchPage != null) {
                out.writeInt(searchPage.length);
                if (searchPage.length > 0) {
                    out.write(searchPage);
                }
            } else {
                out.writeInt(0);
            }

            out.writeInt(bufferLength);
            out.writeLong(lastSyncTime);
            out.writeBoolean(updownForTurnPage);

            out.writeInt(keyRelease);
            out.writeInt(keyNone);
            out.writeInt(keyUp);
            out.writeInt(keyDown);
            out.writeInt(keyLeft);
            out.writeInt(keyRight);
            out.writeInt(keyFire);
            out.writeInt(keyLsoft);
            out.writeInt(keyRsoft);
            out.writeInt(keyReturn);
            out.writeInt(keyDelete);
            out.writeInt(keyNum0);
            out.writeInt(keyNum1);
            out.writeInt(keyNum2);
            out.writeInt(keyNum3);
            out.writeInt(keyNum4);
            out.writeInt(keyNum5);
            out.writeInt(keyNum6);
            out.writeInt(keyNum7);
            out.writeInt(keyNum8);
            out.writeInt(keyNum9);
            out.writeInt(keyStar);
            out.writeInt(keyPound);
            out.writeInt(keyUser1);
            out.writeInt(keyUser2);
            out.writeInt(keyUser3);
            out.writeInt(keyUser4);
            out.writeInt(keyUser5);
            out.writeInt(keyUser6);

            out.writeInt(sourceTable.length);
            for (int i = 0; i < sourceTable.length; i++) {
                for (int j = 0; j < 4; j++) {
                    // Null cells become empty strings, because writeUTF does not accept null.
                    out.writeUTF(null == sourceTable[i][j] ? "" : sourceTable[i][j]);
                }
            }

            // The names serve only to get the count, which one signed byte holds, so counts from 1
            // to 127 read back as written.
            String[] names = listProfileNames();
            out.writeByte((byte) names.length);

            for (int i = 0; i < names.length; i++) {
                // On the first pass, saveLast stores the live fields into their slot before
                // profile 0 is read.
                loadProfile(i, true);
                writeProfile(out);
            }

            byte[] bytes = buffer.toByteArray();

            out.close();
            buffer.close();

            rs.addRecord(bytes);

            // Restores the profile that was active on entry. The last profile written is unchanged
            // since it was loaded, so no save is needed.
            loadProfile(lastIndex, false);
        } catch (IOException ioe) {
        } finally {
            try {
                out.close();
                buffer.close();
            } catch (Throwable t) {
            }
        }

        rs.close();
    }

    /**
     * Runs the collector only when enableSystemGC is set, and then calls System.gc twice in a row.
     */
    public static final void runGcIfEnabled() {
        if (enableSystemGC) {
            System.gc();
            System.gc();
        }
    }

    /**
     * Written right after appVersion in the record and read back at the same place by load.
     */
    private static boolean migrated = false;

    /**
     * Replaces settings with values from text in the form exportBytes produces: UTF-8 "key =
     * value" lines parsed into an OrderedMap. profiles is emptied first, then rebuilt from
     * "profile0" up to "profile" plus configCount minus one, each value a hex string of UTF-8 text
     * in the same key form. A missing or zero configCount throws IOException after the global
     * fields have already been replaced, leaving profiles empty.
     */
    public static void restoreFromBytes(byte[] data) throws IOException {
        profiles.removeAllElements();
        OrderedMap params = StringUtils.parseMap(new String(data, "UTF-8"));

        // Missing string keys become null, since null is passed as their default.
        rootPath = getString(params, "anyviewRoot", null);
        musicPath = getString(params, "musicPath", null);
        downloadPath = getString(params, "downloadPath", null);
        lastOpenDir = getString(params, "lastOpenDir", null);
        totalReadTimes = getLong(params, "totalReadTimes", 0);
        totalReadBooks = getInt(params, "totalReadBooks", 0);
        totalReadCharacter = getLong(params, "totalReadCharacter", 0);
        totalUsedTimes = getInt(params, "totalUsedTimes", 0);
        accessPassword = getString(params, "accessPassword", null);
        // Taken as stored, without a range check against the rebuilt profiles.
        configureIndex = getInt(params, "configureIndex", 0);
        hiddenUnknowFile = getBoolean(params, "hiddenUnknowFile", false);
        openLastFile = getBoolean(params, "openLastFile", false);
        enableAnimate = getBoolean(params, "enableAnimate", false);
        showHiddenFile = getBoolean(params, "showHiddenFile", false);
        delayTime = getInt(params, "delayTime", 0);
        imageMoveStep = getInt(params, "imageMoveStep", 0);
        listRecycle = getBoolean(params, "listRecycle", false);
        rotateScreen = getInt(params, "rotateScreen", 0);
        keyMapPath = getString(params, "keyMapRc", null);
        padding = getInt(params, "padding", 0);
        noBr = getBoolean(params, "noBr", false);
        smartLine = getBoolean(params, "smartLine", false);
        showPercent = getBoolean(params, "showPercent", false);
        shutDownTime = getLong(params, "shutDownTime", 0);
        enableSystemGC = getBoolean(params, "enableSystemGC", false);
        innerFontIndex = getInt(params, "innerFontIndex", 0);
        fontName = getString(params, "fontName", null);
        language = getString(params, "language", null);
        showHistoryCount = getInt(params, "showHistory", 0);
        showMemory = getBoolean(params, "showMemory", false);
        timezone = (byte) getInt(params, "timezone", 0);
        serviceRepaints = getBoolean(params, "serviceRepaints", false);
        usestarpound = getBoolean(params, "usestarpound", false);
        backgroundPlay = getBoolean(params, "backgroundPlay", false);
        deleteBlankLine = getBoolean(params, "deleteBlankLine", false);
        useFileBuffer = getBoolean(params, "useFileBuffer", false);
        anyviewId = getString(params, "anyviewid", null);
        enableNetwork = getBoolean(params, "enableNetwork", false);
        updateTime = getString(params, "updateTime", null);
        updateUrl = getString(params, "updateUrl", null);
        // A missing key gives zeroBytes. A hex value of odd length also decodes through fromHex to
        // a single zero byte.
        searchPage = getBytes(params, "searchPage", zeroBytes);
        bufferLength = getInt(params, "bufferLength", 0);
        updownForTurnPage = getBoolean(params, "updownfortrunpage", false);
        keyRelease = getInt(params, "VKEY_RELEASE", 0);
        keyNone = getInt(params, "VKEY_NONE", 0);
        keyUp = getInt(params, "VKEY_UP", 0);
        keyDown = getInt(params, "VKEY_DOWN", 0);
        keyLeft = getInt(params, "VKEY_LEFT", 0);
        keyRight = getInt(params, "VKEY_RIGHT", 0);
        keyFire = getInt(params, "VKEY_FIRE", 0);
        keyLsoft = getInt(params, "VKEY_LSOFT", 0);
        keyRsoft = getInt(params, "VKEY_RSOFT", 0);
        keyReturn = getInt(params, "VKEY_RETURN", 0);
        keyDelete = getInt(params, "VKEY_DELETE", 0);
        keyNum0 = getInt(params, "VKEY_NUM0", 0);
        keyNum1 = getInt(params, "VKEY_NUM1", 0);
        keyNum2 = getInt(params, "VKEY_NUM2", 0);
        keyNum3 = getInt(params, "VKEY_NUM3", 0);
        keyNum4 = getInt(params, "VKEY_NUM4", 0);
        keyNum5 = getInt(params, "VKEY_NUM5", 0);
        keyNum6 = getInt(params, "VKEY_NUM6", 0);
        keyNum7 = getInt(params, "VKEY_NUM7", 0);
        keyNum8 = getInt(params, "VKEY_NUM8", 0);
        keyNum9 = getInt(params, "VKEY_NUM9", 0);
        keyStar = getInt(params, "VKEY_STAR", 0);
        keyPound = getInt(params, "VKEY_POUND", 0);
        keyUser1 = getInt(params, "VKEY_USER1", 0);
        keyUser2 = getInt(params, "VKEY_USER2", 0);
        keyUser3 = getInt(params, "VKEY_USER3", 0);
        keyUser4 = getInt(params, "VKEY_USER4", 0);
        keyUser5 = getInt(params, "VKEY_USER5", 0);
        keyUser6 = getInt(params, "VKEY_USER6", 0);
        profileCount = getInt(params, "configCount", 0);
        if (profileCount == 0) {
            throw new IOException("no profiles");
        }
        for (int i = 0; i < profileCount; i++) {
            // Keys run profile0, profile1 and so on.
            String hexTheme = (String)params.get("profile" + i);
            OrderedMap themeParams = null;
            try {
                // A failure in hex decoding, UTF-8 decoding or parsing leaves themeParams null.
                themeParams = StringUtils.parseMap(new String(fromHex(hexTheme), "UTF-8"));
            } catch (Exception e) {}
            // When a profile cannot be parsed, the blob below is written from whatever the theme
            // fields already hold: the previous profile's values, or those in memory before the
            // restore.
            if (themeParams != null) {
                configureName = getString(themeParams, "configureName", "day");
                themeName = getString(themeParams, "themeName", "jar://DarkRed.png");
                fontColor1 = getInt(themeParams, "fontColor1", 0x0000000);
                fontColor2 = getInt(themeParams, "fontColor2", 0x0000000);
                backgroundColor = getInt(themeParams, "backgroundColor", 0x0FFFFFF);
                showUnderline = getBoolean(themeParams, "showUnderline", false);
                underlineDot = getBoolean(themeParams, "underlineDot", false);
                underlineColor = getInt(themeParams, "underlineColor", 0xCCCCCC);
                indicatorColor = getInt(themeParams, "indicatorColor", 0xFFFFFF);
                backgroundImage = getString(themeParams, "backgroundImage", "");
                linePadding = getInt(themeParams, "linePadding", 0);
                pixelScrollDelay = getInt(themeParams, "pixelScrollDelay", 0);
                lineScrollDelay = getInt(themeParams, "lineScrollDelay", 0);
                pageScrollDelay = getInt(themeParams, "pageScrollDelay", 0);
                waveScrollDelay = getInt(themeParams, "waveScrollDelay", 0);
                lastScrollMethod = getInt(themeParams, "lastScrollMethod", 0);
                debugMode = getInt(themeParams, "debugmode", 0);
                colorShade = getBoolean(themeParams, "colorShade", false);
                slipDistance = getInt(themeParams, "slipDistance", 150);
                reserveLineWhenTurnPage = getBoolean(themeParams, "reserveLineWhenTurnPage", false);
                complexTheme = getBoolean(themeParams, "complexTheme", false);
                indicator = getInt(themeParams, "indicator", 4);
                enableBackground = getInt(themeParams, "enableBackground", 0);
                flashBackLight = getBoolean(themeParams, "flashBackLight", false);
                lightValue = getInt(themeParams, "lightValue", 0);
                themeParams.clear();
            }
            // The parsed values are snapshotted through writeProfile, so they take the same blob
            // form that load and addProfile use.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            writeProfile(out);
            byte[] bytes = buffer.toByteArray();
            profiles.addElement(bytes);
            out.close();
            buffer.close();
        }
        // appVersion keeps its value from memory here. The check is plain text ordering with
        // String.compareTo, not versionCode.
        if (appVersion.compareTo("4.0.10") < 0) {
            anyviewId = "";
        }
    }

    /**
     * Builds the text export: the global settings, then each profile as a nested hex string, then
     * the key codes, dumped as "key = value" lines in insertion order and encoded as UTF-8. The
     * live theme fields are saved first, and the profile active on entry is loaded back at the
     * end, because each profile is loaded in turn to be serialized. Returns null if encoding
     * fails.
     */
    public static byte[] exportBytes() {
        long time = (System.currentTimeMillis() - loadStartTime);
        if (time < 0) {
            time = 0;
        }
        int savedProfile = configureIndex;
        saveCurrentProfile();
        OrderedMap params = new OrderedMap();
        putString(params, "anyviewVersion", appVersion);
        putString(params, "anyviewRoot", rootPath);
        putString(params, "musicPath", musicPath);
        putString(params, "downloadPath", downloadPath);
        putString(params, "lastOpenDir", lastOpenDir);
        putString(params, "accessPassword", accessPassword);
        putInt(params, "configureIndex", configureIndex);
        putBoolean(params, "hiddenUnknowFile", hiddenUnknowFile);
        putBoolean(params, "openLastFile", openLastFile);
        putBoolean(params, "enableAnimate", enableAnimate);
        putBoolean(params, "showHiddenFile", showHiddenFile);
        putInt(params, "delayTime", delayTime);
        putInt(params, "imageMoveStep", imageMoveStep);
        putBoolean(params, "listRecycle", listRecycle);

        putLong(params, "totalReadTimes", totalReadTimes);
        putInt(params, "totalReadBooks", totalReadBooks);
        putLong(params, "totalReadCharacter", totalReadCharacter);
        putInt(params, "totalUsedTimes", totalUsedTimes);

        putInt(params, "rotateScreen", rotateScreen);
        putString(params, "keyMapRc", keyMapPath);
        putInt(params, "padding", padding);
        putBoolean(params, "noBr", noBr);
        putBoolean(params, "smartLine", smartLine);
        putBoolean(params, "showPercent", showPercent);
        putLong(params, "shutDownTime", shutDownTime);
        putBoolean(params, "enableSystemGC", enableSystemGC);

        putString(params, "language", language);
        putInt(params, "showHistory", showHistoryCount);
        putBoolean(params, "showMemory", showMemory);
        putInt(params, "timezone", timezone);
        putBoolean(params, "serviceRepaints", serviceRepaints);
        putBoolean(params, "usestarpound", usestarpound);
        putBoolean(params, "backgroundPlay", backgroundPlay);
        putBoolean(params, "deleteBlankLine", deleteBlankLine);
        putBoolean(params, "useFileBuffer", useFileBuffer);
        putString(params, "anyviewid", anyviewId);
        putBoolean(params, "enableNetwork", enableNetwork);
        putString(params, "updateTime", updateTime);
        putString(params, "updateUrl", updateUrl);
        params.put("searchPage", toHex(searchPage));
        putInt(params, "bufferLength", bufferLength);
        putBoolean(params, "updownfortrunpage", updownForTurnPage);
        putInt(params, "innerFontIndex", innerFontIndex);
        putString(params, "fontName", fontName);
        putString(params, "estreatName", estreatName);

        // Keys run from profile0 up to configCount minus one, the range restoreFromBytes reads.
        profileCount = profiles.size();
        putInt(params, "configCount", profileCount);
        for (int i = 0; i < profileCount; i++) {
            // saveLast is false because the live fields were saved above and each loaded profile
            // is left unchanged.
            loadProfile(i, false);
            params.put("profile" + i, serializeThemeProfile());
        }

        putInt(params, "VKEY_RELEASE", keyRelease);
        putInt(params, "VKEY_NONE", keyNone);
        putInt(params, "VKEY_UP", keyUp);
        putInt(params, "VKEY_DOWN", keyDown);
        putInt(params, "VKEY_LEFT", keyLeft);
        putInt(params, "VKEY_RIGHT", keyRight);
        putInt(params, "VKEY_FIRE", keyFire);
        putInt(params, "VKEY_LSOFT", keyLsoft);
        putInt(params, "VKEY_RSOFT", keyRsoft);
        putInt(params, "VKEY_RETURN", keyReturn);
        putInt(params, "VKEY_DELETE", keyDelete);
        putInt(params, "VKEY_NUM0", keyNum0);
        putInt(params, "VKEY_NUM1", keyNum1);
        putInt(params, "VKEY_NUM2", keyNum2);
        putInt(params, "VKEY_NUM3", keyNum3);
        putInt(params, "VKEY_NUM4", keyNum4);
        putInt(params, "VKEY_NUM5", keyNum5);
        putInt(params, "VKEY_NUM6", keyNum6);
        putInt(params, "VKEY_NUM7", keyNum7);
        putInt(params, "VKEY_NUM8", keyNum8);
        putInt(params, "VKEY_NUM9", keyNum9);
        putInt(params, "VKEY_STAR", keyStar);
        putInt(params, "VKEY_POUND", keyPound);
        putInt(params, "VKEY_USER1", keyUser1);
        putInt(params, "VKEY_USER2", keyUser2);
        putInt(params, "VKEY_USER3", keyUser3);
        putInt(params, "VKEY_USER4", keyUser4);
        putInt(params, "VKEY_USER5", keyUser5);
        putInt(params, "VKEY_USER6", keyUser6);

        loadProfile(savedProfile, false);

        // Replaces the earlier totalReadTimes entry with the total plus whole seconds since load:
        // 120 stored and 45,900 ms elapsed gives 165.
        putLong(params, "totalReadTimes", getLong(params, "totalReadTimes", 0) + time / 1000);

        byte[] buffer = null;
        try {
            buffer = dumpToString(params).getBytes("UTF-8");
        } catch (Throwable t) {}
        return buffer;
    }

    /**
     * Writes one "key = value" line per key, ended by "\n", in the order getKeys returns;
     * restoreFromBytes reads this form back through StringUtils.parseMap.
     */
    private static String dumpToString(OrderedMap params) {
        Vector v = params.getKeys();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            String key = (String) v.elementAt(i);
            String value = (String)params.get(key);
            b.append(key).append(" = ").append(value).append("\n");
        }
        return b.toString();
    }

    /**
     * Dumps the theme fields as "key = value" text and hex-encodes its UTF-8 bytes, so a whole
     * profile fits in one value of the outer map without adding line breaks. If UTF-8 encoding
     * throws, the plain text is returned instead.
     */
    private static String serializeThemeProfile() {
        OrderedMap params = new OrderedMap();
        putString(params, "themeName", themeName);
        putInt(params, "fontColor1", fontColor1);
        putInt(params, "fontColor2", fontColor2);
        putInt(params, "backgroundColor", backgroundColor);
        putBoolean(params, "showUnderline", showUnderline);
        putBoolean(params, "underlineDot", underlineDot);
        putInt(params, "underlineColor", underlineColor);
        putInt(params, "indicatorColor", indicatorColor);
        putString(params, "backgroundImage", backgroundImage);
        putInt(params, "linePadding", linePadding);
        putInt(params, "pixelScrollDelay", pixelScrollDelay);
        putInt(params, "lineScrollDelay", lineScrollDelay);
        putInt(params, "pageScrollDelay", pageScrollDelay);
        putInt(params, "waveScrollDelay", waveScrollDelay);
        putInt(params, "lastScrollMethod", lastScrollMethod);
        putInt(params, "debugmode", debugMode);
        putBoolean(params, "colorShade", colorShade);
        putInt(params, "slipDistance", slipDistance);
        putBoolean(params, "reserveLineWhenTurnPage", reserveLineWhenTurnPage);
        putString(params, "configureName", configureName);
        putBoolean(params, "complexTheme", complexTheme);
        putInt(params, "indicator", indicator);
        putInt(params, "enableBackground", enableBackground);
        putBoolean(params, "flashBackLight", flashBackLight);
        putInt(params, "lightValue", lightValue);
        String value = dumpToString(params);
        try {
            value = toHex(value.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Parses the stored decimal text; an absent key or text that does not parse yields 0.
     */
    private static long getLong(OrderedMap table, String key, long def) {
        Object raw = table.get(key);
        if (raw == null) {
            return 0;
        }
        long value = 0;
        try {
            value = Long.parseLong((String)raw);
        } catch (Exception e) {}
        return value;
    }

    /**
     * Returns def for an absent key or for text that Integer.parseInt rejects; "12a" gives def.
     */
    private static int getInt(OrderedMap table, String key, int def) {
        Object raw = table.get(key);
        if (raw == null) {
            return def;
        }
        int value = def;
        try {
            value = Integer.parseInt((String)raw);
        } catch (Exception e) {}
        return value;
    }

    /**
     * Only the text "true", in any letter case, yields true; any other text, or an absent key,
     * yields false.
     */
    private static boolean getBoolean(OrderedMap table, String key, boolean def) {
        Object raw = table.get(key);
        if (raw == null) {
            return false;
        }

        try {
            return ((String)raw).toLowerCase().equals("true");
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Returns the stored value cast to String, or def when the key is absent or the value is not a
     * String.
     */
    private static String getString(OrderedMap table, String key, String def) {
        Object raw = table.get(key);
        if (raw == null) {
            return def;
        }
        try {
            return (String)raw;
        } catch (Exception e) {}
        return def;
    }

    /**
     * Decodes a hex value through fromHex; an absent key gives def.
     */
    private static byte[] getBytes(OrderedMap table, String key, byte[] def) {
        Object raw = table.get(key);
        if (raw == null) {
            return def;
        }
        try {
            return fromHex((String)raw);
        } catch (Exception ex) {}
        return def;
    }

    private static void putInt(OrderedMap params, String key, int value) {
        params.put(key, Integer.toString(value));
    }

    private static void putLong(OrderedMap params, String key, long value) {
        params.put(key, Long.toString(value));
    }

    private static void putBoolean(OrderedMap params, String key, boolean value) {
        params.put(key, value ? "true" : "false");
    }

    /**
     * Null is stored as the text "null", which getString later returns as that four-letter string.
     */
    private static void putString(OrderedMap params, String key, String value) {
        params.put(key, value == null ? "null" : value);
    }

    /**
     * Two lowercase hex digits per byte. Values below 16 get a leading zero, so every byte takes
     * exactly two characters: {10, -1} gives "0aff". Null gives "".
     */
    static String toHex(final byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int x = data[i] & 0xFF;
            String hex = Integer.toHexString(x);
            if (x < 16) {
                b.append("0");
            }
            b.append(hex);
        }
        return b.toString();
    }

    /**
     * Reverses toHex by parsing each two-character pair in base 16 into one byte: "0aff" gives
     * {10, -1}. Null or odd-length input returns the one-byte array {0}. A pair that is not hex
     * makes Integer.parseInt throw NumberFormatException.
     */
    private static byte[] fromHex(final String data) {
        byte[] buffer = {0};
        StringBuffer b = new StringBuffer();
        if (data != null && data.length() % 2 == 0) {
            buffer = new byte[data.length() / 2];
            int pos = 0;
            int j = 0;
            for (int i = 0; i < data.length() / 2; i++) {
                char c1 = data.charAt(pos++);
                char c2 = data.charAt(pos++);
                b.append(c1).append(c2);
                int x = Integer.parseInt(b.toString(), 16);
                // Clears the pair, so the buffer holds only the next two digits.
                b.delete(0, 2);
                buffer[j++] = (byte) x;
            }
        }
        return buffer;
    }

    /**
     * True only when a codes strictly higher than b under versionCode; equal versions give false.
     */
    private static final boolean isNewerVersion(String a, String b) {
        int ai, bi;
        ai = versionCode(a);
        bi = versionCode(b);
        if (ai > bi) {
            return true;
        }
        return false;
    }

    // each dotted part counts as two decimal digits, the last part lowest
    private static final int versionCode(String v) {
        // A null version counts as 0.
        if (v == null) {
            return 0;
        }
        String str = v;
        int order = 1;
        int r = 0;
        // Parts are peeled off from the right: "4.0.10" gives 10 at weight 1, 0 at 100 and 4 at
        // 10000, for 40010. A part that does not parse stops the loop, and the remaining prefix is
        // then tried as one whole number.
        int code = str.lastIndexOf('.');
        // A dot at position 0 is not split off, so the remaining text goes to the whole-number
        // parse below.
        while (code > 0) {
            String s = str.substring(code + 1);
            try {
                int n = Integer.parseInt(s);
                r += n * order;
                order *= 100;
                str = str.substring(0, code);
            } catch (Exception e) {
                break;
            }

            code = str.lastIndexOf('.');
        }
        try {
            int n = Integer.parseInt(str);
            r += n * order;
        } catch (Exception e) {
        }
        return r;
    }
}
