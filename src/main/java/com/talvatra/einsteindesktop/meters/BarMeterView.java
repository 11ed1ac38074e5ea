/*
 * Draws a vertical bar gauge: an outlined container with rounded top corners, a filled bar whose
 * height follows the normalised meter level, and thirteen ticks on the container's right edge,
 * with labels on every other tick. onSizeChanged derives the container size, tick spacing and bar
 * limits from the view size, then drops the cached bitmap and bar rectangle. onDraw rebuilds the
 * bitmap with the outline and labels only when it is null. Each frame it then draws the bar and
 * the tick lines over it, so the ticks stay visible on top of the fill.
 */
package com.talvatra.einsteindesktop.meters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvatra.einsteindesktop.R;

import java.text.DecimalFormat;

public class BarMeterView extends MeterView {

    private static int BAR_CONTAINER_CORNER_RADIUS = 20;
    private int BAR_CONTAINER_WITDTH;
    private int BAR_CONTAINER_HEIGHT;

    private static final int BAR_PADDING_LEFT = 5, BAR_PADDING_RIGHT = 5,
            TEXT_PADDING = 5; // positive
    /**
     * Even-index ticks are large and labelled, odd-index ones small; with 13 ticks that gives
     * seven labels, including both ends.
     */
    private static final int TICK_AMOUNT = 13, LARGE_TICK_LENGTH = 10,
            SMALL_TICK_LENGTH = 7;
    /**
     * Vertical spacing between ticks. BAR_START_Y is the lowest tick (level 0) and BAR_END_Y the
     * highest (level 1).
     */
    private float TICK_BLOCK_HEIGHT;
    private float BAR_START_Y;
    private float BAR_END_Y;
    private int SCALE_TEXT_HEIGHT;

    Bitmap m_canvasBitmap;
    Canvas rarelyUsedCanvas;

    Paint paint_scale;
    Paint paint_bar;

    Rect maxBarRect;
    RectF liveBarRect;

    public BarMeterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        maxBarRect = new Rect();
        rarelyUsedCanvas = new Canvas();

        paint_scale = new Paint();
        paint_scale.setStyle(Style.STROKE);
        paint_scale.setColor(Color.WHITE);
        paint_scale.setStrokeWidth(2.0f);

        paint_bar = new Paint();
        paint_bar.setStyle(Style.FILL);
        paint_bar.setColor(context.getResources().getColor(
                R.color.bar_meter_default));
        paint_bar.setAntiAlias(false);

        paint_scale_text.setTextAlign(Align.LEFT);

        Rect textBounds = new Rect();
        // Height of the digit glyphs, used to centre each label vertically on its tick.
        paint_scale_text.getTextBounds("0123456789", 0, 10, textBounds);
        SCALE_TEXT_HEIGHT = textBounds.height();

        // Replaces the inherited formatter with the default-locale number format for the tick
        // labels.
        df = (DecimalFormat) DecimalFormat.getInstance();
    }

    @Override
    protected void onSizeChanged(int w, int h, int wOld, int hOld) {
        super.onSizeChanged(w, h, wOld, hOld);
        // measure view
        BAR_CONTAINER_WITDTH = (int) (w * 0.3);
        BAR_CONTAINER_HEIGHT = (int) (h * 0.9);
        // bar height will be for 1 tick shorter, which should get
        // 12 ticks with equal lenghts
        TICK_BLOCK_HEIGHT = (BAR_CONTAINER_HEIGHT - BAR_CONTAINER_CORNER_RADIUS / 2.0f)
                / (TICK_AMOUNT);
        BAR_START_Y = h - TICK_BLOCK_HEIGHT;
        BAR_END_Y = BAR_START_Y - TICK_BLOCK_HEIGHT * (TICK_AMOUNT - 1);
        // Fill area: inset 5 px from each container side (110 to 190 in the example), reaching
        // from the top tick down to the bottom edge.
        maxBarRect.set(w / 2 - BAR_CONTAINER_WITDTH / 2 + BAR_PADDING_LEFT,
                (int) BAR_END_Y, w / 2 + BAR_CONTAINER_WITDTH / 2
                        - BAR_PADDING_RIGHT, h);
        m_canvasBitmap = null;
        // Cleared so that drawBar recreates the bar rectangle from the new maxBarRect.
        liveBarRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the outline and labels go into the bitmap. The tick lines are drawn per frame after
        // the bar, which would otherwise cover them.
        if (m_canvasBitmap == null) {
            m_canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            rarelyUsedCanvas.setBitmap(m_canvasBitmap);
            drawBarScale(this, rarelyUsedCanvas, paint_scale);
            drawTicks(this, rarelyUsedCanvas,
                    false, true);
        }
        canvas.drawBitmap(m_canvasBitmap, 0, 0, paint_scale_text);
        drawBar(this, canvas, paint_bar, currentMeterVal_0to1);
        drawTicks(this, canvas, true,
                false);
    }

    private void drawTicks(View view, Canvas cav, boolean drawTicks,
                           boolean drawText) {
        // Labels start 5 px right of the container. Tick lines start at the container's right edge
        // and extend inward: 10 px for large ticks, 7 px for small ones.
        int TEXT_START_X = view.getWidth() / 2 + BAR_CONTAINER_WITDTH / 2
                + TEXT_PADDING;
        float TEXT_CENTER_Y = (float) 0;
        double currentTickY = BAR_START_Y;
        int LARGE_TICK_START_X = view.getWidth() / 2 + BAR_CONTAINER_WITDTH
                / 2;
        int SMALL_TICK_START_X = LARGE_TICK_START_X - SMALL_TICK_LENGTH;
        int LARGE_TICK_END_X = LARGE_TICK_START_X - LARGE_TICK_LENGTH;
        float currentValue;

        // Value per tick: the range is split into 12 intervals, so tick 12 equals MeterMax.
        float TICK_STEP_VALUE = (MeterMax - MeterMin) / (TICK_AMOUNT - 1);

        for (int i = 0; i < TICK_AMOUNT; i++) {
            // draw lines
            if (drawTicks) {
                if (i % 2 == 0) {
                    cav.drawLine(LARGE_TICK_START_X, (float) currentTickY,
                            LARGE_TICK_END_X, (float) currentTickY,
                            paint_scale);
                } else
                    cav.drawLine(LARGE_TICK_START_X, (float) currentTickY,
                            SMALL_TICK_START_X, (float) currentTickY,
                            paint_scale);
            }
            // text
            if (drawText && i % 2 == 0) {
                currentValue = MeterMin + i * TICK_STEP_VALUE;
                String tickValue = String.valueOf(currentValue);
                // drawText treats y as the baseline, so adding half the digit height centres the
                // text on the tick.
                TEXT_CENTER_Y = (float) currentTickY + SCALE_TEXT_HEIGHT / 2;
                cav.drawText(df.format(currentValue), TEXT_START_X,
                        TEXT_CENTER_Y, paint_scale_text);
            }
            // Ticks are walked upward from BAR_START_Y, one block at a time.
            currentTickY -= TICK_BLOCK_HEIGHT;
        }
    }

    /**
     * Only the top edge moves; left, right and bottom come from maxBarRect. So even at level 0 the
     * fill covers the lowest block, from BAR_START_Y to the bottom edge.
     */
    private void drawBar(View view, Canvas cav, Paint barPaint, float level_0to1) {
        // creates new if null, reuses otherwise
        if (liveBarRect == null) {
            // left, top, right and bottom
            liveBarRect = new RectF(maxBarRect.left, 0, maxBarRect.right,
                    maxBarRect.bottom);
        }
        // Clamping the level to 0–1 keeps the top between BAR_START_Y and BAR_END_Y.
        if (level_0to1 < 0)
            level_0to1 = 0;
        else if (level_0to1 > 1)
            level_0to1 = 1;
        // Example: level 0.5 with start 373.08 and end 50.0 gives top = 373.08 − 323.08·0.5 ≈
        // 211.54.
        liveBarRect.top = BAR_START_Y - (BAR_START_Y - BAR_END_Y)
                * level_0to1;

        cav.drawRect(liveBarRect, barPaint);
    }

    private void drawBarScale(View view, Canvas cav, Paint paint) {
        // The outline spans the full container width and rises BAR_CONTAINER_HEIGHT above the
        // bottom edge.
        drawHalfRoundRect(cav, paint, view.getWidth() / 2
                        - BAR_CONTAINER_WITDTH / 2, view.getHeight()
                        - BAR_CONTAINER_HEIGHT, view.getWidth() / 2
                        + BAR_CONTAINER_WITDTH / 2, view.getHeight(),
                BAR_CONTAINER_CORNER_RADIUS);
    }

    /**
     * Draws an outline open at the bottom: two sides, a top line and two quarter arcs. Each arc's
     * bounding square is cornerRadius wide, so each corner has radius cornerRadius/2 and the side
     * lines start that far below the top. The arcs sweep from 270° (straight up) to 180° on the
     * left and to 360° on the right.
     */
    private void drawHalfRoundRect(Canvas canvas, Paint paint, int left,
                                   int top, int right, int bottom, int cornerRadius) {
        int lineStartY = top + cornerRadius / 2;
        // left
        canvas.drawLine(left, bottom, left, lineStartY, paint);
        // upper-left
        canvas.drawArc(new RectF(left, top, left + cornerRadius, top
                        + cornerRadius), 270, -90, false, paint);
        // upper
        canvas.drawLine(left + cornerRadius / 2, top, right - cornerRadius / 2,
                top, paint);
        // upper-right
        canvas.drawArc(new RectF(right - cornerRadius, top, right, top
                + cornerRadius), 270, 90, false, paint);
        // right
        canvas.drawLine(right, bottom, right, lineStartY, paint);
    }

    @Override
    void drawFromScratch() {
        // The next onDraw redraws the outline and labels into a new bitmap.
        m_canvasBitmap = null;
    }
}
