/*
 * Lists the messages stored in the local report database and rebuilds the whole list when a
 * matching broadcast arrives, when a message is deleted, and when an unread one is closed. Tapping
 * a row marks it read if needed and shows its URL-decoded, linkified body in a dialog; a long
 * press offers Delete. Row data comes back from the tags that MessageListAdapter set on the row's
 * text views, not from the adapter's list.
 */
package app.fieldreport;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsatix.fieldreporterpro.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends Fragment {

	private ListView messageListView;
	private TextView emptyView;
	
	/**
	 * Any broadcast with the message action reloads the list; it is registered with the activity
	 * in onCreateView and removed in onDestroy.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };
    
    /**
     * Reads every row of the message cursor into MessageRow objects and sets a new adapter each
     * time, rather than updating the old one. Errors are printed, and the current list stays in
     * place.
     */
    private void loadMessages() {
    	ReportDatabase.init(getActivity());
    	List<MessageRow> ml = new ArrayList<MessageRow>();
    	try {
    		Cursor mc = ReportDatabase.queryMessages();
    		// The empty-state text shows only when there are no rows.
    		if (mc.getCount() > 0) {
    			emptyView.setVisibility(View.GONE);
    		} else {
    			emptyView.setVisibility(View.VISIBLE);
    		}
    		while (mc.moveToNext()) {
    			// getColumnIndexOrThrow makes a missing column throw, which ends the load in the
    			// catch below.
    			String id = mc.getString(mc.getColumnIndexOrThrow("mid"));
    			String sender = mc.getString(mc.getColumnIndexOrThrow("msender"));
    			String subject = mc.getString(mc.getColumnIndexOrThrow("msubject"));
    			String mdate = mc.getString(mc.getColumnIndexOrThrow("mdate"));
    			String data = mc.getString(mc.getColumnIndexOrThrow("mdata"));
    			String read = mc.getString(mc.getColumnIndexOrThrow("read"));
    			MessageRow ms = new MessageRow(id, sender, subject, mdate, data, read);
    			ml.add(ms);
    		}
    		mc.close();
    		MessageListAdapter adapter = new MessageListAdapter(getActivity(), ml);
    		messageListView.setAdapter(adapter);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is the one onContextItemSelected checks before it deletes.
		menu.add(Menu.NONE, 1, Menu.NONE, "Delete");
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == 1) {
			// The subject view's tag holds the message id as a string, such as "42", which is
			// parsed to 42 for the delete.
			String idstr = info.targetView.findViewById(R.id.messageListItemSubject)
					.getTag().toString();
			int id = Integer.parseInt(idstr);
			ReportDatabase.init(getActivity());
			ReportDatabase.deleteMessage(id);
            loadMessages();
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.message_layout, container, false);
		
		messageListView = (ListView)rootView.findViewById(R.id.messageListView);
		emptyView = (TextView)rootView.findViewById(R.id.messageLayouttv1);
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int i, long l) {
				TextView tv = (TextView)v.findViewById(R.id.messageListItemSender);
				String message = tv.getTag().toString();
				// The date view's tag holds the read flag; 0 means unread, as in the adapter.
				final int read = Integer.parseInt(
						v.findViewById(R.id.messageListItemDate).getTag().toString());
				TextView tv2 = (TextView)v.findViewById(R.id.messageListItemSubject);
				String title = tv2.getText().toString();
				if (read == 0) {
					int id = Integer.parseInt(tv2.getTag().toString());
					ReportDatabase.init(getActivity());
					ReportDatabase.markMessageRead(id);
				}
				try {
					TextView mv = new TextView(getActivity());
					// The body is URL-decoded first, so "a%20b" becomes "a b"; links are then
					// found in the decoded text and made clickable.
					SpannableString s = new SpannableString(URLDecoder.decode(message, "UTF8"));
					Linkify.addLinks(s, Linkify.ALL);
					mv.setText(s);
					mv.setMovementMethod(LinkMovementMethod.getInstance());

					new AlertDialog.Builder(getActivity())
			        .setIcon(R.drawable.ic_logo)
			        .setView(mv)
			        .setTitle(title)
			        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// Only a message that was unread needs a reload, so that its row turns
			            	// from bold to normal.
			            	if (read == 0) {
			            		loadMessages();
			            	}
			            	dialog.dismiss();
			            }
			        })
			        .create().show();
				
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			}
		});
		registerForContextMenu(messageListView);
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.zalsatix.message.broadcast.action"));
		
		loadMessages();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
}
