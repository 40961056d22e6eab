/*
 * Supplies one list row per form record, showing its form name and storing the record itself as
 * the text view's tag so a click handler can get it back. It keeps the caller's list rather than a
 * copy, so changes to that list appear after notifyDataSetChanged.
 */
package app.fieldreport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.R;

import java.util.List;

public class FormListAdapter extends BaseAdapter {

	List forms;

	public FormListAdapter(Context context, List forms) {
		this.forms = forms;
	}

	@Override
	public int getCount() {
		return forms.size();
	}

	@Override
	public Object getItem(int position) {
		return forms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View view, ViewGroup parent) {
		FormRecord f = (FormRecord)forms.get(position);
		if(view==null){
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.form_list_items, null);
		}
		TextView tv = (TextView)view.findViewById(R.id.form_list_item_nametv);
		tv.setText(f.formName);
		// The fragment's item click reads this tag back as a FormRecord.
		tv.setTag(f);

		return view;
	}

}
