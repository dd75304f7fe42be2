/*
 * A RecyclerView that releases its adapter whenever it is detached from its window, so the adapter
 * is no longer attached to a view that is off screen.
 */
package com.mivorio.dev914781.app1048481;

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
        /* Drop the adapter once the RecyclerView is detached from its window. */
        swapAdapter(null, true);
    }
}
