/*
 * Keeps one rectangle in view pixels and draws its green outline. Touches rebuild the rectangle
 * from the touch-down corner and the current finger position. setRect lets other code place it,
 * and the getters read it back. setRect does not call invalidate, so a caller outside onTouchEvent
 * must redraw the view itself.
 */
package com.cysavan.color.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Box drawn over the camera preview. A touch down fixes one corner and moving sets the opposite
 * one; setRect shows a box given in view pixels (the tracker's result).
 */
public class DragRectView extends View {
    private Paint paint;
    private float startX, startY;
    private int rectX, rectY, rectW, rectH;

    public DragRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startX = event.getX();
            startY = event.getY();
            setRect((int) startX, (int) startY, 0, 0);
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Min and abs let a drag go in any direction: down at (100,80) with the finger at
            // (40,120) gives x 40, y 80, w 60, h 40.
            setRect((int) Math.min(startX, event.getX()), (int) Math.min(startY, event.getY()),
                    (int) Math.abs(event.getX() - startX), (int) Math.abs(event.getY() - startY));
            break;
        }
        invalidate();
        return true;
    }

    public void setRect(int x, int y, int w, int h) {
        rectX = x;
        rectY = y;
        rectW = w;
        rectH = h;
    }

    public int getRect_x() {
        return rectX;
    }

    public int getRect_y() {
        return rectY;
    }

    public int getRect_w() {
        return rectW;
    }

    public int getRect_h() {
        return rectH;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A touch-down sets width and height to 0, so nothing is drawn until the finger moves.
        if (rectW > 0 && rectH > 0) {
            canvas.drawRect(rectX, rectY, rectX + rectW, rectY + rectH, paint);
        }
    }
}
