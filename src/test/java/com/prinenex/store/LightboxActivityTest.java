/*
 * Tests LightboxActivity, a pager of zoomable TouchImageView pages fed from three kinds of source:
 * inline base64 bytes, a protocol-relative URL and an absolute file path. setUp builds that list,
 * open starts the activity at an index and waits until that page has a drawable, and image finds a
 * page by its URL tag. drag and pinch build MotionEvent sequences to swipe and zoom. The last
 * tests check the edit menu's removal result and that the image executor is shut down on destroy.
 */
package com.prinenex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.prinenex.testing.Shop;
import com.prinenex.util.TouchImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lightbox: pages of base64, //host and local images, swiping, zooming and removing an image. */
@RunWith(RobolectricTestRunner.class)
public class LightboxActivityTest {
    /**
     * Image files read from disk, with paths relative to the working directory the tests run in.
     */
    static final File RED = new File("stubs/server/img/red.png");
    static final File GREEN = new File("stubs/server/img/green.png");

    /**
     * Rebuilt before each test; open passes a copy in the intent.
     */
    List<String> urls;

    @Before
    public void setUp() throws Exception {
        Shop.fresh();
        // One entry of each kind the lightbox loads: a "base64:" prefix with encoded bytes, a "//"
        // address and a local path.
        urls = new ArrayList<>(List.of(
                "base64:" + Base64.encodeToString(Files.readAllBytes(RED.toPath()), Base64.DEFAULT),
                "//www.webshop.example/img/blue.png",
                GREEN.getAbsolutePath()));
    }

    LightboxActivity open(int index, boolean allowEdit) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightboxActivity.class)
                .putStringArrayListExtra("URLs", new ArrayList<>(urls)).putExtra("Index", index).putExtra("AllowEdit", allowEdit);
        LightboxActivity a = Robolectric.buildActivity(LightboxActivity.class, intent).setup().get();
        Shop.await(() -> image(a, index) != null);
        return a;
    }

    static TouchImageView image(LightboxActivity a, int position) {
        // Pages are tagged with their URL, so the lookup works whatever position the pager built
        // them at. The result is null until the view exists and its image is decoded.
        TouchImageView v = a.pager.findViewWithTag(a.urls.get(position));
        return v != null && v.getDrawable() != null ? v : null;
    }

    /** A one-finger horizontal drag across the view, from x0 to x1 at mid height. */
    static void drag(View v, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten moves 20 ms apart, with the whole drag taking 220 ms, give the pager enough distance
        // and speed to turn a page.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y, 0));
        // Idling two seconds lets the page settle before the caller reads the current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void showsBase64RemoteAndLocalImagesAndSwipesBetweenThem() throws Exception {
        LightboxActivity a = open(1, false);
        // Neighbours on both sides load as well, so all three pages are built from the start.
        Shop.await(() -> image(a, 0) != null && image(a, 2) != null);
        // Without AllowEdit, the menu handle is hidden.
        assertEquals(View.GONE, a.findViewById(com.prinenex.android.R.id.menu_handler).getVisibility());
        assertEquals(1, a.pager.getCurrentItem());
        // Each source decodes to a drawable 160 pixels wide, which the zoom checks below rely on.
        for (int i = 0; i < 3; i++)
            assertEquals(160, image(a, i).getDrawable().getIntrinsicWidth());
        // The image starts at the lightbox zoom, natural size times the screen's share of 960x520.
        TouchImageView shown = image(a, 1);
        assertEquals(LightboxActivity.scale, shown.scale, 0.001);

        // A drag from 90% to 10% of the width moves to the next page; two opposite drags from page
        // 2 then go back to page 0.
        drag(a.pager, a.pager.getWidth() * 0.9f, a.pager.getWidth() * 0.1f);
        assertEquals(2, a.pager.getCurrentItem());
        drag(a.pager, a.pager.getWidth() * 0.1f, a.pager.getWidth() * 0.9f);
        drag(a.pager, a.pager.getWidth() * 0.1f, a.pager.getWidth() * 0.9f);
        assertEquals(0, a.pager.getCurrentItem());
    }

    @Test
    public void pinchZoomsAndAZoomedImagePansBeforeThePageTurns() throws Exception {
        LightboxActivity a = open(1, false);
        TouchImageView v = image(a, 1);
        // The zoom factor before the pinch, kept to compare against afterwards.
        float start = v.scale;
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        // Fingers 180 px apart (past the framework's minimum scaling span) spread to 300 px.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 90, cy, 0));
        // The second finger comes down as pointer index 1, shifted into the action's pointer-index
        // bits.
        v.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 90));
        // Twelve moves widen the half span by 5 px each, from 90 to 150, so the span grows from
        // 180 to 300 px.
        for (int i = 1; i <= 12; i++)
            v.dispatchTouchEvent(pinch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, 90 + 5 * i));
        v.dispatchTouchEvent(pinch(t, t + 270, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 150));
        // The fingers lift in turn: pointer 1 first, then the last finger at cx - 150.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 280, MotionEvent.ACTION_UP, cx - 150, cy, 0));
        assertTrue("zoomed in: " + v.scale / start, v.scale > start * 1.3);

        // Wider than the screen now: a drag pans the image and the page stays.
        v.setZoom(10);
        assertTrue(160 * v.scale > v.getWidth());
        float x = v.translateX;
        // A short drag from 60% to 40% of the width moves translateX left and leaves the pager on
        // page 1, because the zoomed image takes the drag.
        drag(a.pager, a.pager.getWidth() * 0.6f, a.pager.getWidth() * 0.4f);
        assertEquals(1, a.pager.getCurrentItem());
        assertTrue(v.translateX < x);
    }

    static MotionEvent pinch(long down, long t, int action, float cx, float cy, float half) {
        // Both pointers lie on one horizontal line at cx - half and cx + half, so the span between
        // them is twice half.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coordinates are metaState 0, buttonState 0, x and y precision 1,
        // then deviceId, edgeFlags, source and flags all 0.
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void allowEditReturnsTheIndexOfTheRemovedImage() throws Exception {
        LightboxActivity a = open(2, true);
        View menu = a.findViewById(com.prinenex.android.R.id.menu_handler);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The handle opens a popup, and idling lets it appear before the latest popup is read.
        menu.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // The popup's ListView is searched for because it sits nested inside the content view.
        ListView items = findList(popup.getContentView());
        // Item 0 finishes the activity with RESULT_OK and an "ID" extra equal to the opened index,
        // 2.
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("ID", -1));
    }

    static ListView findList(View v) {
        // Depth-first search that returns the first ListView in the tree, or null when there is
        // none.
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void closingTheLightboxEndsItsImageThreads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightboxActivity.class).putStringArrayListExtra("URLs", new ArrayList<>(urls));
        // The intent has no Index or AllowEdit extras, and the wait on page 0 shows the lightbox
        // opens there.
        ActivityController<LightboxActivity> c = Robolectric.buildActivity(LightboxActivity.class, intent).setup();
        Shop.await(() -> image(c.get(), 0) != null);
        // Running the lifecycle through to destroy must shut down the executor that loads the
        // images.
        c.pause().stop().destroy();
        assertTrue(c.get().executor.isShutdown());
    }
}
