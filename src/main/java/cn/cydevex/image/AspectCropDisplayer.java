/*
 * Crops a loaded bitmap around its centre to the target view's aspect ratio, then shows it as a
 * rounded drawable using the corner radius and margin inherited from RoundedBitmapDisplayer. The
 * ratios are compared by cross-multiplying the view and bitmap sizes. If creating the cropped
 * bitmap fails, the view is left with no drawable.
 */
package cn.cydevex.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * 按视图宽高比居中裁剪图片后显示
 */
public class AspectCropDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
	public AspectCropDisplayer(int roundedPixels) {
		super(roundedPixels);
	}
	@Override
	public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, LoadedFrom loadedFrom) {
		if (!(imageAware instanceof com.nostra13.universalimageloader.core.imageaware.ImageViewAware)) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}
		Bitmap roundedBitmap = null;
		final int viewWidth	= imageAware.getWidth();
		final int viewHeight = imageAware.getHeight();
		int srcWidth =  bitmap.getWidth();    //获取位图的宽
		int srcHeight = bitmap.getHeight();    //获取位图的高
		// Cross-multiplying compares the ratios without dividing. For a 100x100 view and a 200x100
		// bitmap, nw is 10000 and nh is 20000, so nh is larger. The scale is 0.5, deltaX is 50 and
		// w is 100, which keeps the middle 100x100 square.
		int nw = viewWidth*srcHeight;
		int nh = viewHeight*srcWidth;
		int w = srcWidth;
		int h = srcHeight;
		int deltaX = 0;
		int deltaY = 0;
		// A zero view side makes the product zero, so the whole bitmap is used. Equal products
		// mean the ratios already match.
		if(nw * nh!=0 && nw!=nh){
			if(nh>nw){
				// 图片比视图宽，裁掉左右两边
				float scale = (float)nw / nh;
				deltaX = (int) (srcWidth * (1-scale) / 2);
				w = (int) (srcWidth * scale);
			}else{
				// 图片比视图高，裁掉上下两边
				float scale = (float)nh / nw;
				deltaY = (int) (srcHeight * (1-scale) / 2);
				h = (int) (srcHeight * scale);
			}
		}
		try {
			roundedBitmap = Bitmap.createBitmap(bitmap,deltaX, deltaY, w, h);
		} catch (OutOfMemoryError e) {
			// 裁剪失败时清空图片
		} catch (IllegalArgumentException e) {
			// 裁剪失败时清空图片
		} finally {
			// Running this in finally means the view is always updated: it gets the cropped
			// rounded drawable, or null after either caught failure.
			imageAware.setImageDrawable(roundedBitmap == null ? null : new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable(roundedBitmap, this.cornerRadius, this.margin));
		}
	}
}
