/*
 * Widens the grid's column count on large screens so that each tile in the RecyclerView stays
 * close to the screen width divided by the constructor's count. On attach it keeps the view
 * through a weak reference and computes a count. If the view has no width yet, the work is
 * deferred to a one-shot global layout listener, which recomputes from the same base count.
 * setSpanCount keeps the spanCount field in step with the superclass.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The count given to the constructor. Each computation starts from it.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Recomputes starting from the constructor's count, so attaching again does not raise the
        // count again. The result is never lower than that count, since candidates run from it up
        // to count+8.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After detach, computeSpanCount finds no view and returns the count it was given
        // unchanged.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns initialSpanCount unchanged when no view is held, when the width is still zero, or
     * when DisplayUtils.isLargeScreen is false.
     */
    protected final int computeSpanCount(int initialSpanCount) {

        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // View width is not ready yet. Wait for the layout to be dispatched and try again.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return initialSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (!DisplayUtils.isLargeScreen(context)) {
            return initialSpanCount;
        }

        final int recyclerWidth = recyclerView.getWidth();
        // Reference tile width. For example, a 1200 px screen with a count of 3 gives 400.
        final int etalonTileWidth = DisplayUtils.getScreenWidth(context) / initialSpanCount;

        int candidateSpanCount;
        int candidateTileWidth;
        int candidateTileWidthDelta;

        int bestOption = initialSpanCount;
        int minDelta = Integer.MAX_VALUE;
        int prevDelta = Integer.MAX_VALUE;

        // Tries counts from initialSpanCount up to initialSpanCount+8, using integer division.
        // With a 1600 px view and a reference of 400: 3 gives 533 (delta 133), 4 gives 400 (delta
        // 0), and 5 gives 320 (delta 80, above the previous 0), so the loop stops and returns 4.
        for (int i = 0; i < 9; ++i) {
            candidateSpanCount = initialSpanCount + i;
            candidateTileWidth = recyclerWidth / candidateSpanCount;
            candidateTileWidthDelta = Math.abs(candidateTileWidth - etalonTileWidth);

            // The comparison is strict, so a tie keeps the smaller count found earlier.
            if (candidateTileWidthDelta < minDelta) {
                minDelta = candidateTileWidthDelta;
                bestOption = candidateSpanCount;
            }
            else if (candidateTileWidthDelta > prevDelta) {
                // trend is negative now, break
                break;
            }

            prevDelta = candidateTileWidthDelta;
        }

        return bestOption;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Casts whatever layout manager the view holds at that moment, which need not be this
            // instance.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
