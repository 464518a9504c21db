/*
 * Checks two view classes and the Glide setup under Robolectric. attach puts a
 * DetachingRecyclerView with a ColumnGridLayoutManager and a three-item adapter into a fixed-size
 * frame as the activity's content, then idles the main looper so the list is measured and laid out
 * before any assertion. The column tests compare the span count after layout at a width of 1.6
 * screens on a large and a default screen; the detaching test checks that removal from the parent
 * clears the adapter, and the Glide test reads the decode format Glide was built with.
 */
package com.pelvitix.allsongsmcburinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class UiPiecesTest {
    /**
     * Shared by all tests: three empty FrameLayout rows, with its identity compared in the
     * detaching test.
     */
    private static final RecyclerView.Adapter<RecyclerView.ViewHolder> ADAPTER =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            };

    private DetachingRecyclerView attach(Activity activity, int width, int spanCount) {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
        list.setAdapter(ADAPTER);
        FrameLayout root = new FrameLayout(activity);
        // The list gets an exact width and a 400 px height, so the layout manager sees the width
        // each test chose.
        root.addView(list, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        // Idling runs the posted layout pass, so the span count is read after measuring.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void columnCountFollowsTheWidthOnALargeScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a screen 1000 px wide, for example, the list below is 1000 * 8 / 5 = 1600 px wide.
        int screen = DisplayUtils.getScreenWidth(activity);
        // 1.6 screens wide with 2 columns to a screen: 3 columns come closest to that tile width
        DetachingRecyclerView list = attach(activity, screen * 8 / 5, 2);
        assertEquals(3, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        // attached again, it keeps the count
        ViewGroup root = (ViewGroup) list.getParent();
        // Removing and re-adding runs detach and attach again, and after another layout the count
        // must still be 3.
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void columnCountStaysOnASmallScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same 1.6-screen width under default qualifiers keeps the two columns it was given.
        DetachingRecyclerView list = attach(activity, DisplayUtils.getScreenWidth(activity) * 8 / 5, 2);
        assertEquals(2, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachingDropsTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Span count 1 and width 300 suffice here, as only the adapter is checked.
        DetachingRecyclerView list = attach(activity, 300, 1);
        assertSame(ADAPTER, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // The adapter is gone right after removal, without idling the looper.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is private in Glide, so it is reached reflectively; Glide.get builds the
        // singleton from the application on first use.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
