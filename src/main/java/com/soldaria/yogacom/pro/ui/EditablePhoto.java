/*
 * Shows a square view holding an image cut to a circle, or a placeholder drawable when no bitmap
 * is set. onMeasure makes the view square, and onDraw draws a cached bitmap that createFramedPhoto
 * builds from whichever source is present. setImage and setPlaceholder each drop that cache and
 * invalidate, so the next draw rebuilds it.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class EditablePhoto extends View {

	private Bitmap image;
	private Bitmap framedPhoto;
	private Drawable placeholder;

	public EditablePhoto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unconstrainedWidth = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int unconstrainedHeight = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);

		// Both sides take the smaller default size, so 300 by 200 becomes 200 by 200.
		int smallest = Math.min(unconstrainedHeight, unconstrainedWidth);
		setMeasuredDimension(smallest, smallest);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (placeholder != null || image != null) {
			// Built on the first draw after an image or placeholder is set, and reused until the next.
			if (framedPhoto == null) {
				createFramedPhoto(Math.min(getWidth(), getHeight()));
			}

			canvas.drawBitmap(framedPhoto, 0, 0, null);
		}
	}

	private void createFramedPhoto(int widthHeight) {
		Drawable img =null;
		// A set bitmap takes precedence over the placeholder.
		if (image != null) {
			img = new BitmapDrawable(image);
		} else {
			img = placeholder;
		}

		framedPhoto = Bitmap.createBitmap(widthHeight, widthHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(framedPhoto);

		RectF frame = new RectF(0, 0, widthHeight, widthHeight);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFF0000);
		// Corner radii equal to the full side turn the frame into a filled circle. Its red color
		// is never seen; only its coverage is used as the mask.
		canvas.drawRoundRect(frame, widthHeight, widthHeight, paint);

		// clip the image to the round frame drawn above
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		img.setBounds(0, 0, widthHeight, widthHeight);
		// On restore, the layer holding the image is composited with SRC_IN, so image pixels
		// survive only where the circle is opaque.
		canvas.saveLayer(frame, paint, Canvas.ALL_SAVE_FLAG);
		img.draw(canvas);
		canvas.restore();
	}

	public void setImage(Bitmap image) {
		this.image = image;
		framedPhoto = null;
		invalidate();
	}
	
	public void setPlaceholder(Drawable dr){
		this.placeholder = dr;
		framedPhoto = null;
		invalidate();
	}
}
