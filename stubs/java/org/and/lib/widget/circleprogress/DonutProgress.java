// Stand-in for the and-lib donut progress: a ring with the recorded progress and the running (virtual) progress.
package org.and.lib.widget.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.color.R;

public class DonutProgress extends View {
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint virtualPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int max = 100;
    private int min;
    private int progress;
    private int virtualProgress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DonutProgress, defStyleAttr, 0);
        int finishedColor = a.getColor(R.styleable.DonutProgress_donut_finished_color, Color.rgb(66, 145, 241));
        int unfinishedColor = a.getColor(R.styleable.DonutProgress_donut_unfinished_color, Color.rgb(204, 204, 204));
        float finishedWidth = a.getDimension(R.styleable.DonutProgress_donut_finished_stroke_width, 4 * density);
        float unfinishedWidth = a.getDimension(R.styleable.DonutProgress_donut_unfinished_stroke_width, 4 * density);
        max = a.getInt(R.styleable.DonutProgress_donut_max, max);
        progress = a.getInt(R.styleable.DonutProgress_donut_progress, 0);
        a.recycle();

        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(unfinishedColor);
        unfinishedPaint.setStrokeWidth(unfinishedWidth);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(finishedColor);
        finishedPaint.setStrokeWidth(finishedWidth);
        virtualPaint.set(finishedPaint);
        virtualPaint.setAlpha(128);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public void setVirtualProgress(int virtualProgress) {
        this.virtualProgress = Math.min(virtualProgress, max);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth()) / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, unfinishedPaint);
        canvas.drawArc(oval, -90, 360f * virtualProgress / max, false, virtualPaint);
        canvas.drawArc(oval, -90, 360f * progress / max, false, finishedPaint);
        // A tick marks the minimum duration.
        if (min > 0) {
            float angle = -90 + 360f * min / max;
            canvas.drawArc(oval, angle - 1, 2, false, finishedPaint);
        }
    }
}
