/*
 * A RecyclerView that releases its adapter whenever it is detached from the window, so a screen
 * that removes the list no longer keeps the adapter and its item views attached to it.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter (and recycle its views) once this view leaves the window
        swapAdapter(null, true);
    }
}
