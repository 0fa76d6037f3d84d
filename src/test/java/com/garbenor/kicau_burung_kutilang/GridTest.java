/*
 * Starts MainActivity under Robolectric and checks the grid's column count and what happens when
 * the grid is detached. The expected counts come from a search over span counts that starts at 2
 * and stops once the cell width moves away from 360 px. The mdpi qualifiers make dp equal px, so
 * the configured widths are the grid's pixel widths. Once detached, the grid must clear its
 * adapter, and when it is attached again it must land on the same column count.
 */
package com.garbenor.kicau_burung_kutilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GridTest {
    private static RecyclerView startGrid() {
        // setupActivity runs create, start, resume and a visible layout pass, so the grid has
        // already been measured when it is returned.
        return Robolectric.setupActivity(MainActivity.class).findViewById(R.id.grid);
    }

    private static int spanCount(RecyclerView grid) {
        // The cast is needed because only GridLayoutManager exposes the span count; any other
        // layout manager fails here with ClassCastException.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    // Base width 720 with 2 columns wants 360 px cells: a 1080 px wide grid gets 3 columns,
    // picked once the first layout has given the grid its width.
    @Test
    @Config(qualifiers = "w1080dp-h720dp-mdpi")
    public void columnsFollowTheWidthAfterTheFirstLayout() {
        RecyclerView grid = startGrid();
        assertEquals(1080, grid.getWidth());
        assertEquals(3, spanCount(grid));
        // attached again, the search starts from the 2 columns asked for, not from 3
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, spanCount(grid));
    }

    // 720 px: 2 columns hit 360 exactly; 3 columns are farther off, so the search stops there.
    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void searchStopsWhenTheDifferenceGrows() {
        assertEquals(2, spanCount(startGrid()));
    }

    @Test
    public void detachedGridDropsItsAdapter() {
        RecyclerView grid = startGrid();
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        // Removing the view from its parent detaches it, and at that point the grid is expected to
        // have set its adapter to null.
        assertNull(grid.getAdapter());
    }
}
