/*
 * Draws its shape twice, first filled and then outlined, each time with its own Paint copied from
 * the drawable's default paint at construction.
 */
package k.k.maruichi.Maruichi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * 塗りの色と枠線 (色、太さ) を持つ ShapeDrawable
 */
public class CustomShapeDrawable extends ShapeDrawable {

	private final Paint fillPaint;
	private final Paint strokePaint;

	public CustomShapeDrawable(Shape shape, int fillColor, int strokeColor, int strokeWidth) {
		super(shape);
		fillPaint = new Paint(getPaint());
		fillPaint.setColor(fillColor);
		strokePaint = new Paint(getPaint());
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(strokeColor);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The paint argument is not used; drawing the fill before the stroke puts the outline on
		// top.
		shape.draw(canvas, fillPaint);
		shape.draw(canvas, strokePaint);
	}
}
