/*
 * Starts MainActivity and prints the title and the text of each grid cell. It then checks that
 * there are three cells and that tapping the second one starts the
 * Audioplayer_1588691192_2daff21112 activity.
 */
package com.garbenor.kicau_burung_kutilang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheCellsAndOpensAPlayer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView grid = activity.findViewById(R.id.grid);
        StringBuilder screen = new StringBuilder(activity.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++)
            screen.append(" | ").append(((TextView) grid.getChildAt(i)).getText());
        System.out.println("Screen: " + screen);
        assertEquals(3, grid.getChildCount());
        grid.getChildAt(1).performClick();
        // Robolectric only records the started intent and does not launch it, so the player screen
        // itself never runs here.
        assertEquals(Audioplayer_1588691192_2daff21112.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
