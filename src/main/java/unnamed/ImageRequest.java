/*
 * Shows one image file in a full-screen view and lets the user step through the other image files
 * of the same list or pan the current image. open reads the file, rejects files over 200 KB and
 * decodes static PNG, JPEG and GIF data with Image.createImage; animated GIFs keep a GifDecoder
 * whose frames animate() swaps into image. The direction keys either change files (release, then
 * showNextImage or showPrevImage) or move the image, and select switches between those two modes.
 * The fields image, scaledImage, softDecoder, loaded and message are shared by open, paint,
 * animate and the menu handler, and release clears the images before the next open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRequest extends AppState implements Runnable {

    /**
     * Non-null only while an animated GIF is shown; while it is set, isAnimating and animate
     * report true.
     */
    private GifDecoder softDecoder = null;
    private Image image = null;
    /**
     * Set by Fit Screen and cleared by Restore; while non-null, paint draws it instead of image.
     */
    private Image scaledImage = null;

    /**
     * 图片x坐标位置
     */
    private int imageX;

    /**
     * 图片y坐标位置
     */
    private int imageY;

    /**
     * Position in fileList from which the next/previous search starts.
     */
    private int fileIndex = 0;

    /**
     * 导航浏览
     */
    private boolean navigating = true;

    /**
     * SGIF解码
     */
    private boolean softDecoded = false;

    /**
     * 图片浏览构造函数,可接受一个图片的路径作为参数
     */
    public ImageRequest(ItemCache cache, String fileName, byte recordType) {

        super(cache, fileName, recordType);

        image = null;
        scaledImage = null;
        softDecoder = null;

        // These labels are matched again in onCommand through LocalizedStrings.get with the same
        // keys, so the texts must stay identical.
        ButtonAction[] labels = new ButtonAction[3];

        labels[0] = new ButtonAction(LocalizedStrings.get("Restore"));
        labels[1] = new ButtonAction(LocalizedStrings.get("Fit Screen"));
        labels[2] = new ButtonAction(LocalizedStrings.get("Set Wallpaper"));

        ButtonAction[] itemGroups = {
            MainMenu.openCommand,
            new ButtonAction(LocalizedStrings.get("Edit"), labels),
            MainMenu.closeCommand};

        setMenu(new ButtonGroup(this, itemGroups));

        // Unloads the dot font and the custom font, drops the cover image and runs a collection,
        // so that their memory is released before open reads and decodes the file.
        if (DotFontRenderer.isDotFontLoaded()) {
            DotFontRenderer.unloadDotFont();
        }

        if (BitmapFont.isCustomFontLoaded()) {
            BitmapFont.load("");
        }

        if (AppState.coverImage != null) {
            AppState.coverImage = null;
        }

        AppConfig.runGcIfEnabled();

        open(fileName, recordType);
    }

    /**
     * 读取图片
     */
    public final void open(String fileName, byte recordType) {

        super.open(fileName, recordType);
        // Uses the part after the last '/'; with no slash, lastIndexOf gives -1 and the whole name
        // is used.
        setTitle(fileName.substring(fileName.lastIndexOf('/') + 1));

        // Stays false until a decode succeeds; while it is false, paint shows message instead of
        // an image.
        loaded = false; /* reset image view state. */
        file = null;

        // Records where this file sits in fileList, or -1 if it is not listed. The next/previous
        // stepping starts from this value, for animated GIFs and files that fail to load too.
        fileIndex = indexInFileList();

        try {

            file = new FileAccessor(fileName);

            /* max file support size: 200K */
            if (file.getSize() > 200 << 10) {
                // Files over 204800 bytes (200 << 10) are never read; paint shows this text
                // instead.
                message = LocalizedStrings.get("file too large");
            } else {

                // The whole file is read into memory; the int cast cannot overflow because the
                // size is at most 204800 here.
                byte[] bytes = file.readBytes((int) file.getSize());
                softDecoded = false; /* soft decode image? */
                // Only an animated GIF takes the decoder path; a single-frame GIF clears
                // softDecoder below and is decoded by createImage like PNG and JPEG.
                if (GifDecoder.isGifHeader(bytes)) {
                    softDecoder = new GifDecoder(bytes);
                    softDecoded = softDecoder.isAnimated();
                }

                if (!softDecoded) {

                    softDecoder = null;
                    image = Image.createImage(bytes, 0, bytes.length);

                    // Centres the image: a 100-pixel-wide image on a 240-pixel screen gets x = 70.
                    // An image larger than the area gets a negative offset and is cropped equally
                    // on both sides. y is offset by getY() so the centring is within the content
                    // area.
                    imageX = (getWidth() - image.getWidth()) >> 1;
                    imageY = getY() + ((getHeight() - image.getHeight()) >> 1);

                    loaded = true;
                }
            }

        } catch (OutOfMemoryError e) {

            // On any failure, the exception text becomes the message that paint draws centred.
            loaded = false;
            softDecoder = null;

            /* Out of memory Error. */
            message = e.toString();

        } catch (Exception e) {

            loaded = false;
            softDecoder = null;
            message = e.toString();

        } finally {

            try {

                // The file is closed on every path, and an error while closing is ignored.
                if (file != null) {
                    file.close();
                }

            } catch (Exception e) {
            }

        }

        // Only an animated GIF goes on here; a failed load keeps loaded false so paint shows the
        // message.
        if (!loaded && (softDecoder != null)) {

            // Marks the view as loaded so that paint draws the frames that animate() places into
            // image.
            loaded = true;

            new Thread(this).start();

        }

    }

    /**
     * 处理下键
     */
    public final void scrollDown() {

        // While navigating, the old image is released before the next file is opened; otherwise
        // the image moves up by one step.
        if (navigating) {

            release(); /* release last image */
            showNextImage();

        } else {
            imageY -= AppConfig.imageMoveStep;
        }

    }

    /**
     * 移动图像到原来的位置
     */
    public final void select() {

        // Recentres the image and flips between file stepping and panning; does nothing while no
        // image is decoded.
        if (image != null) {

            imageX = (getWidth() - image.getWidth()) >> 1;
            imageY = getY() + ((getHeight() - image.getHeight()) >> 1);

            navigating = !navigating;

        }

    }

    /**
     * 处理左键
     */
    public final void previousPage() {

        // The left key opens the previous image, or in panning mode moves the image right.
        if (navigating) {

            release(); /* release last image */

            showPrevImage();

        } else {

            imageX += AppConfig.imageMoveStep;

        }

    }

    /**
     * 处理右键
     */
    public final void nextPage() {

        // The right key opens the next image, or in panning mode moves the image left.
        if (navigating) {

            release(); /* release last image */

            showNextImage();

        } else {

            imageX -= AppConfig.imageMoveStep;

        }

    }

    /**
     * 处理上键
     */
    public final void scrollUp() {

        // The up key opens the previous image, or in panning mode moves the image down.
        if (navigating) {

            release(); /* release last image */

            showPrevImage();

        } else {

            imageY += AppConfig.imageMoveStep;

        }

    }

    /**
     * 更换皮肤
     */
    public final void switchSkin() {

        // With a single profile, the colours are inverted instead: 0x202020 becomes 0xDFDFDF, and
        // a second call restores it. With more profiles, the next profile and its theme are
        // loaded.
        String[] configFiles = AppConfig.listProfileNames();

        if (configFiles.length == 1) {

            /* Invert color */
            AppConfig.fontColor1 = 0xFFFFFF - AppConfig.fontColor1;
            AppConfig.fontColor2 = 0xFFFFFF - AppConfig.fontColor2;
            AppConfig.backgroundColor = 0xFFFFFF - AppConfig.backgroundColor;

        } else {

            int configIndex = AppConfig.configureIndex + 1;

            // Wraps past the last profile: with 3 profiles at index 2, 3 > 2 gives 0.
            configIndex = (configIndex > (configFiles.length - 1)) ? 0 : configIndex;

            AppConfig.selectProfile(configIndex);

            ConfigLoader.loadTheme(AppConfig.themeName);

            onHide();

        }

        AppCore.repaintCanvas();

    }

    /**
     * 释放前一图片资源
     */
    public final void release() {

        // All three references are dropped before the collection so the next image can be decoded
        // into the freed memory.
        image = null;

        scaledImage = null;

        softDecoder = null;

        AppConfig.runGcIfEnabled();

        super.release();

    }

    /**
     * 画图片
     */
    public final void paint(Graphics g) {

        // When not marked dirty, only the chrome is repainted and the image area is left as it is.
        if (!dirty) {

            paintChrome(g);

            return;

        }

        /* Background. */
        g.setColor(AppConfig.backgroundColor);
        g.fillRect(getX(), getY(), getWidth(), getHeight());

        if (!loaded) {

            // The message is centred using the dot font metrics.
            int x = (getWidth() - DotFontRenderer.stringWidth(message)) >> 1;

            int y = getY() + ((getHeight() - DotFontRenderer.getFontHeight()) >> 1);

            DotFontRenderer.setSolidColor(AppConfig.fontColor1);

            DotFontRenderer.drawString(g, message, x, y);

            return;
        }

        if (scaledImage != null) {

            if (scaledImage != null) {
                g.drawImage(scaledImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }

            // The chrome is painted only when there is a title bar and the spare height exceeds
            // half of its height, e.g. a 300-pixel area, a 200-pixel image and a 20-pixel bar give
            // 100 > 10.
            if ((scaledImage == null) || (hasTitleBar && (getHeight() - scaledImage.getHeight() > (getTitleBarHeight() >> 1)))) {
                paintChrome(g);
            }

        } else {

            if (image != null) {
                g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }

            if ((image == null) || (hasTitleBar && (getHeight() - image.getHeight() > (getTitleBarHeight() >> 1)))) {
                paintChrome(g);
            }

        }

        // In panning mode, four arrows are drawn around the centre. Their colour is fontColor1
        // with 0x7F in its top byte.
        if (!navigating) {
            int w = getWidth() >> 1, h = getHeight() >> 1;
            ConfigLoader.drawArrow(g, w - 3, h - 10, 1, 0x7F000000 | AppConfig.fontColor1); // up
            ConfigLoader.drawArrow(g, w - 3, h + 5, 2, 0x7F000000 | AppConfig.fontColor1); // down
            ConfigLoader.drawArrow(g, w - 9, h - 4, 3, 0x7F000000 | AppConfig.fontColor1); // left
            ConfigLoader.drawArrow(g, w + 6, h - 4, 4, 0x7F000000 | AppConfig.fontColor1); // right
        }

    }

    /**
     * Returns the index of the current file in the file list, or -1 if it is not listed.
     */
    private int indexInFileList() {

        // Linear scan by equals; with duplicate names the first match wins.
        int originalIndex = -1;

        for (int i = 0; i < fileList.size(); i++) {

            String name =
                    (String) fileList.get(i);

            if (name.equals(fileName)) {

                originalIndex = i;

                break;

            }

        }

        return originalIndex;

    }

    /**
     * 显示下一张图片
     */
    private void showNextImage() {

        int originalIndex = indexInFileList();

        // A file no longer in the list (Open has listed another folder since) is followed by the
        // list's first entry, and the search ends after its last one, which the wrap never passes.
        if (originalIndex < 0) {
            fileIndex = -1;
            originalIndex = fileList.size();
        }

        // Searches forward from fileIndex and wraps to 0 past the end. It opens the first name
        // with one of the four extensions, compared exactly as written. The search stops without
        // opening anything on reaching originalIndex: for 5 entries at index 3 it checks 4, 0, 1,
        // 2.
        fileIndex++;

        while (originalIndex != fileIndex) {

            fileIndex = (fileIndex > fileList.size() - 1) ? 0 : fileIndex;

            String fileName = (String) fileList.get(fileIndex);

            String extension = StringUtils.getExtension(fileName);

            if (extension.equals(".png") || extension.equals(".gif") || extension.equals(".jpg") || extension.equals(".jpeg")) {

                // open recomputes fileIndex for the newly opened file, and the loop ends here.
                open(fileName, (byte) 0);

                break;

            } else {
                fileIndex++;
            }

        }

    }

    /**
     * 显示上一张图片
     */
    private void showPrevImage() {

        // Starts from the stored fileIndex rather than a fresh lookup.
        int originalIndex = fileIndex;

        // A file no longer in the list is preceded by the list's last entry, and the search ends
        // after its first one: its old index may lie past the end of the new list.
        if (indexInFileList() < 0) {
            fileIndex = fileList.size();
            originalIndex = -1;
        }

        fileIndex--;

        // Searches backward and wraps to the last entry below 0: for 5 entries at index 1 it
        // checks 0, 4, 3, 2 and stops at 1.
        while (originalIndex != fileIndex) {

            fileIndex = (fileIndex < 0) ? fileList.size() - 1 : fileIndex;

            String fileName = (String) fileList.get(fileIndex);

            String extension = StringUtils.getExtension(fileName);

            // Accepts the same four extensions as showNextImage.
            if (extension.equals(".png") || extension.equals(".gif")) {

                open(fileName, (byte) 0);

                break;

            } else if (extension.equals(".jpg") || extension.equals(".jpeg")) {

                open(fileName, (byte) 0);

                break;

            } else {
                fileIndex--;
            }

        }

    }

    /**
     * 处理图像的拖动
     */
    public final boolean pointerReleased(int x, int y) {

        // A drag shifts the image by the press position minus the release position: a press at
        // x=100 and a release at x=60 add 40 to imageX.
        if (super.pointerReleased(x, y)) {
            return true;
        }

        // A gesture that starts or ends in the footer band is not treated as a drag.
        if (hasFooter && ((y > getHeight() - getFooterHeight()) || (pressY > getHeight() - getFooterHeight()))) {
            return false;
        }

        int yMoved = pressY - y;
        int xMoved = pressX - x;

        imageX += xMoved;
        imageY += yMoved;

        return true;

    }

    /**
     * 处理所有菜单事件
     */
    public final void onCommand(ActionSource source, MenuCommand menuCommand, Object[] args) {
        // Menu items are identified by their label text, compared against the same localized
        // strings used to build them.
        String label = menuCommand.getLabel();
        if (source instanceof ButtonGroup) {

            if (label.equals(MainMenu.openCommand.getLabel())) {

                // Opens the file browser as a popup hosted by this view and lists the last opened
                // folder.
                AppCore.canvas.openPopup(FileBrowser.getInstance((DisplayHost) null, (AppCore) this));

                FileBrowser.getInstance((DisplayHost) null, (AppCore) null).navigateTo(AppConfig.lastOpenDir, (byte) 1);

            } else if (label.equals(MainMenu.closeCommand.getLabel())) {

                release();
                // Releases the images before the main menu replaces this screen.
                AppCore.canvas.setScreen(new MainMenu());

            } else if (label.equals(LocalizedStrings.get("Restore"))) {

                // Dropping the scaled copy makes paint fall back to image at the current
                // imageX/imageY, which are not recentred.
                scaledImage = null;

                markDirty();
                AppCore.repaintCanvas();

            } else if (label.equals(LocalizedStrings.get("Fit Screen"))) {

                if (image == null) {
                    return;
                }

                try {

                    // The old scaled copy is dropped before scaling so its memory can be
                    // reclaimed. Any Throwable, including OutOfMemoryError, is swallowed and
                    // leaves scaledImage null.
                    scaledImage = null;

                    scaledImage = StringUtils.scaleImage(image, getWidth(), getHeight());

                    // Centres the scaled copy the same way open centres the original.
                    imageX = (getWidth() - scaledImage.getWidth()) >> 1;
                    imageY = getY() + ((getHeight() - scaledImage.getHeight()) >> 1);

                    markDirty();
                    AppCore.repaintCanvas();

                } catch (Throwable t) {
                }

            } else if (label.equals(LocalizedStrings.get("Set Wallpaper"))) {

                // Animated GIFs cannot be set as wallpaper; for other files, only the file name is
                // stored in backgroundImage.
                if (softDecoded) {

                    showMessage(LocalizedStrings.get("cant't apply soft decode image!"));

                } else {

                    AppConfig.backgroundImage = fileName;
                    showMessage(LocalizedStrings.get("Success"));

                }

            }

        } else if (source instanceof FileViewForm) {

            // the sibling file chosen with the Delete key opens in the reader of its type
            FileBrowser.getInstance((DisplayHost) null, (AppCore) null).openFile((byte) 0, (String) args[0], fileList);

        }

    }

    /* Stub. */
    public final void paintContent() {
    }

    public final void run() {

        if (softDecoder != null) {
            return;
        }

    }

    /**
     * Reports true while the parent is animating or an animated GIF decoder is held.
     */
    public final boolean isAnimating() {

        if (super.isAnimating())
            return true;

        if (softDecoder != null)
            return true;

        return false;

    }

    /**
     * Each call moves to the decoder's next frame and recentres it. If nextFrame returns null, the
     * previous frame stays in image. The return value stays true for as long as a decoder is held.
     */
    public final boolean animate() {

        if (super.animate()) {
            return true;
        }

        if (softDecoder != null) {
            if ((image = softDecoder.nextFrame()) != null) {
                imageX = (getWidth() - image.getWidth()) >> 1;
                imageY = getY() + ((getHeight() - image.getHeight()) >> 1);
            }
        }

        if (softDecoder != null) {
            return true;
        }

        return false;

    }

}
