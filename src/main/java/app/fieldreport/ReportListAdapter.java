/*
 * Turns a list of report items into list rows. The adapter keeps the caller's list itself rather
 * than a copy, so count and item lookups read that list directly. getView fills a recycled or
 * newly inflated row with the item's title, identifier, date and a status icon, and stores the
 * file, id and status in view tags.
 */
package app.fieldreport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.R;

import java.util.List;

public class ReportListAdapter extends BaseAdapter {
    /**
     * Raw list, and getView casts each element to ReportItem, so it must hold only those.
     */
    private final List items;

    /**
     * Only objects is kept; context and textViewResourceId are not used.
     */
    public ReportListAdapter(Context context, int textViewResourceId, List objects) {
        this.items = objects;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The row id is the position itself, so ids shift when items are inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ReportItem i = (ReportItem) items.get(position);
        // A recycled row is refilled in place; listitem is inflated, with no parent, only when
        // none is offered.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.listitem, null);
        }

        TextView t1 = (TextView) view.findViewById(R.id.name);
        t1.setText(i.title);
        t1.setTag(i.file);

        TextView t2 = (TextView) view.findViewById(R.id.identifier);
        // An empty identifier shows a dashed placeholder, while the tag still carries the item id.
        if (i.identifier.equalsIgnoreCase("")) {
            t2.setText("    ----------------------------");
        } else {
            t2.setText(i.identifier);
        }
        t2.setTag(i.id);

        TextView t3 = (TextView) view.findViewById(R.id.date);
        t3.setText(i.date);

        ImageView img = (ImageView) view.findViewById(R.id.checked_icon);
        // ready, edit and sent match case-sensitively, while pending, uploaded and assign ignore
        // case. A status matching none leaves the icon's image and tag as the row view already had
        // them.
        if (i.status.equals("ready")) {
            img.setImageResource(R.drawable.ready);
            img.setTag("ready");
        } else if (i.status.equals("edit")) {
            img.setImageResource(R.drawable.edit);
            img.setTag("edit");
        } else if (i.status.equalsIgnoreCase("pending")) {
            img.setImageResource(R.drawable.pending);
            img.setTag("pending");
        } else if (i.status.equalsIgnoreCase("uploaded")) {
            img.setImageResource(R.drawable.uploaded);
            img.setTag("uploaded");
        } else if (i.status.equals("sent")) {
            img.setImageResource(R.drawable.sent);
            img.setTag("sent");
        } else if (i.status.equalsIgnoreCase("assign")) {
            img.setImageResource(R.drawable.assign);
            img.setTag("assign");
        }

        return view;
    }

}
