/*
 * Turns MessageRow objects into list rows showing sender, subject and date. Each of the three text
 * views also carries a tag, holding the message body, the id and the read flag, which
 * MessageListFragment reads back from the row view on click and on delete.
 */
package app.fieldreport;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.R;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

	private List messages;

	public MessageListAdapter(Context context, List messages) {
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View view, ViewGroup parent) {
		MessageRow item = (MessageRow)messages.get(position);
		if(view==null){
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.message_list_items, null);
		}
		TextView tv = (TextView)view.findViewById(R.id.messageListItemSender);
		tv.setText(item.sender);
		tv.setTag(item.data);
		
		TextView tv2 = (TextView)view.findViewById(R.id.messageListItemSubject);
		tv2.setText(item.subject);
		tv2.setTag(item.id);
		
		TextView tv3 = (TextView)view.findViewById(R.id.messageListItemDate);
		tv3.setText(item.date);
		tv3.setTag(item.read);
		
		// A read flag of "0" marks an unread message, shown with bold sender and date; any other
		// value gives normal text. The subject keeps the style set in the layout.
		int typeFace = Typeface.BOLD;
		if (!item.read.equals("0")) {
			typeFace = Typeface.NORMAL;
		}
		tv.setTypeface(null, typeFace);
		tv3.setTypeface(null, typeFace);
		
		return view;
	}

}
