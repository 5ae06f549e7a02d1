/*
 * ImageView that shows a BitmapTask's image, optionally blurred, and can measure itself as a
 * square. setPicture resets all state when the task or blur flag changes, shows the thumbnail in
 * blurred mode or the task's bitmap otherwise, and may subscribe to the task. When the task
 * reports success, onBitmapReady shows the task's placeholder bitmap, blurring it on a background
 * thread first when blurred is set. Detaching from the window resets the view, which recycles any
 * blurred bitmap and unsubscribes from the task.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.AsyncRunner;
import cn.cydevex.util.image.DrawableUtils;
import cn.cydevex.util.Logger;

/**
 * 图片视图，支持展示网络图片和本地图片。
 * 
 * 1、视图加载可以选择是否模糊
 * 2、可指定是否为正方形。正方形则边长取宽高中的较小者
 * 
 */
public class PictureView extends ImageView implements BitmapTask.OnBitmapReadyListener {

	private BitmapTask picture;
	private boolean blurred;
	private boolean square;
	private Bitmap blurredBitmap;
	private Bitmap localBitmap;
	/**
	 * 等待加载完成的图片任务
	 */
	private BitmapTask pendingPicture;

	public PictureView(Context context) {
		this(context, null);
	}

	public PictureView(Context context, AttributeSet attr) {
		super(context, attr);
		this.readAttributes(attr);
		this.setPictureScaleType(ScaleType.CENTER_CROP);
	}
	
	private void clearPending(){
		if(this.pendingPicture!=null){
			this.pendingPicture.removeListener(this);
			this.pendingPicture = null;
		}
	}

  	/**
  	 * The blur runs off the main thread. By the time it ends, reset may have cleared blurred, so
  	 * the result is recycled instead of shown.
  	 */
  	private void blurAndShow(final Bitmap source){
		new AsyncRunner(){

			@Override
			protected Void doInBackground(Void... params) {
				blurredBitmap = DrawableUtils.blur(source, 50, false);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(!blurred){
					Logger.info("has clear when blur finish");
					recycleBlurred();
					//已经清空
				}else{
					if(blurredBitmap!=null) PictureView.this.setImageBitmap(blurredBitmap);
				}
			}
		}.executeCompat();
	}

	private void readAttributes(AttributeSet attr) {
		if (attr != null) {
			TypedArray ta = this.getContext().obtainStyledAttributes(attr,
					ResourceIds.Styleable.PictureView);
			this.square = ta.getBoolean(
					ResourceIds.Styleable.PictureView_square, false);
			ta.recycle();
		}
	}

	/**
	 * The image is cleared before the blurred bitmap is recycled, so the view is never left
	 * drawing a recycled bitmap.
	 */
	private void reset() {
		blurred = false;
		picture = null;
		localBitmap = null;
		this.setImageBitmap(null);
		recycleBlurred();
		this.clearPending();
	}

	private void recycleBlurred() {
		if (blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}
	}

	/**
	 * With blurred set, localBitmap is cleared after blurring starts. Otherwise it stays set, and
	 * setPicture takes that as a sign not to replace it with the task's bitmap.
	 */
	private void setLocalFileImage(BitmapTask bt){
		localBitmap = bt.getPlaceholder();
		if(localBitmap!=null){
			if(blurred){
				this.blurAndShow(localBitmap);
				localBitmap = null;
			}else{
				PictureView.this.setImageBitmap(localBitmap);
			}
		}
	}
	
	public void setPicture(BitmapTask picture, boolean blurred) {
		// The same task with the same flag does nothing, so repeated binds don't restart loading
		// or flicker.
		if (this.picture != picture || this.blurred != blurred) {
			this.reset();
			this.picture = picture;
			this.blurred = blurred;
			if(picture!=null){
				if(picture.isFailed()){
					setLocalFileImage(picture);
				}else if(picture.isLoaded()){
					this.pendingPicture = picture;
					picture.addListener(this);
					picture.setLoading(false);
				}
				if (this.blurred) {
					// 模糊化显示缩略图(如果有)
					this.setImageBitmap(picture.getThumbnail());
				} else {
					// A placeholder already shown for a failed task is kept instead of being
					// replaced by getBitmap.
					if (this.localBitmap==null) {
						this.setImageBitmap(picture.getBitmap());
					}
				}
			}
		}
	}

	@Override
	public void onBitmapReady(BitmapTask bt, boolean succeeded, int error,
			String message) {
		// Failure reports are ignored, and the listener stays registered until reset.
		if(succeeded){
			//加载成功，显示图片并取消监听
			setLocalFileImage(bt);
			this.clearPending();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.reset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!this.square) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
		// For example, a width of EXACTLY 300 with a height of AT_MOST 500 gives 300x300. An
		// UNSPECIFIED width with a height of EXACTLY 200 gives 200x200.
		if (wMode != hMode) {
			if (wMode == View.MeasureSpec.UNSPECIFIED) {
				width = height;
			} else if (hMode == View.MeasureSpec.UNSPECIFIED) {
				height = width;
			} else {
				width = height = Math.min(width, height);
			}
		} else {
			width = height = Math.min(width, height);
		}
		setMeasuredDimension(width, height);
	}

	public void setData(BitmapTask picture) {
		this.setPicture(picture, false);
	}

	/**
	 * The way for callers to change the scale type, since setScaleType is marked deprecated for
	 * outside use; the constructor uses it to default to CENTER_CROP.
	 */
	public void setPictureScaleType(ScaleType scaleType) {
		super.setScaleType(scaleType);
	}

	/**
	 * 不给外界使用该方法
	 */
	@Override
	@Deprecated
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(scaleType);
	}

}
