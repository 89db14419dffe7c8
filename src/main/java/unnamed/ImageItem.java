/*
 * Shows one image, sized from an explicit size, from the loaded image, or by a 12 by 12 default.
 * paint fetches the image from LruCache by key on demand and draws a rounded placeholder until it
 * is there. computeBounds places the entry against the shared freeSpace cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.veltenia.anyview.FontLayout;

/**
 * 只负责显示图片，按照本身的尺寸计算大小
 *
 */
public final class ImageItem extends ListEntry{


	private Image image = null;

	private String imageKey = null;

	private short[] size = null;
	
	public ImageItem(){
	}
	
	public ImageItem(String imageKey){
		this.imageKey = imageKey;
	}
	
	/**
	 * 绘制图片，图片未取到时画占位框
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void paint(Graphics g, final int x, final int y) {
		
		// Nothing is drawn without an image or key, or when an explicit size has width at most 0
		// and a negative height.
		if(this.image == null && imageKey == null){
			return ;
		}else{
			if(size != null){
				if(size[0] <= 0 && size[1]<0){
					return ;
				}
			}
		}
		
		int xx = this.getX()-x;
		int yy = this.getY()-y;
		
		g.setClip(xx, yy, this.getWidth(), this.getHeight());
		if(isFocused()){
			g.setColor(ConfigLoader.selectionColor);
			g.fillRect(xx, yy, this.getWidth(), this.getHeight());
		}
		if(this.image == null){
			// The lookup repeats on each paint until the cache returns the image, which is then
			// kept.
			this.image = (Image) LruCache.getInstance().get(imageKey);
		}
		if(this.image == null){
			g.setColor(ConfigLoader.placeholderColor);
			g.fillRoundRect(xx, yy, this.getWidth(), this.getHeight(), 5, 5);
		}else{
			g.drawImage(this.image, xx, yy, Graphics.TOP|Graphics.LEFT);
		}
		ActionSource.clipToScreen(g);//因为会修改了剪切区域，所以会在一定的时候恢复
		
	}
	
	public final void computeBounds(int[] freeSpace, int freeAreaWidth){
		
		int w = 12;
		int h = 12;
		if(this.size != null ){
			w = this.size[0];
			h = this.size[1];
		}else if(this.image != null){
			w = this.image.getWidth();
			h = this.image.getHeight();
		}
		// Only the width is clamped to the area; the height is kept.
		if(w > freeAreaWidth){
			w = freeAreaWidth;
		}
		this.setWidth(w);
		this.setHeight(h);
		this.setOffsetX(freeSpace[0]);
		this.setOffsetY(freeSpace[1]);
		
		int left = freeSpace[0];
		int top = freeSpace[1];
		int lineHeight = freeSpace[3];
		if ( freeSpace[2] < w) {//该换行了
						
			this.setOffsetY(freeSpace[1]+freeSpace[3]+FontLayout.rowPadding);//这个必须和button的固定行距一样
			this.setOffsetX(FontLayout.spacing);
			
			freeSpace[0] = FontLayout.spacing + w;
			freeSpace[1] = top+lineHeight;
			freeSpace[2] = freeAreaWidth - w;
			freeSpace[3] = h ;
			
		} else {
			// On the same row, with x 20, w 30 and freeAreaWidth 200, the cursor moves to 50 plus
			// spacing and 150 px remain.
			freeSpace[0] += w + FontLayout.spacing;
			
			freeSpace[1] = top;
			freeSpace[2] = freeAreaWidth - w - left ;
			freeSpace[3] = h ;
		}
		if(bottomPadding >= 0){
			freeSpace[0] = FontLayout.spacing;
			freeSpace[1] = freeSpace[1]+freeSpace[3]+FontLayout.rowPadding+bottomPadding;
			freeSpace[2] = freeAreaWidth;
			freeSpace[3] = 1;
		}
		
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final String getImageKey() {
		return imageKey;
	}

	public final short[] getSize() {
		return size;
	}

	public final void setExplicitSize(int width, int height) {
		// Values outside the short range wrap when cast.
		this.size = new short[]{
				(short)width,(short)height
		};
	}
	

}
