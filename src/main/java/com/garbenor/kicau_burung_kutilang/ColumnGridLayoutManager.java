package com.garbenor.kicau_burung_kutilang;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that can pick its span count from the RecyclerView's measured width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
        // Keeps a reference to the attached recycler.
    protected WeakReference<RecyclerView> recyclerViewRef =
                new WeakReference<RecyclerView>(null);
        // The span count asked for, where every search for the column count starts.
    protected final int requestedColumnCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedColumnCount = spanCount;
    }

        // @return the number of columns to use
    protected final int computeSpanCount(int spanCount) {
        // A weak reference keeps this manager from holding a detached RecyclerView in memory.
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

            // The RecyclerView has not been laid out yet.
        if (recyclerView.getWidth() == 0) {
                // Recompute once the view has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnCountListener(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(context)) {
                // Tries up to 9 column counts starting at spanCount.
            int widthDiff = Integer.MAX_VALUE;
                /*
                 * The column count whose item width is closest to the desired item width.
                 */
            int bestSpanCount = spanCount;
            int itemWidth = recyclerView.getWidth();
            // spanCount must be at least 1 here. For example, a base width of 720 with spanCount 2
            // gives a desired item width of 360.
            int desiredItemWidth = ScreenUtils.getBaseWidth(context) / spanCount;
            int lastWidthDiff = Integer.MAX_VALUE;

            // With a view width of 1080 and a desired width of 360, 2 columns give a difference of
            // 180 and 3 columns give 0. At 4 columns the difference rises to 90, so the loop stops
            // and returns 3.
            for (int i = 0; i < 9; i++) {
                int currentSpanCount = spanCount + i;
                int currentItemWidth = itemWidth / currentSpanCount;

                int currentWidthDiff = Math.abs(currentItemWidth - desiredItemWidth);

                if (currentWidthDiff < widthDiff) {
                    widthDiff = currentWidthDiff;
                    bestSpanCount = currentSpanCount;
                } else if (currentWidthDiff > lastWidthDiff) {
                    break;
                }

                lastWidthDiff = currentWidthDiff;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // The search starts from the requested count, so a reattach gives the same count again.
        setSpanCount(computeSpanCount(requestedColumnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Recomputes the span count after the first layout pass.
     */
    protected final class ColumnCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16. Older releases need the
            // deprecated name. The listener is removed first so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This cast assumes the RecyclerView still uses a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            layoutManager.setSpanCount(computeSpanCount(requestedColumnCount));
        }
    }
}
