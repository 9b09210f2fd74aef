package com.cysavan.color.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * The word on a button that the code shows, hides or makes invisible: it comes right after its button
 * in the layout, is drawn over it, and before each frame takes on the button's visibility. A plain
 * label cannot do this when the button is made INVISIBLE, which keeps the button's space.
 */
public class ButtonLabel extends TextView implements ViewTreeObserver.OnPreDrawListener {

    public ButtonLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        ViewGroup parent = (ViewGroup) getParent();
        View button = parent.getChildAt(parent.indexOfChild(this) - 1);
        if (button.getVisibility() == getVisibility()) {
            return true;
        }
        setVisibility(button.getVisibility());
        // skip this frame: the next one is drawn with the label shown or hidden as its button
        return false;
    }
}
