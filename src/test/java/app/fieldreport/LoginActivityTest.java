/*
 * Exercises the sign-in screen against the local server that TestSupport starts for each test. It
 * covers four cases: a known connect key, an unknown one, no active network, and a session already
 * stored. Each case builds a fresh LoginActivity, checks whether it finishes and which activity it
 * starts, and reads back FieldReportApi.loadSession to see whether sign-in was saved. The
 * network-less case asserts straight after the click, while the server cases poll with waitFor.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.LoginActivity;
import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {

    /**
     * Runs the full lifecycle, enters the key and clicks. It returns without waiting, so callers
     * that expect a server reply must poll.
     */
    private LoginActivity signInWith(String key) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_key)).setText(key);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void knownKeySignsInAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = signInWith(TestSupport.KEY);
        // Finishing is the sign that sign-in completed. waitFor runs the main looper until it
        // happens or twenty seconds pass.
        TestSupport.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The saved session carries the user name the server returns for KEY.
        assertEquals("fieldworker", FieldReportApi.loadSession(ctx).userName);
    }

    @Test
    public void unknownKeyShowsTheServersErrorAndStays() throws Exception {
        LoginActivity activity = signInWith("NO-SUCH-KEY");
        TextView status = activity.findViewById(R.id.login_status);
        // Matched with contains, so the test holds whatever text surrounds the server's message.
        TestSupport.waitFor(() -> status.getText().toString().contains("Unknown connect key."));
        assertFalse(activity.isFinishing());
        // A failed sign-in must leave no session, or the next launch would skip this screen, as
        // the last test shows.
        assertNull(FieldReportApi.loadSession(ctx));
    }

    @Test
    public void withoutNetworkItSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadow reports being offline. The toast is checked
        // right after the click, with no waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = signInWith(TestSupport.KEY);
        assertEquals(ctx.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(FieldReportApi.loadSession(ctx));
    }

    @Test
    public void storedSessionGoesStraightToTheMainScreen() {
        // With a session already saved, setup alone must finish the activity and start the next
        // one, with no click.
        TestSupport.signIn(ctx);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
