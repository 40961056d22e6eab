package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        signInPastPrompt();
    }

    private MainActivity open(int menuId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void helpShowsTheHelpTextOrTheHelpline() {
        MainActivity main = open(R.id.menu_help);
        assertEquals(ctx.getString(R.string.help_text), ((TextView) main.findViewById(R.id.textView2)).getText().toString());
        ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).edit().putString("helpline", "Call 555-0100").commit();
        main = open(R.id.menu_help);
        assertEquals("Call 555-0100", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void feedbackSendsTheTextTheLogAndTheListedJobFiles() throws Exception {
        FieldReportApi.logMessage(ctx, "sync failed once");
        FieldReportApi.logEvent(ctx, "job-7.txt");
        TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "job-7.txt"), "job seven data");
        MainActivity main = open(R.id.menu_feedback);
        ((EditText) main.findViewById(R.id.feedback_et)).setText("The sync button is hard to find");
        shadowOf(main).clickMenuItem(R.id.action_send);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Feedback sent.", ShadowToast.getTextOfLatestToast());

        TestSupport.waitFor(() -> ReportDatabase.queryErrors().getCount() == 0 && ReportDatabase.queryLogEntries().getCount() == 0);
        String logs = TestSupport.read(new File(serverData, "logs.tsv"));
        assertTrue(logs, logs.contains("fieldworker\tlog\t\"The sync button is hard to find\"\t\"sync failed once\\u000a\""));
        assertTrue(logs, logs.contains("fieldworker\tfile\t\"\"\t\"job seven data\""));

        // The server can't be reached: the user is told, and the progress dialog closes.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.action_send);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Feedback not sent. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
