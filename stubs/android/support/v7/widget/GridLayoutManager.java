/*
 * Stand-in for the support library's GridLayoutManager, which no registry here serves: it keeps
 * the number of columns. The constructor sets it through the overridable setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unlike the support library, counts below 1 are accepted.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
