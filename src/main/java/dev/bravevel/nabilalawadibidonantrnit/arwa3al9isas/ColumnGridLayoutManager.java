package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, in landscape, picks the number of columns
 * whose column width comes closest to the column width in portrait.
 */
public
class ColumnGridLayoutManager
    extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context                Current context, will be used to access resources.
     * @param numColumnsInPortrait The number of items in a line as far as grid layout is defined.
     */
    public
    ColumnGridLayoutManager( Context context, int numColumnsInPortrait) {
        super(context, numColumnsInPortrait);
        spanCount = numColumnsInPortrait;
    }

    /**
     *
     * @param spanCount the number of columns in portrait mode
     * @return the number of columns to use for the current width of the attached view
     */
    protected final int
    computeSpanCount(int spanCount) {

        // Without an attached view the portrait count is returned unchanged.
        RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return spanCount;
        } else

        if (rv.getWidth() == 0) {
            // not laid out yet: recompute once the layout pass is done
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            return spanCount;
        }

        Context context = rv.getContext();
        if (DisplayUtils.isLandscape(context)) {

            // portraitColumnWidth is the column width the landscape columns try to match. For
            // example, 1080 portrait with 3 columns gives 360; a 1920 landscape width tries 3 at
            // 640, 4 at 480, 5 at 384 and 6 at 320, and picks 5.
            int preferredColumns = spanCount,
                width = rv.getWidth(),
                columns,
                portraitColumnWidth = DisplayUtils.getPortraitWidth(context) / preferredColumns,
                difference = 0,
                previousDifference = -1,
                min = -1,
                bestColumns = spanCount;
            // Caps the search at spanCount plus 8 columns.
            int MAX_NUM_ITEMS_IN_A_LANDSCAPE_LINE = 9;

            for (int i = 0; i < MAX_NUM_ITEMS_IN_A_LANDSCAPE_LINE; i++) {

                columns = preferredColumns + i;

                int columnWidth = width / columns;

                difference = Math.abs(columnWidth - portraitColumnWidth);
                if (min < 0 || difference < min) {
                    min = difference;
                    bestColumns = columns;
                } else {
                    // The differences fall to a minimum and then rise, so the first increase ends
                    // the search.
                    if (difference > previousDifference)
                        break;
                }

                previousDifference = difference;
            }

            return bestColumns;
        } else {

            return spanCount;
        }
    }

    @Override
    public void
    onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // spanCount holds the portrait count given to the constructor.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void
    onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void
    setSpanCount(int count) {

        super.setSpanCount(count);
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out,
     * then unregisters itself.
     */
    protected final class SpanUpdateListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        public
        SpanUpdateListener(RecyclerView rv) {

            recyclerView = rv;
        }

        @Override
        public final void
        onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = ((GridLayoutManager) recyclerView.getLayoutManager());
            // Uses the view's current layout manager, which is assumed to be a GridLayoutManager.
            lm.setSpanCount(computeSpanCount(spanCount));
        } // onGlobalLayout

    } // SpanUpdateListener
}
