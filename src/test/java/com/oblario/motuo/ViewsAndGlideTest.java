/*
 * Checks view and image-loading setup under Robolectric. The Glide instance built for the
 * application must decode to ARGB_8888. AspectRatioImageView must size itself from its adjust,
 * targetId and widthRatio attributes. DetachingRecyclerView must let go of its adapter once it is
 * removed from the window. The measure helper builds a fresh activity for each view and gives it a
 * 200x100 bitmap, an exact width and a height cap.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    @Test
    public void glideStartsWithTheAppsDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format has no public getter, so the private method is read by reflection.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    private static AspectRatioImageView measure(String adjust, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width is fixed exactly and the height is only a ceiling, so the view may choose any
        // height up to it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsAdjustFlags() {
        // A 200x100 drawable: the height follows the width, or both fit into the space.
        AspectRatioImageView byWidth = measure("width", 300, 1000);
        // Width 300 on a 2:1 drawable gives 300 × 100 / 200 = 150, well under the 1000 cap.
        assertEquals(150, byWidth.getMeasuredHeight());
        // With both flags the 2:1 drawable must fit into 300x100: the height reaches 100 first, so
        // the width shrinks to 200.
        AspectRatioImageView both = measure("width|height", 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // A target id that no ancestor has: the walk ends at the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.targetId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Set as the content so the view has ancestors to walk, up to the window's root.
        activity.setContentView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // With no view found under that id, the 0.5 ratio does not shrink the exact width of 300.
        assertEquals(300, capped.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // ViewHolder is abstract, hence the empty subclass; every item is a plain TextView
                // of view type 0.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list, new FrameLayout.LayoutParams(300, 300));
        // A bare 300 reads as an UNSPECIFIED spec of size 300; layout then fixes the 300x300
        // bounds, and all three short rows fit.
        list.measure(300, 300);
        list.layout(0, 0, 300, 300);
        assertEquals(3, list.getChildCount());
        // Removal detaches the list from the window, which is the moment it must drop the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
        // The rows are not simply thrown away: at least one went into the recycled pool under view
        // type 0.
        assertNotNull(list.getRecycledViewPool().getRecycledView(0));
    }
}
