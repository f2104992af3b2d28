/*
 * A RecyclerView that drops its adapter when it leaves the window, passing true so the item views
 * it already holds are removed and recycled.
 */
package com.mivorio.dev700805.app849895;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass teardown; if the view is attached again it shows nothing until
        // an adapter is set.
        swapAdapter(null, true);
    }
}
