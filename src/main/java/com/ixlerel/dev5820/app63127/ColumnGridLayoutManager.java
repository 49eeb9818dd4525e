/*
 * Picks the grid's column count from the RecyclerView width so that each column comes close to a
 * theme reference width divided by the base span count. The base count is kept in this class, and
 * only computed counts are passed to the superclass. When the width is still 0 at attach time, a
 * one-shot global layout listener repeats the computation after layout.
 */
package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * The reference is weak so the manager does not keep a detached RecyclerView alive; clearing
     * it makes computeSpanCount return the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * This holds the base count given to setSpanCount and is never overwritten with a computed
     * count.
     */
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Computed counts are applied without replacing the base, so repeated attaches always
        // start from the same base span count.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * The base count is returned when there is no attached view, when the width is still 0, or
     * when the theme does not adapt columns. Only counts from defSpanCount up to defSpanCount + 8
     * are tried, never fewer columns than the base.
     */
    protected final int computeSpanCount(int defSpanCount)
    {
        int spanCount = defSpanCount;
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
        {
            return defSpanCount;
        }
        if (recyclerView.getWidth() == 0)
        {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ColumnGridLayoutManager.ColumnLayoutListener(recyclerView));
            return defSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.adaptsColumns(context))
        {
            int minDiff = Integer.MAX_VALUE;
            int viewWidth = recyclerView.getWidth();
            // Example: a reference width of 1200 with a base of 3 gives a target column width of
            // 400.
            int targetColumnWidth = ThemeUtils.getReferenceWidth(context) / defSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            int step = 0;
            // try up to nine larger span counts, stop once the column width moves away from the target
            while (step < 9)
            {
                int span = defSpanCount + step;
                // Example with a target of 400 and a view 2000 wide: 3 spans give a diff of 266, 4
                // give 100, 5 give 0, and 6 give 67, which is larger than before, so the loop
                // stops and 5 is kept.
                int aspectDiff = Math.abs(viewWidth / span - targetColumnWidth);
                if (aspectDiff < minDiff)
                {
                    minDiff = aspectDiff;
                    spanCount = span;
                }
                else if (aspectDiff > previousDiff)
                {
                    break;
                }
                ++step;
                previousDiff = aspectDiff;
            }
            return spanCount;
        }
        else
        {
            return defSpanCount;
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * This is a strong reference, held only until onGlobalLayout removes the listener.
         */
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < 16)
            {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The listener removes itself first so it runs once, then applies the computed count
            // to the superclass only, leaving the base spanCount unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
