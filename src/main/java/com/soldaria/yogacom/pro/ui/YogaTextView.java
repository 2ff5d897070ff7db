/*
 * Text view that draws its text curved along the upper half of an oval, in a fixed color, bold and
 * at 13 dp, in place of the usual TextView drawing.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class YogaTextView extends TextView {

	private float mDensity;
	private Path mPath = new Path();

	public YogaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize((int) (13 * mDensity));
		mPaint.setColor(Color.rgb(143, 36, 94));
		mPaint.setFakeBoldText(true);
		
		final int textWidth = 120;
		final int textHeight = 120;
		
		int shift = (int) (20 * mDensity);
		// The oval spans 120 by 120 dp, moved down by 20 dp; at density 2 that is (0, 40) to (240,
		// 280).
		RectF bounds = new RectF(0, shift, (int) (textWidth * mDensity), (int) ((20 + textHeight) * mDensity));
		// draw the text along the upper half of the oval
		mPath.reset();
		// The arc starts at the oval's left point and sweeps 180 degrees clockwise over the top to
		// its right point.
		mPath.addArc(bounds, 180, 180);
		canvas.drawTextOnPath(getText().toString(), mPath, 0, 0, mPaint);
	}

}
