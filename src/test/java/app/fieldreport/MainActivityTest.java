/*
 * Checks that each main-menu entry swaps the fragment shown in the content container, and that the
 * options menu then holds only that screen's own action. The table screens pairs a menu id, the
 * fragment class expected, and the one action item that screen adds, or null. After each click the
 * main looper is idled, then a fresh options menu is built and probed. The entries run in order
 * and end on the reports screen, so the last step also checks returning home.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        signIn(ctx);
    }

    /**
     * Builds the menu by hand on a new RoboMenu, so each call reflects the fragment shown at that
     * moment.
     */
    private static Menu optionsMenu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /**
     * Screens are looked up in the activity's root content view, android.R.id.content.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void eachMenuEntryOpensItsScreenWithItsOwnMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any menu click, the reports home screen is shown with both its sync and fill-form
        // actions.
        assertEquals(ReportsHomeFragment.class, shown(activity).getClass());
        assertNotNull(optionsMenu(activity).findItem(R.id.action_sync));
        assertNotNull(optionsMenu(activity).findItem(R.id.action_fillform));

        Object[][] screens = {
            {R.id.menu_forms, FormListFragment.class, R.id.action_load_forms},
            {R.id.menu_messages, MessageListFragment.class, null},
            {R.id.menu_settings, SettingsFragment.class, null},
            {R.id.menu_help, HelpFragment.class, null},
            {R.id.menu_feedback, FeedbackFragment.class, R.id.action_send},
            {R.id.menu_reports, ReportsHomeFragment.class, R.id.action_sync},
        };
        for (Object[] screen : screens) {
            shadowOf(activity).clickMenuItem((Integer) screen[0]);
            // Fragment transactions commit on the main looper, so without idling the previous
            // fragment would still be found.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen[1], shown(activity).getClass());
            Menu menu = optionsMenu(activity);
            // The reports entry must be present on every screen as the way back home.
            assertNotNull(menu.findItem(R.id.menu_reports));
            for (int own : new int[] {R.id.action_load_forms, R.id.action_send, R.id.action_sync}) {
                // For example, the forms row expects action_load_forms, while action_send and
                // action_sync must be absent. A null third column means none of the three may
                // appear.
                if (screen[2] != null && own == (Integer) screen[2]) {
                    assertNotNull(menu.findItem(own));
                } else {
                    assertNull(screen[1] + " shows another screen's item", menu.findItem(own));
                }
            }
        }
    }
}
