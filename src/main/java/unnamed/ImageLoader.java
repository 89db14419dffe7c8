/*
 * Loads images for a queue of ImageItems one at a time, always taking the head of the pending
 * Vector and handing each result, or null, to owner.setItemImage. loadNext resolves the head's key
 * against owner.pageUrl. An http URL is served from LruCache or fetched through a ResponseLoader
 * on the TaskQueue; any other URL is read and decoded at once. Network responses come back through
 * accept. currentRequest blocks a second concurrent load and filters out responses from other or
 * cancelled requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 图片异步加载器。
 */
public final class ImageLoader implements ResponseListener {
    private AppCore owner = null;
    private byte[] imageData = null;
    private Vector pending = null;
    private ResponseLoader currentRequest = null;


    public ImageLoader(AppCore owner, Vector imageItems) {
        this.owner = owner;
        pending = imageItems;
    }

    /**
     * 筛选数据。
     */
    public final boolean accept(ResponseLoader req, int code, String msg) {
        // Code 20 only stores the body of the current request; decoding waits for code 21. Every
        // path returns false.
        if (code == 20) {
            if (req != currentRequest) {
                return false;
            }
            imageData = req.responseBody;
            return false;
        }
        if (code == 17) {
            return false;
        }
        if (code == 21) {
            if (req != currentRequest) {
                return false;
            }
            if (pending == null || pending.size() <= 0) {
                return false;
            }

            // Cleared before decoding so that loadNext can start the next item afterwards.
            currentRequest = null;

            // 显示图片
            ImageItem item = (ImageItem) pending.elementAt(0);
            pending.removeElementAt(0);
            Image image = null;
            try {
                // 从字节数据创建图片
                image = Image.createImage(imageData, 0, imageData.length);

                // 缓存图片
                LruCache.getInstance().put(req.url, image, true);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (java.lang.OutOfMemoryError e) {

            } finally {
                // Runs whether decoding worked or not, including on OutOfMemoryError, so the
                // already-removed item is always handed over, with a null image on failure.
                imageData = null;
                owner.setItemImage(item, image);
            }
        }

        return false;
    }

    /**
     * 加载下一个图片。
     */
    public final void loadNext() {
        // At most one network request is in flight; while currentRequest is set, further calls do
        // nothing until accept clears it.
        if (owner == null || currentRequest != null || pending == null || pending.size() <= 0) {
            return;
        }

        ImageItem item = (ImageItem) pending.elementAt(0);

        // 如果不存在下一张图片，加载结束
        if (item == null) {
            return;
        }

        // 得到图片的绝对 URL 地址
        String absoluteImageUrl = UrlResolver.resolveUrl(owner.pageUrl, item.getImageKey());
        if (absoluteImageUrl == null) {
            // Handed over without an image, so the items after it still load.
            pending.removeElementAt(0);
            owner.setItemImage(item, null);
            return;
        }

        // 如果是网络图片，注册一个加载任务
        if (absoluteImageUrl.toLowerCase().startsWith("http://")) {
            // 判断图片是否在缓存之中
            Image image = (Image) LruCache.getInstance().get(absoluteImageUrl);
            if (image != null) {
                pending.removeElementAt(0);
                owner.setItemImage(item, image);
                return;
            }

            // 图片不在缓存之中，加入下载队列
            currentRequest = new ResponseLoader(absoluteImageUrl, this);
            // The head stays in pending until accept handles the response for this request.
            TaskQueue.getInstance().add(currentRequest);
        } else {
            // jar://, rms:// and file:// images are read synchronously. The item is removed even
            // when decoding fails.
            Image image = null;
            // The http check is case-insensitive, so every other scheme, including https, takes
            // this synchronous path.
            try {
                byte[] bytes = StringUtils.fetch(absoluteImageUrl);

                // 从字节数据创建图片
                image = Image.createImage(bytes, 0, bytes.length);

                // 缓存图片
                LruCache.getInstance().put(absoluteImageUrl, image, true);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (java.lang.OutOfMemoryError e) {

            } finally {
                imageData = null;
                pending.removeElementAt(0);
                owner.setItemImage(item, image);
            }
        }
    }

    public final void cancel() {
        if (currentRequest != null) {
            // Marks the in-flight loader cancelled and forgets it, so a later response fails the
            // identity check in accept. pending is the Vector passed to the constructor, so the
            // caller's Vector is emptied too; setting it to null makes loadNext return at once.
            currentRequest.cancelled = true;
            currentRequest = null;
        }

        if (pending != null) {
            pending.removeAllElements();
            pending = null;
        }
    }
}
