/*
 * Paints a translucent filled segment across the bottom of the view: the arc from 25° to 155°,
 * measured clockwise from the right-hand side, of an oval that fills the clip bounds, closed by
 * its chord, in a skin colour set once at construction.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.walkietalkie.R;

public class HalfOvalLayout extends View {
	Paint mPaint;
	
	public HalfOvalLayout(Context context) {
		super(context);
		init();
	}

	public HalfOvalLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HalfOvalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect clipBound = canvas.getClipBounds();
		RectF oval = new RectF(0, 0, clipBound.right, clipBound.bottom);
		// With useCenter false and the paint's default fill style, only the region between the arc
		// and its chord is filled.
		canvas.drawArc(oval, 25, 130, false, mPaint);
		
		super.onDraw(canvas);
	}

}
