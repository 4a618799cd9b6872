/*
 * Checks that SettingsActivity, carried through setup() under a bare Application, puts a
 * LinearLayout first in its content view.
 */
package com.oplus.jalmenix.activity;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsActivityTest {
    @Test
    public void opensWithItsLayout() {
        // setup() runs the activity through create, start and resume before the view is inspected.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
