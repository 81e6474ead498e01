package com.briviza.services.portfolio.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round button behind the pin icon: a filled circle, as large as the view allows, centred in
 * it. The circle darkens while the button is pressed and fades while it is disabled. The color
 * comes from the theme through {@link #setColor(int)}; it is white until then.
 */
public class CircleButton extends View
{
	/** Part of black mixed into the color while pressed */
	private static final float PRESSED_DARKEN = 0.2f;
	/** Alpha factor while disabled */
	private static final float DISABLED_ALPHA = 0.4f;

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int _color = Color.WHITE;

	public CircleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_paint.setStyle(Paint.Style.FILL);
		setClickable(true);
		setFocusable(true);
	}

	/**
	 * @param color ARGB color of the circle
	 */
	public void setColor(int color)
	{
		_color = color;
		invalidate();
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// The fill depends on the pressed and enabled states.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		final float radius = Math.min(contentWidth, contentHeight) / 2f;
		if (radius <= 0)
		{
			return;
		}

		int color = _color;
		if (isPressed())
		{
			color = Color.argb(Color.alpha(color),
					(int) (Color.red(color) * (1 - PRESSED_DARKEN)),
					(int) (Color.green(color) * (1 - PRESSED_DARKEN)),
					(int) (Color.blue(color) * (1 - PRESSED_DARKEN)));
		}
		if (!isEnabled())
		{
			color = Color.argb((int) (Color.alpha(color) * DISABLED_ALPHA), Color.red(color), Color.green(color),
					Color.blue(color));
		}
		_paint.setColor(color);

		canvas.drawCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f, radius, _paint);
	}
}
