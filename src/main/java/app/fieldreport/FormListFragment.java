/*
 * Shows the forms stored in the local report database and lets the user download forms and
 * settings from the server. A menu action asks for confirmation, and then downloadForms checks
 * storage, any running download and the network before it starts a background thread with a
 * progress dialog. The thread reports through the handler: code 2 messages change the dialog text,
 * and one code 0 message ends the download, clears the shared flag, toasts the result and reloads
 * the list. The list created in onCreateView is shared with the adapter and refilled in place.
 */
package app.fieldreport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalsatix.fieldreporterpro.FormViewActivity;
import com.zalsatix.fieldreporterpro.R;

import java.util.ArrayList;
import java.util.List;

public class FormListFragment extends Fragment {

	private ListView formListView;
	private FormListAdapter formAdapter;
	private List forms;
	/**
	 * Static, so it is shared by every instance of this fragment and survives the view being
	 * recreated; the download thread sets it and the code 0 message clears it.
	 */
	private static boolean downloadInProgress = false;
	private ProgressDialog progressDialog;
	
	/**
	 * Runs on the thread that created the fragment. Message 0 means the sync finished or failed:
	 * its "msg" text is toasted and the list reloaded. Message 2 replaces the progress dialog text. Other
	 * codes are ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// Cleared before the activity check so a later download can start even if this
				// screen is gone.
				downloadInProgress = false;
				// The user may have left the screen while the download ran.
				if (getActivity() == null) break;
				Bundle bdl = msg.getData();
				String res = bdl.getString("msg");
				Toast.makeText(getActivity().getApplicationContext(), res, Toast.LENGTH_LONG).show();
				reloadForms();
				break;
			
			case 2:
				Bundle bdl2 = msg.getData();
				String m = bdl2.getString("msg");
				progressDialog.setMessage(m);
				break;
				
			default:
				break;
			}
			return true;
		}
	});
	
	/**
	 * Passes the adapter's own list to loadForms and then tells the adapter to redraw. If any step
	 * throws, the exception is swallowed and the list keeps what it held before.
	 */
	private void reloadForms() {
		try {
			ReportDatabase.init(getActivity());
			ReportDatabase.loadForms(forms);
			formAdapter.notifyDataSetChanged();
		} catch (Exception e2) {
			;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static Spanned toSpanned(String str) {
		Spanned result;
		if (Build.VERSION.SDK_INT >= 24) {
			result = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
		} else {
			result = Html.fromHtml(str);
		}
		return result;
	}
	
	private void downloadForms(){
		// The checks run in this order, and each one stops the download with its own message:
		// storage first, then a download already running, then the network.
		if(!FieldReportApi.isExternalStorageMounted()){
			showSdCardError();
			return;
		}
		
		if(downloadInProgress){
			Toast.makeText(getActivity().getApplicationContext(),
					"Forms download in progress.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!FieldReportApi.isNetworkAvailable(getActivity())){
			Toast.makeText(getActivity().getApplicationContext(),
					"Network not available. Please check your internet connection and try again.",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		progressDialog = ProgressDialog.show(getActivity(),
				"Downloading Forms", "Connecting to server...", true, true);
		
		// ProgressDialog.show made the dialog cancelable; these calls undo that, so it stays up
		// until the thread dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		// Start lengthy operation in a background thread
		new Thread() {
			public void run() {
				try {
					downloadInProgress = true;
					FieldReportApi.loadSession(getActivity());
					// The handler is passed in, which is how code 2 progress text can reach the
					// dialog; the returned string becomes the toast text.
					String res = FieldReportApi.syncAll(getActivity(), handler);
					
					Bundle bdl = new Bundle();
					bdl.putString("msg", res);
					
					Message msg = new Message();
					msg.what = 0;
					msg.setData(bdl);

					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure still sends code 0, so the in-progress flag is cleared and the
					// list is reloaded either way.
					Message msg = handler.obtainMessage(0);
					msg.getData().putString("msg", "Error downloading forms. Please check connection and try again.");
					handler.sendMessage(msg);
				}
				progressDialog.dismiss();
			}
		}.start();
	}
	
	private void showSdCardError(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage("SD Card not available. Unable to send images. "
				+ "Please disconnect USB cable or close any file manager apps. "
				+ "Restarting your mobile is recommended.")
			.setTitle("SD card error")
			.setIcon(R.drawable.ic_dialog_alert)
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();
				}
			});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem itm) {
		switch (itm.getItemId()) {
		case R.id.action_load_forms:
	        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
	        dlgAlert.setMessage(toSpanned("Dowloading forms and settings for your"
	        		+ " account may take a few minutes. <br> Press Download to continue."));
	        dlgAlert.setCancelable(false);
	        dlgAlert.setTitle("Download Forms");
	        dlgAlert.setPositiveButton("Download", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	downloadForms();
	                	dialog.dismiss();
	                }
	        });
	        dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        	}
	        });
	        dlgAlert.create().show();
	        return true;
		default:
			return super.onOptionsItemSelected(itm);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.form_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.form_list_layout, container, false);
		// Without this call the fragment's onCreateOptionsMenu would not run, so the download
		// action would not appear.
		setHasOptionsMenu(true);
		
		formListView = (ListView) rootView.findViewById(R.id.form_list_listview);
		// A new list is made on every view creation; the adapter is built around this instance
		// before the first reload fills it.
		forms = new ArrayList();
		
		formAdapter = new FormListAdapter(getActivity(), forms);
		formListView.setAdapter(formAdapter);

		formListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int i, long l) {
				TextView tv = (TextView)v.findViewById(R.id.form_list_item_nametv);
				FormRecord f = (FormRecord)tv.getTag();
				Intent formdata = new Intent(getActivity(), FormViewActivity.class);
				// The form's guid is sent under the formname key and its id under fid; mode and
				// status are both set to new.
				formdata.putExtra("formname", f.guid);
				formdata.putExtra("mode", "new");
				formdata.putExtra("status", "new");
				formdata.putExtra("fid", f.formId);
				formdata.putExtra("formtitle", f.formName);
				startActivity(formdata);
			}
		});
		
		reloadForms();
		
		return rootView;
	}
}
