/*
 * Shows the help screen, replacing the text of one view with the helpline string saved in the
 * app's shared preferences. When that key is missing or empty, the text set in the layout stays.
 */
package app.fieldreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsatix.fieldreporterpro.R;

public class HelpFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.help_layout, container, false);
			
		TextView tv = (TextView)rootView.findViewById(R.id.textView2);
		SharedPreferences prefs = getActivity().getSharedPreferences(
	    		FieldReportApi.prefsName, Context.MODE_PRIVATE);
		String helpline = prefs.getString("helpline", "");
		if (helpline.length() > 0) {
			tv.setText(helpline);
		}
		
		return rootView;
	}
}
