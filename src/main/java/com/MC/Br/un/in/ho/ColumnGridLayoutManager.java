/*
 * Picks a RecyclerView grid's column count from the view's width once the layout manager is
 * attached. onAttachedToWindow keeps a weak reference to the view and sets the span count from
 * computeColumnCount. If the view has no width yet, a one-shot ColumnLayoutListener repeats the
 * computation after the next layout. When fitting is enabled, the chosen count is the one whose
 * column width is nearest the screen width divided by the default count.
 */
package com.MC.Br.un.in.ho;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the constructor's default and is never changed by the computed result, so every
     * recomputation starts its search from the same count.
     */
    protected int columnCount;
    /**
     * Weak, so the manager doesn't keep the view reachable; it is null while detached, and
     * computeColumnCount then returns the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int defaultColumnCount) {
        super(context, defaultColumnCount);
        columnCount = defaultColumnCount;
    }

    /**
     * Tries at most nine counts, from the default up to the default plus 8. Example: a 1080 px
     * screen with default 3 gives an ideal width of 360. For a 2160 px view, 3 to 6 columns give
     * widths 720, 540, 432 and 360, with distances 360, 180, 72 and 0. Then 7 columns gives 308, a
     * distance of 52, which is larger than 0, so the search stops and returns 6.
     */
    protected final int computeColumnCount(int defaultColumnCount) {
        int viewWidth;
        int screenWidth;
        int compareColumns;
        int compareColumnWidth;
        int compareColumnDistance;
        int lastCompareColumnDistance = Integer.MAX_VALUE;
        int columnWidthDistance = Integer.MAX_VALUE;
        int bestColumnCount = defaultColumnCount;
        int idealColumnWidth;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                //the view isn't laid out yet; recompute once it is
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new
                    ColumnLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                // Without fitting, the default count is returned unchanged.
                if(DisplayUtils.shouldFitColumns(context)) {
                    viewWidth = recyclerView.getWidth();
                    screenWidth = DisplayUtils.getScreenWidth(context);
                    idealColumnWidth = screenWidth / defaultColumnCount;
                    for(compareColumns = defaultColumnCount; compareColumns < defaultColumnCount + 9;
                            compareColumns++) {
                        compareColumnWidth = viewWidth / compareColumns;
                        compareColumnDistance = Math.abs(compareColumnWidth - idealColumnWidth);
                        if(compareColumnDistance < columnWidthDistance) {
                            //found best column count: one that has the smallest error
                            bestColumnCount = compareColumns;
                            columnWidthDistance = compareColumnDistance;
                        } else if(compareColumnDistance > lastCompareColumnDistance) {
                            //If error becomes larger, no need to search further
                            break;
                        }
                        lastCompareColumnDistance = compareColumnDistance;
                    }
                } else {
                    recyclerView.getWidth();
                }
            }
        }
        return bestColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        //compute column count for the view's width
        setSpanCount(computeColumnCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs for only one layout pass; below API 16
            // the older remove method is used because removeOnGlobalLayoutListener doesn't exist
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            //recompute column count & reinitialize layout
            // this time with the correct width
            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeColumnCount(columnCount));
        }
    }
}
