/*
 * Draws a progress ring with two centred lines of text, recomputing the geometry from the view's
 * current size on every onDraw. Each setter stores its value and calls invalidate, so the setters
 * can be called in any order and the next draw shows them all. A grey full circle is always drawn,
 * and the coloured arc over it is drawn only while max is above zero.
 */
package com.selvirex.sofawars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by progress/max, with a title and a subtitle centred
 * inside. Text sizes are in pixels.
 */
public class CircularProgressBar extends View {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max, progress, titleSize = 40, subTitleSize = 24;
    private String title = "", subTitle = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        invalidate();
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
        invalidate();
    }

    public void setSubTitleSize(int subTitleSize) {
        this.subTitleSize = subTitleSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        // The stroke is centred on the oval, so taking off half of it keeps the ring inside the
        // view. At 240x120 the stroke is 10 and the radius 55, so the outer edge reaches 60 from
        // the centre, the full half-height.
        float radius = Math.min(cx, cy) - stroke / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        ring.setStrokeWidth(stroke);
        ring.setColor(Color.DKGRAY);
        canvas.drawArc(oval, 0, 360, false, ring);
        if (max > 0) {
            ring.setColor(Color.rgb(0x33, 0xB5, 0xE5));
            // The sweep starts at -90, the top, and runs clockwise. Progress 30 of max 120 gives
            // 90 degrees, ending at three o'clock; progress 150 is clamped to 120 for a full
            // circle, and a negative value draws nothing.
            canvas.drawArc(oval, -90, 360f * Math.max(0, Math.min(progress, max)) / max, false, ring);
        }
        // The title's baseline sits so that title and subtitle together are centred vertically.
        float top = cy - (titleSize + subTitleSize) / 2f;
        text.setTextSize(titleSize);
        // Treats 0.8 of each size as lying above the baseline. With cy 60 and sizes 40 and 24, top
        // is 28, the title baseline is 60 and the subtitle baseline is 87.2.
        canvas.drawText(title, cx, top + titleSize * 0.8f, text);
        text.setTextSize(subTitleSize);
        canvas.drawText(subTitle, cx, top + titleSize + subTitleSize * 0.8f, text);
    }

}
