package com.briviza.services.portfolio.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A version of TextView that limits its lines to the available height, hides itself
 * when it has no text, and always applies antialiasing and subpixel text rendering.
 */
public class SmartTextView extends TextView {

  public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public SmartTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SmartTextView(Context context) {
    super(context);
    init();
  }

  /**
   * Configures the SmartTextView with whatever standard settings we want.
   */
  private void init()
  {
    // these paint settings force subpixel text and antialiasing on, regardless of what we set in xml
    int flags = getPaintFlags(); 
    // OR keeps any flags already set and only adds these two.
    flags |= Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
    setPaintFlags(flags);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int rawHeight = MeasureSpec.getSize(heightMeasureSpec);
    
    final int lineHeight = getLineHeight();
    final float lineSpacing = getLineSpacingExtra();

    // Example: height 100, spacing 4, line height 26 gives 104 / 26 = 4.0 lines; a fraction is
    // truncated below.
    final float lineCount = (rawHeight + lineSpacing) / lineHeight;

    // An UNSPECIFIED height (in a scrolling parent, say) sets no limit. Otherwise exactly one
    // line leaves max lines unchanged; under one hides the view but keeps its space, until a
    // later measure has room for a line again.
    final boolean limited = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
    if (limited && lineCount > 1) {
      setMaxLines((int) lineCount);
    } else if (limited && lineCount < 1) {
      setVisibility(View.INVISIBLE);
    }
    if ((!limited || lineCount >= 1) && getVisibility() == View.INVISIBLE) {
      setVisibility(View.VISIBLE);
    }
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  @Override
  public void setText(CharSequence text, BufferType type) {
    super.setText(text, type);
    
    // Null and zero-length text both count as empty.
    boolean isEmpty = text == null || text.length() == 0;

    if(isEmpty) {
      // GONE also releases the view's layout space; new text makes it VISIBLE again, even after
      // onMeasure hid it.
      setVisibility(View.GONE);
    }
    else {
      setVisibility(View.VISIBLE);
    }    
    
    // Forces a new measure so the line limit is recomputed for the new text.
    requestLayout();
  }
}
