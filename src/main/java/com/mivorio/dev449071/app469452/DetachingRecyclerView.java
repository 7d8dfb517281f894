/*
 * A RecyclerView that sets its adapter to null each time it is detached from a window.
 */
package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);    }

    public DetachingRecyclerView(Context context) {
        super(context);    }

    @Override
    public void onDetachedFromWindow() {
        // After the normal detach, swapAdapter with true also removes and recycles the item views
        // currently shown.
        super.onDetachedFromWindow();
        // release the adapter so it does not outlive the view
        swapAdapter(null, true);
    }
}
