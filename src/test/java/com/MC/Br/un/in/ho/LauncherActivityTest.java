/*
 * Checks that LauncherActivity shows one grid cell per entry of SCREENS, labelled by name, and
 * opens the tapped screen, and that ColumnGridLayoutManager changes its column count from the
 * laid-out width.
 */
package com.MC.Br.un.in.ho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the screen is 1080 pixels wide, the width the column arithmetic
 * below relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class LauncherActivityTest {

    @Test
    public void listsTheScreensByNameAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Idling runs the layout pass, so the grid has child views for its first positions.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher's grid is expected as the first child of the content frame.
        RecyclerView screens = (RecyclerView) ((FrameLayout) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LauncherActivity.SCREENS.length, screens.getAdapter().getItemCount());

        // Position 1 is the second entry of SCREENS.
        TextView second = (TextView) screens.getLayoutManager().findViewByPosition(1);
        assertEquals(launcher.getString(R.string.Audioplayer_1586361412_0b86f290a0), second.getText().toString());
        second.performClick();

        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1586361412_0b86f290a0.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void fitsTheColumnCountToTheWidthOnceLaidOut() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        FrameLayout content = launcher.findViewById(android.R.id.content);
        // A grid separate from the launcher's own, so its width can be set to 1600 pixels.
        RecyclerView grid = new RecyclerView(launcher);
        // Starts at 3 columns, the count every later fitting works from.
        grid.setLayoutManager(new ColumnGridLayoutManager(launcher, 3));
        // Attached before layout: width 0 keeps the starting count until the layout pass.
        content.addView(grid, new FrameLayout.LayoutParams(1600, 800));
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // 1080 px screen at 3 columns: 360 px ideal; 1600 / 4 = 400 is the closest.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Attached again, as after a rotation: still fitted from the starting count.
        content.removeView(grid);
        content.addView(grid, new FrameLayout.LayoutParams(1600, 800));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
