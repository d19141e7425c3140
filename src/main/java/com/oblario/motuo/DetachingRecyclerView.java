/*
 * A RecyclerView whose three constructors only forward to the base class, and which lets go of its
 * adapter after the base detach handling runs; once reattached it shows no items until an adapter
 * is set again.
 */
package com.oblario.motuo;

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

        // drop the adapter and recycle the existing holder views
        swapAdapter(null, true);
    }
}
