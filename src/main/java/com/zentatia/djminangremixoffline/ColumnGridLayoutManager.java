package com.zentatia.djminangremixoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The span count adapts to the RecyclerView width on tablets, keeping columns near a reference
 * card width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the last count passed to setSpanCount, so recomputation starts from the current
     * value.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, the one the reference width is meant for.
     */
    protected final int referenceSpanCount;
    /**
     * Held weakly so the manager does not keep a detached view alive. It holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        referenceSpanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView view;

        public SpanCountListener(RecyclerView view)
        {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first, so it runs only once per deferred computation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) view.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView view = recyclerViewRef.get();

        if (view == null)
        {
            return spanCount;
        }

        // The width is 0 before the first layout. The count is left as is and recomputed after
        // layout.
        if (view.getWidth() == 0)
        {
            final ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (DisplayUtils.isTablet(context))
        {
            final int recyclerWidth = view.getWidth();
            // For example, a reference width of 1200 with 3 spans gives a card width of 400. On a
            // 1800-wide view, 4 spans gives a difference of 50 and 5 spans gives 40, so 5 is
            // chosen unless a later count is closer. The given count, not one already widened,
            // sets the card width, so a recomputation keeps the count.
            final int cardWidth = DisplayUtils.getReferenceWidth(context) / referenceSpanCount;

            // try up to nine wider span counts and keep the one whose column width is closest to the card width
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++)
            {
                final int trySpanCount = spanCount + i;
                final int columnWidth =  recyclerWidth / trySpanCount;
                final int diff = Math.abs(columnWidth - cardWidth);
                if (diff < bestDiff)
                {
                    bestDiff = diff;
                    bestSpanCount = trySpanCount;
                }
                else if (diff > previousDiff)
                {
                    return bestSpanCount;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        else
        {
        	return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Calling the override also stores the result in spanCount.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow (view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
