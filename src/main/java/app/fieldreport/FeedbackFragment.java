package app.fieldreport;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalsatix.fieldreporterpro.R;

/**
 * User feedback entry - sends the entered text as feedback.
 */
public class FeedbackFragment extends Fragment {
	
	 /** The edit text control containing feedback text. */
	private EditText feedbackInput;
	private Dialog dialog;

	/**
	 * Sends the feedback text if network is available.
	 */
	private void sendFeedback() {
		if (FieldReportApi.isNetworkAvailable(getActivity())) {
			// Show the progress dialog
			dialog = ProgressDialog.show(getActivity(), "", "Sending feedback...", true);

			// The upload runs on its own thread and answers through resultHandler, which closes the
			// dialog.
			FieldReportApi.uploadLogs(getActivity(), feedbackInput.getText().toString(), resultHandler);

		} else {
			Toast.makeText(getActivity(), "Internet connectivity not available.", Toast.LENGTH_LONG).show();
		}
	}


    /** A Handler showing the result of sending feedback. */
	private Handler resultHandler = new Handler(new Handler.Callback() {
		// The Handler uses the looper of the thread that constructs the fragment; what == 0 means
		// sent.
		@Override
		public boolean handleMessage(Message msg) {
			dialog.dismiss();
			if (getActivity() == null) return true;

			// Success flag set
			if (msg.what == 0)
				Toast.makeText(getActivity(), "Feedback sent.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getActivity(), "Feedback not sent. Please try again.", Toast.LENGTH_LONG).show();

			return true;
		}
	});

	
	    // Listen for options item selections.
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Only action_send sends; the item is always passed on to super as well.
			if (item.getItemId() == R.id.action_send) {
				sendFeedback();
			}
			return super.onOptionsItemSelected(item);
		}
		

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.feedback_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
    }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View view = inflater.inflate(R.layout.feeedback_layout, container, false);	
		setHasOptionsMenu(true);

		// sendFeedback reads this field, so sending before the view exists fails.
		feedbackInput = (EditText) view.findViewById(R.id.feedback_et);

		return view;
	}

}
