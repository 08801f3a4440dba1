/*
 * Robolectric tests for two things. The first is whether ColumnGridLayoutManager changes its span
 * count to suit the configured screen, and whether that count holds after the view is detached and
 * attached again. The second is whether a bound CustomCheckboxPreference lets its title use more
 * than one line.
 */
package com.zentatia.djminangremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TabletColumnsTest
{
    // The span count once laid out, then once detached and attached again
    private static String spanCountOnScreen()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Attached before its first layout: the width is 0 until the layout is done
        activity.setContentView(view);
        // Idling the main looper runs the pending layout pass, so the span count is read only
        // after layout has measured the width.
        shadowOf(Looper.getMainLooper()).idle();
        int first = manager.getSpanCount();
        // Swapping the content out and back detaches and reattaches the same view, so a second
        // layout must not change the count again, for example from 3 to a larger number.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Both counts go into one string so that each test checks them with a single assertion.
        return first + " " + manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void landscapeTabletWidensToColumnsNearTheCardWidth()
    {
        // The reference width 800 with 2 spans gives cards of 400; 1280 / 3 is the closest.
        assertEquals("3 3", spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port-mdpi")
    public void portraitTabletKeepsTheGivenCount()
    {
        // At 800 wide with cards of 400, the closest column count is 2, which equals the given
        // count.
        assertEquals("2 2", spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp-land-mdpi")
    public void phoneKeepsTheGivenCount()
    {
        assertEquals("2 2", spanCountOnScreen());
    }

    @Test
    public void checkboxTitleWrapsOnceBound()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");
        // A null convertView makes getView build a new view and bind it, which runs the
        // preference's binding code before the title is read.
        TextView title = (TextView) preference.getView(null, new LinearLayout(activity))
            .findViewById(android.R.id.title);
        assertNotEquals(1, title.getMaxLines());
    }
}
