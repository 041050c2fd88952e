/*
 * Draws a short red string near the upper-right corner of a line's box as a line background,
 * beside the day's own text. It borrows the Paint it is given and puts the colour and text size
 * back afterwards.
 */
package com.renvorio.mdcoder.decorator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;

public class TitleSpan implements LineBackgroundSpan {

    public final String title;

    public TitleSpan(String title){
        this.title = title;
    }

    @Override
    public void drawBackground(
            Canvas canvas, Paint paint,
            int left, int right, int top, int baseline, int bottom,
            CharSequence charSequence,
            int start, int end, int lineNum
    ) {
        int oldColor = paint.getColor();
        float oldSize = paint.getTextSize();
        paint.setColor(Color.RED);
        // Shrinks the text to 80%, so 40px becomes 32px.
        paint.setTextSize(0.8f*oldSize);

        Rect bounds = new Rect();
        paint.getTextBounds(title,0,title.length(),bounds);
        int width = bounds.width();
        // x is inset from the right edge by the text width plus 10% of the box width, so left=0,
        // right=100 and width 30 give x=60. y is the baseline at 10% below top, and the glyphs
        // rise from there.
        canvas.drawText(
                title,
                right - width - (0.1f*(right-left)),
                top + (0.1f*(bottom-top)),
                paint
        );

        // The same Paint is used for the rest of the line's drawing, so the changed colour and
        // size must not leak.
        paint.setColor(oldColor);
        paint.setTextSize(oldSize);
    }
}
