/*
 * Stand-in for CircleView (com.github.pavlospt), which is not served: a View that draws a filled
 * circle with its title and, below it, its subtitle, at the sizes set.
 */
package com.github.pavlospt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String titleText = "";
    private String subtitleText = "";
    private float titleSize = 60f;
    private float subtitleSize = 30f;
    private float titleSubtitleSpace = 20f;

    /**
     * Only View reads attrs here, so titles, colours and sizes set in XML are ignored, whereas the
     * library's CircleView reads them from its own attributes.
     */
    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.GRAY);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public String getTitleText() { return titleText; }

    public void setTitleText(String title) { titleText = title; invalidate(); }

    public String getSubtitleText() { return subtitleText; }

    public void setSubtitleText(String subtitle) { subtitleText = subtitle; invalidate(); }

    public int getFillColor() { return fill.getColor(); }

    public void setFillColor(int color) { fill.setColor(color); invalidate(); }

    public void setTitleSize(float size) { titleSize = size; invalidate(); }

    public void setSubtitleSize(float size) { subtitleSize = size; invalidate(); }

    public void setTitleSubtitleSpace(float space) { titleSubtitleSpace = space; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, fill);
        text.setTextSize(titleSize);
        canvas.drawText(titleText == null ? "" : titleText, cx, cy, text);
        text.setTextSize(subtitleSize);
        canvas.drawText(subtitleText == null ? "" : subtitleText, cx, cy + Math.min(titleSubtitleSpace + subtitleSize, radius * 0.75f), text);
    }
}
