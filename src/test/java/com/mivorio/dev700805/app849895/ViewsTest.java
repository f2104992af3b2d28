/*
 * Checks the Glide module declared in the manifest and the app's two widgets, with nothing else of
 * the app running. DetachingRecyclerView has to let go of its adapter once it leaves the window.
 * AspectRatioImageView takes its size from a 100 x 50 image, the measure specs and its attributes:
 * aspectScale picks the side or sides that lead, and syncParentId with widthRatio limits the width
 * to a share of a named ancestor. measure builds the view, places it under an optional parent and
 * returns the measured size.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The three views and modules that need nothing else: Glide's module and the two widgets. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideAppliesTheManifestModule() {
        // Clears Glide's singleton so that get builds a new one and reads the manifest module; the
        // second tearDown leaves none behind for other tests.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The module sets ARGB_8888 as the decode format.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items, so the list has something to lay out while it is attached.
                return 3;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Lets the layout pass run, so the list is attached before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isAttachedToWindow());
        assertSame(adapter, list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it from the window, and that alone clears the
        // adapter.
        assertNull(list.getAdapter());
    }

    /** A 100 x 50 image in a view measured with the given specs; returns {width, height}. */
    private static int[] measure(AttributeSet attrs, ViewGroup parent, int widthSpec, int heightSpec) {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // A 2:1 image: the width is always twice the height.
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        // The view is added before it is measured, so it can find an ancestor with the sync id.
        if (parent != null) parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static AttributeSet scale(String flags) {
        // Flags combine as in XML, for example "width|height".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, flags).build();
    }

    /** Both scale flags, a width ratio of 0.5 and the given sync ancestor id. */
    private static AttributeSet synced(String parentId) {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height")
                .addAttribute(R.attr.syncParentId, parentId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsAttributes() {
        int exactly200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // Width-driven: the height follows the image's proportions.
        int[] size = measure(scale("width"), null, exactly200, atMost1000);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // Height-driven: the width follows.
        size = measure(scale("height"), null, atMost1000, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // Both: the image fits inside both, the smaller scale wins.
        size = measure(scale("width|height"), null, exactly300, exactly300);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // A sync parent 400 wide with a width ratio of 0.5 limits the width to 200.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // 0.5 of the parent's 400 is 200, smaller than the 300 on offer, so the view is 200 wide
        // and 100 high.
        size = measure(synced("@android:id/content"), parent, exactly300, exactly300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // On a screen where no ancestor has the sync id, no limit applies.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // The ancestors here carry android.R.id.content, not the list id, so the view fills the
        // 300 width as with plain scaling.
        size = measure(synced("@android:id/list"), content, exactly300, exactly300);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }
}
