/*
 * Covers the messages screen: list order and unread styling, opening a message, and deleting one
 * from the long-press menu. setUp seeds two messages through ReportDatabase: the first is marked
 * read by id 1, and the second has a URL-encoded body holding a link. It then opens the messages
 * screen from the main menu and has the shadow list create its rows, so child views can be read by
 * position. Tests read rows through sender, which fetches a row's sender TextView, and bold, which
 * checks its typeface style.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends TestSupport {
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        signIn(ctx);
        // init comes before the inserts because no activity has started yet.
        ReportDatabase.init(ctx);
        // Bodies are stored URL-encoded in UTF-8, and the screen is expected to decode them on
        // opening.
        ReportDatabase.insertMessage("01/02/2026", "Old news", "Office", URLEncoder.encode("Read already", "UTF-8"));
        // Id 1 relies on this being the first row inserted.
        ReportDatabase.markMessageRead(1);
        ReportDatabase.insertMessage("02/02/2026", "New route", "Dispatch", URLEncoder.encode("See https://example.com/route & call", "UTF-8"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_messages);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.messageListView);
        // populateItems lays out the rows so getChildAt returns real views. It is repeated after
        // each change below.
        shadowOf(list).populateItems();
    }

    private TextView sender(int position) {
        return list.getChildAt(position).findViewById(R.id.messageListItemSender);
    }

    private static boolean bold(TextView tv) {
        // A null typeface counts as not bold, and only plain BOLD matches, not BOLD_ITALIC.
        return tv.getTypeface() != null && tv.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void listIsNewestFirstWithUnreadInBold() {
        // messageLayouttv1 must be hidden while the list has rows.
        assertEquals(View.GONE, main.findViewById(R.id.messageLayouttv1).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the later-dated, unread Dispatch message, so the list is newest first.
        assertEquals("Dispatch", sender(0).getText().toString());
        assertTrue(bold(sender(0)));
        assertEquals("Office", sender(1).getText().toString());
        assertFalse(bold(sender(1)));
    }

    @Test
    public void tapOpensTheDecodedMessageWithLiveLinksAndMarksItRead() {
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New route", shadowOf(dialog).getTitle().toString());
        TextView body = (TextView) shadowOf(dialog).getView();
        // The dialog shows the decoded text: the plus signs and percent escapes from URLEncoder
        // are turned back into spaces and symbols.
        assertEquals("See https://example.com/route & call", body.getText().toString());
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        // The address inside the body must carry a URLSpan so it can be tapped.
        assertEquals("https://example.com/route", links[0].getURL());

        // After the neutral button, idling and re-laying out rows, row 0 must no longer be bold,
        // so the message was marked read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertFalse(bold(sender(0)));
    }

    @Test
    public void deleteFromTheLongPressMenuRemovesIt() {
        MessageListFragment fragment = (MessageListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final View row = list.getChildAt(1);
        // Item id 1 is taken as the fragment's delete entry. getMenuInfo is overridden to supply
        // what a long press on row 1, the Office message, would give.
        RoboMenuItem delete = new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Row view, position 1 and id 1 together point at the Office message inserted
                // first in setUp.
                return new AdapterView.AdapterContextMenuInfo(row, 1, 1);
            }
        };
        fragment.onContextItemSelected(delete);
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dispatch", sender(0).getText().toString());
        // The row is gone from the database too, not only from the adapter.
        assertTrue(ReportDatabase.queryMessages().getCount() == 1);
    }
}
