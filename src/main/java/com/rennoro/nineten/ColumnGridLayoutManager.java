package com.rennoro.nineten;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
* GridLayoutManager that adjusts its span count to the width of the attached RecyclerView.
* */

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Held weakly so this manager does not keep a detached RecyclerView alive. It is cleared again
     * in onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * One-shot listener: it removes itself first, then recomputes the span count once the view has
     * a width.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView view;

        public SpanUpdateListener(RecyclerView view)
        {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener only exists from API 16, so older versions use the
            // earlier name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }


    // Tries up to nine span counts starting from the given one and picks the one whose
    // column width is closest to the preferred column width.
    protected final int computeSpanCount(int spanCount)
    {
        final RecyclerView view = recyclerRef.get();
        if (view == null)
        {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out. The current count is kept until the
        // first global layout.
        if (view.getWidth() == 0)
        {
            ViewTreeObserver.OnGlobalLayoutListener spanUpdater = new SpanUpdateListener(view);
            view.getViewTreeObserver().addOnGlobalLayoutListener(spanUpdater);
            return spanCount;
        }
        final Context context = view.getContext();
        if (ScreenUtils.isAutoFitEnabled(context))
        {
            int widthToFit = view.getWidth();
            // The preferred column width comes from the requested span count. With 1200 preferred
            // and 3 spans that is 400; in a 1080-wide view, 3 columns give 360 (diff 40) and 4
            // give 270 (diff 130), so 3 is kept.
            int preferredWidth = ScreenUtils.getPreferredWidth(context) / spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int newSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++)
            {
                // Only counts at or above the requested one are tried, so the result never falls
                // below it.
                final int count = spanCount + i;
                int newColumnWidth = widthToFit / count;
                int diff = Math.abs(newColumnWidth - preferredWidth);
                if (diff < bestDiff)
                {
                    newSpanCount = count;
                    bestDiff = diff;
                }
                else
                {
                    // The search stops once the difference starts to grow.
                    if (diff > previousDiff)
                    {
                        break;
                    }
                }
                previousDiff = diff;
            }
            return newSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The fitted count goes to the grid alone, so spanCount keeps the requested one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
