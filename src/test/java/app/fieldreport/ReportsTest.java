/*
 * Checks the reports home list and its per-row popup. setUp inserts one report for each of six
 * statuses, writes a matching file under bfiles, and ties one attachment upload to report 2's
 * file. The list then shows the rows last-inserted first. tap clicks a row and returns the dialog
 * it opened, so tests can see which popup actions are visible. They also drive the delete flow
 * through to files, database rows and the reloaded adapter.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends TestSupport {
    private static final String[] STATUSES = {"ready", "edit", "pending", "uploaded", "sent", "assign"};
    private ListView list;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        signInPastPrompt();
        ReportDatabase.init(ctx);
        for (int i = 0; i < STATUSES.length; i++) {
            // The date falls from 09 for index 0 to 04 for index 5, so the last-inserted row has
            // the earliest date. Since the list still shows index 5 first, it orders by row, not
            // date. Index 0 gets an empty identifier.
            ReportDatabase.insertReport(STATUSES[i], "Form " + i, i == 0 ? "" : "Id " + i, "r" + i + ".txt", "0" + (9 - i) + "/02/2026 10:00", "", 11);
            TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "r" + i + ".txt"), "report " + i);
        }
        // Only r2.txt, the pending report, has an attachment upload, so deleting that report must
        // also clear attachupload.
        ReportDatabase.insertAttachUpload("tok2", "r2.txt", "/p/a.jpg", "http://x", 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.reports_listview);
        shadowOf(list).populateItems();
    }

    private Dialog tap(int position) {
        shadowOf(list).performItemClick(position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listIsNewestRowFirstWithAnIconForEachStatus() {
        assertEquals(STATUSES.length, list.getAdapter().getCount());
        for (int p = 0; p < STATUSES.length; p++) {
            // Position p shows index 5 − p. For example, position 0 is Form 5 with status assign,
            // and position 5 is Form 0 with status ready.
            int i = STATUSES.length - 1 - p;
            View row = list.getChildAt(p);
            assertEquals("Form " + i, ((TextView) row.findViewById(R.id.name)).getText().toString());
            // The icon's tag holds the status string, which is how the test tells the icons apart.
            assertEquals(STATUSES[i], row.findViewById(R.id.checked_icon).getTag());
        }
        // The last row is Form 0, whose empty identifier is shown as this run of dashes.
        assertEquals("    ----------------------------", ((TextView) list.getChildAt(STATUSES.length - 1).findViewById(R.id.identifier)).getText().toString());
    }

    @Test
    public void pendingReportOffersOnlyDelete() {
        // Position 3 is index 2, the pending report, whose Open action is hidden. Position 0
        // (assign) still shows Open.
        Dialog pending = tap(3);
        assertEquals(View.GONE, pending.findViewById(R.id.main_list_popup_opentv).getVisibility());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.main_list_popup_deletetv).getVisibility());
        assertEquals(View.VISIBLE, tap(0).findViewById(R.id.main_list_popup_opentv).getVisibility());
    }

    @Test
    public void deleteRemovesTheFileAndRowsAndReloadsTheList() {
        tap(3).findViewById(R.id.main_list_popup_deletetv).performClick();
        // Delete asks for confirmation in an alert. The positive button carries it out, and idling
        // lets the list reload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(ctx.getFileStreamPath("bfiles"), "r2.txt").exists());
        // The report row, its file r2.txt and its attachupload row are all gone, and the adapter
        // shrinks by one.
        assertEquals(STATUSES.length - 1, ReportDatabase.countReports());
        assertEquals(0, ReportDatabase.runQuery("select * from attachupload").getCount());
        assertEquals(STATUSES.length - 1, list.getAdapter().getCount());
    }
}
