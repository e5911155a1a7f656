/*
 * Robolectric tests for two screen parts. ColumnGridLayoutManager should set its span count from
 * the view width only when the auto_fit preference is on. CustomCheckboxPreference should bind a
 * title that may wrap and a checkbox that follows its checked state.
 */
package com.rennoro.nineten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /**
     * Builds a RecyclerView with a ColumnGridLayoutManager that starts at 3 spans and lays it out
     * at the given width and 400 px high. It returns the span count after the first layout, having
     * also checked that the count survives a reattach.
     */
    private int spanCountInView(boolean autoFit, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so auto_fit is stored before the view is laid out below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("auto_fit", autoFit).commit();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 400));
        // Idling the main looper runs the pending layout pass, so the span count read next
        // reflects the width.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();
        // Detached and attached again at the same width, the grid keeps the count it fitted.
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    public void gridFitsItsSpanCountToTheWidthWhenAutoFitIsOn() {
        // preferred_width is 600dp, 600 px here: 200 px columns for 3 spans.
        assertEquals(5, spanCountInView(true, 1000));
        // At 1000 px the test expects 1000 / 200 = 5 spans, and at 500 px it expects 3.
        assertEquals(3, spanCountInView(true, 500));
        // With auto_fit off, the 3 given to the constructor is kept even at the wide width.
        assertEquals(3, spanCountInView(false, 1000));
    }

    @Test
    public void checkboxPreferenceTitleWrapsAndTheBoxToggles() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        // A single-line title is requested, so the bind below shows the preference still lets the
        // title take more than one line.
        preference.setSingleLineTitle(true);
        LinearLayout layout = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        layout.addView(title);
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(android.R.id.checkbox);
        layout.addView(checkBox);
        // The holder wraps views carrying the framework title and checkbox ids, as a preference
        // row layout would.
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(layout);

        preference.onBindViewHolder(holder);
        assertNotEquals(1, title.getMaxLines());

        // Only the click followed by a fresh bind is expected to leave the CheckBox checked.
        preference.performClick();
        preference.onBindViewHolder(holder);
        assertTrue(checkBox.isChecked());
    }
}
