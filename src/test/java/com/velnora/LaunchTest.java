/*
 * Checks the first start and a restart. The screen is titled "My lists" and shows three starter
 * lists, with Groceries holding three items. After the application's onCreate runs again, a new
 * screen shows the same three rows, so the starter content is not added a second time.
 */
package com.velnora;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstStartShowsTheStarterListAndASecondStartImportsNothing() {
        ListingItActivity activity = startMain();
        assertEquals("My lists", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Ideas", "To do", "Groceries"), rows(list(activity)));
        assertEquals(3, child(mainList(), "Groceries").childCount);

        // The app starts again: the application and its screen.
        ((ListingItApplication) RuntimeEnvironment.getApplication()).onCreate();
        ListingItActivity again = startMain();
        assertEquals(Arrays.asList("Ideas", "To do", "Groceries"), rows(list(again)));
    }
}
