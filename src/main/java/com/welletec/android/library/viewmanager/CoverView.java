package com.welletec.android.library.viewmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welletec.android.library.FatAppActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a cover bitmap scaled and rotated by an image matrix to fit the view. A CoverUpdater
 * registered in renderCallbacks refits it on orientation changes.
 */
public final class CoverView
		extends ImageView
{
	/**
	 * The size of this view, as of the last size change.
	 */
	int viewWidth, viewHeight;
	/**
	 * True if the CoverView is currently added to the view manager.
	 */
	boolean attached;
	/**
	 * The size the cover image is fitted to the view at.
	 */
	private ScreenSize imageSize;
	/**
	 * The size of the loaded bitmap.
	 */
	private ScreenSize bitmapSize;
	/**
	 * A handle to the ViewManager that owns this view.
	 */
	private ViewManager manager;
	/**
	 * A handle to the bitmap object currently loaded into this view.
	 */
	private Bitmap bitmap;
	/**
	 * A handle to a Runnable object that updates this view when the screen geometry changes.
	 */
	private Runnable updater;

	/**
	 * Loads the cover image, picking the hi-res variant when the screen is large enough.
	 */
	public CoverView(FatAppActivity activity, CoverSource coverSource) {
		super(activity);
		this.manager = activity.mViewManager;
		this.setScaleType(ImageView.ScaleType.MATRIX);
		this.setBackgroundColor(Color.BLACK);
		this.imageSize = new ScreenSize(coverSource.size);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final ScreenSize screenSize = new ScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
		
		String fileName = null;
		boolean hiRes = coverSource.suffix1x == null;
		if (!hiRes && coverSource.suffix2x != null) {
			// Both screen sides must be at least 1.5 times the @1x size. For example, 800x480
			// against 480x320 gives 1.67 and 1.5, so @2x is used. A null suffix2x forces @1x; a
			// null suffix1x forces @2x.
			float l_ratio = (float)screenSize.longSide / this.imageSize.longSide;
			float s_ratio = (float)screenSize.shortSide / this.imageSize.shortSide;
			hiRes = l_ratio >= 1.5f && s_ratio >= 1.5f;
		}
		if (hiRes) {
			// Doubling gives the @2x size, for example 960x640.
			this.imageSize.longSide *= 2;
			this.imageSize.shortSide *= 2;
			fileName = coverSource.name + coverSource.suffix2x + "." + coverSource.extension;
		} else {
			fileName = coverSource.name + coverSource.suffix1x + "." + coverSource.extension;
		}

		Bitmap bitmap = null;
		
		try {
			final InputStream is = activity.getAssets().open(fileName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			this.setImageBitmap(bitmap);
			
			// The top-left pixel colours the bars left around the fitted image.
			this.setBackgroundColor(bitmap.getPixel(0,0));
			
			this.bitmapSize = new ScreenSize(bitmap.getWidth(), bitmap.getHeight());
			// Clamped so a bitmap smaller than expected is not scaled as if it were larger. For
			// example, a 900x600 bitmap turns 960x640 into 900x600.
			this.imageSize.longSide = Math.min(this.imageSize.longSide, this.bitmapSize.longSide);
			this.imageSize.shortSide = Math.min(this.imageSize.shortSide, this.bitmapSize.shortSide);
			
			this.imageSize.orientation = this.bitmapSize.orientation;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.bitmap = bitmap;
		updater = new CoverUpdater(this);
		manager.renderCallbacks.add(updater);
	}

	
	/**
	 * Centres the bitmap with its long side horizontal, scales it to fit, then rotates and centres
	 * it in view space. The scale is the smaller side ratio, so the whole image fits. For example,
	 * an 800x480 view and a 480x320 image give min(1.67, 1.5) = 1.5.
	 */
	final void updateMatrix() {
		if (this.bitmap != null) {
			
			ScreenSize viewSize = new ScreenSize(this.viewWidth, this.viewHeight);
			
			Matrix m = new Matrix();
			
			// centre the bitmap on the origin, long side horizontal
			if ((bitmapSize.orientation & 1) == 0) {
				m.setTranslate(-bitmapSize.shortSide / 2, -bitmapSize.longSide / 2);
				m.postRotate(-90);
			} else {
				m.setTranslate(-bitmapSize.longSide / 2, -bitmapSize.shortSide / 2);
			}
			
			// scale to image size
			Matrix t = new Matrix();
			
			float scaleFactor = 0;
			
			if (viewSize.longSide * imageSize.shortSide < viewSize.shortSide * imageSize.longSide) {
				scaleFactor = (float)viewSize.longSide / imageSize.longSide;
			} else {
				scaleFactor = (float)viewSize.shortSide / imageSize.shortSide;
			}
				
			t.setScale(scaleFactor, scaleFactor);
			m.postConcat(t);
			
			// final rotate to view space
			if ((viewSize.orientation & 1) == 0) {
				m.postRotate(90);
				t.setTranslate(viewSize.shortSide / 2, viewSize.longSide / 2);
			} else {
				t.setTranslate(viewSize.longSide / 2, viewSize.shortSide / 2);
			}
			m.postConcat(t);

			this.setImageMatrix(m);
		}
	}

	public final void show() {
		this.manager.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		this.attached = true;
	}

	/**
	 * After the first call, repeated calls do nothing more: the updater, attachment and bitmap are
	 * all cleared.
	 */
	public final void hide() {
		if (this.updater != null) {
			this.manager.renderCallbacks.remove(this.updater);
		}
		if (this.attached) {
			this.attached = false;
			this.manager.removeView(this);
		}
		if (this.bitmap != null) {
			this.bitmap.recycle();
		}
		this.bitmap = null;
		this.updater = null;
	}

	@Override
	protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// Only a real size change recomputes the matrix.
		if (newWidth != oldWidth || newHeight != oldHeight) {
			this.viewWidth = newWidth;
			this.viewHeight = newHeight;
			this.updateMatrix();
		}
	}
}
