/*
 * Shows the saved reports from the local report database and lets the user start a new form
 * report, open or delete an existing one, download forms and sync pending reports. Work that
 * touches the network runs on plain background threads. Those threads report back to the main
 * thread only through messageHandler: message 0 ends a form download, 1 ends a sync, 2 carries
 * download progress text and 3 reloads the list. Message 1 also enqueues a network-constrained
 * ServiceWorker request. A local broadcast receiver, registered in onResume and unregistered in
 * onPause, drives the upload progress bar and triggers reloads. The reports list is one instance
 * shared with the adapter, and reloadReports refills it in place and then notifies the adapter.
 */
package app.fieldreport;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalsatix.fieldreporterpro.FormViewActivity;
import com.zalsatix.fieldreporterpro.R;
import com.zalsatix.fieldreporterpro.ServiceWorker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to display reports list
 * 
 */
public class ReportsHomeFragment extends Fragment {

	/**
	 * Loaded in onCreateView. Its userName and account go into every FormViewActivity launch, and
	 * its version field decides whether the update prompt is shown.
	 */
	private SubmissionRecord session;
	/**
	 * Day/month/year with 24-hour time; used only to timestamp exception text written through
	 * FieldReportApi.logMessage.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
	
	private Context context;
	private ReportListAdapter reportsAdapter = null;
	/**
	 * Reset to the current time just before each logged exception is formatted, so the timestamp
	 * is when the error happened.
	 */
	private Calendar calendar;
	/**
	 * Raw list of ReportItem objects. The adapter wraps this same instance, so reloadReports must
	 * clear and refill it rather than assign a new list.
	 */
	private List reports = null;
	private ListView reportsListView;
	/**
	 * Shared by both form-download paths. Message 2 writes into it while syncAll runs, so it is
	 * shown before the download thread starts.
	 */
	private ProgressDialog progressDialog;
	private TextView progressText;
	private RelativeLayout progressLayout;
	private ProgressBar syncProgressBar;
	// Generic API call runner in main UI thread
	private Handler messageHandler = new Handler(new Handler.Callback() {
		// Runs on the main thread and dispatches on msg.what, which is why the background threads
		// never touch views directly. It returns true for every message, including unknown codes.
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				// Re-checks the formsloaded preference after a download, so the load-forms button
				// hides if that preference is now true. The server reply text is then shown if
				// there is one.
				case 0:				
					setupFormsButton();					
					String s = msg.getData().getString("msg");
					if(s != null) {
						Toast.makeText(ReportsHomeFragment.this.getActivity(), s,	Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					String sync = msg.getData().getString("msg");
					// A plain "Sync Complete." is not shown. Any other text, including error
					// messages from the sync thread or from syncPendingReports, appears as a long
					// toast.
					if(sync != null && !sync.equalsIgnoreCase("Sync Complete."))
						Toast.makeText(context, sync, Toast.LENGTH_LONG).show();
						
					reloadReports();
					// After the list refresh, enqueues ServiceWorker as unique work named FRSYNC
					// with REPLACE, so a still-pending request of that name is replaced rather
					// than doubled. The request only runs while a network is connected.
					workManager = WorkManager.getInstance(context);
					OneTimeWorkRequest d = new OneTimeWorkRequest.Builder(ServiceWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();

					workManager.beginUniqueWork("FRSYNC", ExistingWorkPolicy.REPLACE, d).enqueue();
					break;
				// Sent with a one-second delay by the receiver's itype 101 branch.
				case 3:
					reloadReports();
					break;
				case 2:
					Bundle b_backdown = msg.getData();
					String backProgressStatus = b_backdown.getString("msg");
					// Message 2 carries progress text from syncAll, which receives this
					// handler.
					progressDialog.setMessage(backProgressStatus);
					break;
			}			
			return true;
		}
	});
	/**
	 * Driven by the itype extra. 1 shows the progress bar at zero with a "(0/total)" count. 2 sets
	 * the bar from bytes sent. 3 updates the file count. 4 hides the bar, may reload, and may
	 * schedule message 1. 101 schedules message 3. Any other value is ignored.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onResume already limits delivery to this action; this
			// case-insensitive check repeats it.
			if (intent.getAction().equalsIgnoreCase("com.zalsatix.fieldreporter.BIZSERVICE")) {
				int itype = intent.getIntExtra("itype", 0);
				// sending
				if (itype == 2) {
					progressLayout.setVisibility(View.VISIBLE);
					long sentlen = intent.getLongExtra("sent", 0);
					long totallen = intent.getLongExtra("total", 0);
					syncProgressBar.setMax(100);
					// Multiplies before dividing, in long, so the result is a whole percentage
					// instead of zero. For example, 512000 bytes sent of 2048000 gives 51200000 /
					// 2048000 = 25.
					long progress = (sentlen * 100) / totallen;
					syncProgressBar.setProgress((int) progress);
				} else if (itype == 3) {
					int sentfiles = intent.getIntExtra("sent", 0);
					int totalfiles = intent.getIntExtra("total", 0);
					// For example, 3 files sent of 7 reads " (3/7)" next to the bar.
					progressText.setText(" (" + sentfiles + "/" + totalfiles + ")");
				} else if (itype == 4) {
					// The list is reloaded only when at least one upload succeeded.
					boolean anyUploaded = intent.getBooleanExtra("anyUploaded", false);
					if (anyUploaded) {
						reloadReports();
					}
					boolean anyerr = intent.getBooleanExtra("anyError", false);
					if (anyerr) {
						// On error, message 1 runs 15 seconds later. That reloads the list and
						// re-enqueues the FRSYNC worker with REPLACE.
						messageHandler.sendEmptyMessageDelayed(1, 15000);
					}
					progressText.setText("");
					progressLayout.setVisibility(View.GONE);
				} else if (itype == 1) {
					// Resets the bar and shows "(0/total)" before any progress broadcasts arrive.
					progressLayout.setVisibility(View.VISIBLE);
					int totalfiles = intent.getIntExtra("total", 0);
					progressText.setText(" (0/" + totalfiles + ")");
					syncProgressBar.setMax(100);
					syncProgressBar.setProgress(0);
				} else if(itype == 101) {
					messageHandler.sendEmptyMessageDelayed(3, 1000);
				}
			}
		}
	};

	/**
	 * Shown only while the formsloaded preference is false; setupFormsButton sets its visibility
	 * and click handler.
	 */
	private Button loadFormsButton;
	private WorkManager workManager;
	/**
	 * Created in onCreateView and used by showFormPicker and openReport. When the form activity
	 * returns, onResume rebuilds the list.
	 */
	private ActivityResultLauncher<Intent> formLauncher;
	
	// Reports home fragment creation
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The retained instance keeps fields such as session, reports and formLauncher across
        // configuration changes.
        setRetainInstance(true);
        context = getActivity();
        // Created before the adapter, which is built on this exact list.
        reports = new ArrayList();
        final View reportsFragmentView = inflater.inflate(R.layout.reports_list_layout, container, false);
        setHasOptionsMenu(true);
        
        // Any exception in view setup, session loading or the version check is logged with a
        // timestamp instead of propagating. formLauncher is still registered after the catch.
        try {
	        session = FieldReportApi.loadSession(getActivity());
	        
	        reportsListView = (ListView) reportsFragmentView.findViewById(R.id.reports_listview);
	        loadFormsButton = (Button) reportsFragmentView.findViewById(R.id.mainLoadFormsBtn);
	        syncProgressBar = (ProgressBar) reportsFragmentView.findViewById(R.id.main_sync_progressBar);
	        progressText = (TextView) reportsFragmentView.findViewById(R.id.main_prog_tv2);
	        progressLayout = (RelativeLayout)reportsFragmentView.findViewById(R.id.main_prog_relative);
	        progressLayout.setVisibility(View.GONE);
	        
	        // Runs before the list or any sync, so the internal and external directories exist
	        // when they are first used.
	        createAppDirectories();
	        
	        // version check
	        if(session.version > 0) {
	        	try {
		        	PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		        	int installedVersion = pInfo.versionCode;
		        	// The prompt is shown only when session.version is positive and exceeds the
		        	// installed versionCode. Posting it to the handler delays the dialog until
		        	// after the view is returned.
		        	if(session.version > installedVersion) {
		        		messageHandler.post(updateAppPrompt);
		        	}
	        	}
	        	catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
	        }
	        
	        reportsAdapter = new ReportListAdapter(getActivity(), R.layout.listitem, reports);
	        reportsListView.setAdapter(reportsAdapter);
	        reportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView parent, View view, int position,long id) {
	            	// Reads the row's data from view tags: file name on the name view, status on
	            	// the check icon, and the form id on the identifier view. The row layout must
	            	// set these tags, because toString and the Integer unboxing fail on a missing
	            	// tag.
	            	String filename = view.findViewById(R.id.name).getTag().toString();
					String status = view.findViewById(R.id.checked_icon).getTag().toString();
					String date = (String) ((TextView) view.findViewById(R.id.date)).getText();
					TextView identifierView = (TextView) view.findViewById(R.id.identifier);
					String identifier = identifierView.getText().toString();
					String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
					int fid = (Integer) identifierView.getTag();
					
					showReportMenu(filename, status, date, identifier, name, fid);
	            }
	        });
	        
	        // Decides the load-forms button and, on first login, shows the download prompt.
	        setupFormsButton();
        }
        catch (Exception e) {
        	calendar = Calendar.getInstance();
    	   	// Produces text such as " { Exception:ReportsHome-onCreate-<dd/MM/yyyy HH:mm>:
    	   	// <message> } ".
    	   	String errMsg = " { Exception:ReportsHome-onCreate-"	+ dateFormat.format(calendar.getTime()) + ": "	+ e.getMessage() + " } ";
    	   	FieldReportApi.logMessage(getActivity(), errMsg);
        }

		// ActivityResultLauncher for form filling
		formLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				if (result.getResultCode() == Activity.RESULT_OK) {
					result.getData();
				}
			}
		});	
		return reportsFragmentView;
	}
	/**
	 * Compares class names against the system's running-service list. On newer Android releases
	 * that list holds only the calling app's own services.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * The fill-form item opens the form picker. The sync item starts a manual sync only when
	 * UploadService is not running and a network is available. Every other item goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
		    case R.id.action_fillform:
			    showFormPicker();
			    return true;
			case R.id.action_sync:
				// While UploadService is running, a "Sync in progress" toast is shown instead of
				// starting a second sync.
				if(!isServiceRunning(UploadService.class)) {
		        	if(FieldReportApi.isNetworkAvailable(context)) {
		        		// The dialog cannot be dismissed by touch or back, so the user waits until
		        		// the sync thread finishes.
		        		final ProgressDialog progDialog = ProgressDialog.show(getActivity(), "Sync", "Synchronizing...\nPlease wait.", true, true);
		        		progDialog.setCanceledOnTouchOutside(false);
		        		progDialog.setCancelable(false);
						Thread t = new Thread() {
							public void run() {
								try {
									// Uploads ready reports first, then downloads jobs. Only the
									// upload result text goes into message 1; a failing job
									// download sends the generic error instead.
									String s = syncPendingReports();
									FieldReportApi.downloadJobs(context);
									
									Bundle b = new Bundle();
									b.putString("msg", s);
									Message m = new Message();
									m.what = 1;
									m.setData(b);
									messageHandler.sendMessage(m);									
								} catch(Exception e) {
									// obtainMessage takes a pooled message, and getData creates
									// its Bundle on demand, so putString has a bundle to write
									// into.
									Message m = messageHandler.obtainMessage(1);
									m.getData().putString("msg", "Sync Error. Please contact system administrator.");
									messageHandler.sendMessage(m);
								} finally {
									// Dismissed in finally, so the dialog closes even when sync
									// throws; message 1 then carries the error.
									progDialog.dismiss();
								}
							}
						};
						t.start();	
		        	} else {
		        		Toast.makeText(getActivity().getApplicationContext(), "Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show(); 
		        	}
	        	} else {
	        		Toast.makeText(context, "Sync in progress..", Toast.LENGTH_LONG).show(); 
	        	}
	        	return true;
		    default:
			    return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.main_activity_actions, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Called from onCreateView and again from message 0 after each form download. A click handler
	 * is attached only while the button is visible.
	 */
	private void setupFormsButton()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE);
		boolean isFormsLoaded = prefs.getBoolean("formsloaded", false);
		// FirstLogin defaults to true, so a fresh install shows the download prompt on first use.
		boolean isFirstLogin = prefs.getBoolean("FirstLogin", true);
		
		if(isFormsLoaded) {
			loadFormsButton.setVisibility(View.GONE);
		} else {
			loadFormsButton.setVisibility(View.VISIBLE);
			loadFormsButton.setOnClickListener(new View.OnClickListener() {		
			    public void onClick(View v) {
			    	// External storage is checked before the network; either failing shows an
			    	// error and starts nothing.
			    	if(FieldReportApi.isExternalStorageMounted()) {
			    		// no sdcard error
				    	if(FieldReportApi.isNetworkAvailable(context)) {
					    	progressDialog = ProgressDialog.show(getActivity(),"Downloading Forms", "Connecting to server...", true, true); 
					    	progressDialog.setCanceledOnTouchOutside(false);
					    	progressDialog.setCancelable(false);
					    	new Thread() { 
					    		public void run() { 
					    			try { 
					    				// syncAll runs on this worker thread and gets
					    				// messageHandler so it can post message 2 progress text.
					    				// Its return value becomes the text of message 0.
					    				String resp = FieldReportApi.syncAll(getActivity(), messageHandler);
					    	    		Bundle b = new Bundle();
					    	    		b.putString("msg", resp);
					    	    		
					    	    		Message m = new Message();
					    	    		m.what = 0;
					    	    		m.setData(b);	
					    	    		
					    	    		messageHandler.sendMessage(m);
					    			}
					    			catch(Exception e) {
					    				e.printStackTrace();
					    			}
					    			// Reached after both success and a caught exception, so the
					    			// dialog always closes. If syncAll throws, no message 0 is
					    			// sent and the button stays as it was.
					    			progressDialog.dismiss(); 
					    		}
				    	  	}.start();  
			    		} else {
							Toast.makeText(getActivity().getApplicationContext(), "Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show(); 
			    		}
			  	    } else {
		    			showSdCardError();
		    		}
			    }
			});
		}

		// The flag is cleared right after the prompt is shown, so the prompt appears only once
		// even if the user cancels it or the download fails.
		if(isFirstLogin)
		{
			showDownloadPrompt();
			
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("FirstLogin", false);
			// commit writes synchronously, so the flag is stored before this method returns.
			ed.commit();		
		}
	}
	
	/**
	 * Posted from onCreateView when the session version is higher than the installed versionCode.
	 * Cancel only closes the dialog.
	 */
	private Runnable updateAppPrompt = new Runnable() {
        public void run() {
        	new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_logo)
				.setTitle("ALERT")
				.setMessage("You are using an old version of Field reports. You must update to the latest version to continue.")
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tries the store app's market URI for this package first. If no activity can
					// handle it, the same details page opens in a browser instead.
					String APP_PNAME = context.getPackageName();

					try {
					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
					} catch (ActivityNotFoundException anfe) {
					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			            dialog.dismiss();
		            }
		        }
			).show();	
        }
    };
    
	/**
	 * Creates the settings, forms and bfiles directories in internal storage, forms/extras inside
	 * forms, and FieldReports under the external files directory. Each directory is made only when
	 * missing, and any exception is swallowed so startup continues.
	 */
	private void createAppDirectories() {
		try {
	        // settings directory
			File settingsFile = getActivity().getFileStreamPath("settings");
	        if(!settingsFile.exists()) {
	        	settingsFile.mkdirs();
	        }
	        
	        // forms directory
	        File formsFile = getActivity().getFileStreamPath("forms");
	        if(!formsFile.exists()) {
	        	formsFile.mkdirs();
	        }
	        
	        // bfiles directory
	        File bfilesFile = getActivity().getFileStreamPath("bfiles");
	        if(!bfilesFile.exists()) {
	        	bfilesFile.mkdirs();
	        }
	        // external FieldReports directory
	        File b2File = new File(context.getExternalFilesDir(null), "FieldReports");
	        if(!b2File.exists()) {
	        	b2File.mkdirs();
	        }
	        
	        // Built on formsFile, so the forms directory must be created first.
	        File extrasFile = new File (formsFile, "extras");
	        if(!extrasFile.exists()) {
	        	extrasFile.mkdirs();
	        }
        }
        catch (Exception e) {
        	
        }
	}
	
	/**
	 * Alert dialog displayed when user logs in for the fist time
	 * 
	 */
	private void showDownloadPrompt() {
		// check sdcard
		if(FieldReportApi.isExternalStorageMounted()) {
			// With no network, the prompt is skipped. FirstLogin is still cleared by the caller,
			// so it will not appear again.
			if(!FieldReportApi.isNetworkAvailable(context))	{
	    		Toast.makeText(getActivity().getApplicationContext(), "Network not available. Please check your internet connection and try again.", Toast.LENGTH_LONG).show(); 
	    		return;
	    	}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    // toSpanned renders the &apos; entities as apostrophes in the message.
		    builder.setMessage(toSpanned("There are no forms. Press &apos;Download&apos; to get mobile forms for your account."))
		    	   .setCancelable(false)
		    	   .setTitle("Download Forms")
		    	   .setPositiveButton("Download", new DialogInterface.OnClickListener() {           
				    	public void onClick(DialogInterface dialog, int id) {
				    		// Unlike the button path, this progress dialog stays cancelable with
				    		// back; only outside touches are blocked.
				    		progressDialog = ProgressDialog.show(getActivity(),"Downloading Forms", "Connecting to server...", true, true); 
					    	progressDialog.setCanceledOnTouchOutside(false);
				    		new Thread() { 
				    			@Override
								public void run() { 
				    				try { 
				    					String resp = FieldReportApi.syncAll(getActivity(), messageHandler);
				    		    		Bundle b = new Bundle();
				    		    		b.putString("msg", resp);
				    		    		
				    		    		Message m = new Message();
				    		    		m.what = 0;
				    		    		m.setData(b);	
				    		    		
				    		    		messageHandler.sendMessage(m);
				    				}
				    				catch(Exception e) {
				    					e.printStackTrace();
				    				}
				    				progressDialog.dismiss(); 
				    			}
			    	  		}.start();  				    		
				    	}
		    	   })
		    	   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		} else {
			showSdCardError();
		}	
	}
	
	/**
	 * Rebuilds the shared list from queryReports, sorts it, then notifies the adapter. It runs on
	 * every onResume, after message 1 or 3, after a delete, and when an upload-finish broadcast
	 * reports an upload.
	 */
	private void reloadReports() {
		reports.clear();
		
		ReportDatabase.init(getActivity());
        Cursor c = null;
        try {
        	c = ReportDatabase.queryReports();
        	c.getCount();
        	c.moveToFirst();
        	// Cursor columns are read by position: id, status, form name, identifier, file, date,
        	// form id. The query must keep this column order.
        	for(int i=0; i< c.getCount(); i++) {
            	c.moveToPosition(i);
            	
            	int id = c.getInt(0);
            	String status = c.getString(1);
	  			String formName = c.getString(2);
	  			String identifier = c.getString(3);
	  			String file = c.getString(4);
	  			String date = c.getString(5);
	  			int fid = c.getInt(6);
	  			
  				reports.add(new ReportItem(id, status, formName, date, identifier, file, fid));
	  		 } 
        	c.close();
        	
        	// Sorts by sortOrder, largest first. For example, with sortOrder 2 for o1 and 5 for
        	// o2, 5 - 2 = 3 is positive, so the item with 5 comes first.
        	Collections.sort(reports, new Comparator<ReportItem>() {
              @Override
              public int compare(ReportItem o1, ReportItem o2) {
                 return o2.sortOrder- o1.sortOrder;
              }
          });
       }
       catch(Exception e) {
    	   // On a query error the message is shown as a toast. The adapter is still notified, so
    	   // the list shows whatever was added before the failure.
    	   Toast.makeText(getActivity().getApplicationContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
        }
		reportsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Loads all forms into a name list. Choosing a name starts FormViewActivity in "new" mode for
	 * that form's id, and with no forms a toast is shown instead.
	 */
	private void showFormPicker(){
		try {
			final List forms = new ArrayList();
			ReportDatabase.init(getActivity());
			ReportDatabase.loadForms(forms);
        	if(forms.size() > 0) {
        		int formSize = forms.size();        		
        		String formnames[] = new String[formSize];
        		for (int j=0; j<formSize; j++) {
        			FormRecord r = (FormRecord) forms.get(j);
        			formnames[j] = r.formName;
        		}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Choose from list");
				builder.setItems(formnames, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// which is the tapped position in formnames, which was filled in the same
				    	// order as forms, so the index maps to the matching FormRecord.
				    	FormRecord form = (FormRecord) forms.get(which);
						if(form != null) {
							Intent intent = new Intent(getActivity(), FormViewActivity.class);
					    	intent.putExtra("username", session.userName);
							intent.putExtra("fid", form.formId);
							intent.putExtra("account", session.account);
							intent.putExtra("mode", "new");
							intent.putExtra("status", "new");
							formLauncher.launch(intent);
						}
				    }
				});
				AlertDialog alert = builder.create();
	        	alert.show();
	        } 
        	else {
				Toast.makeText(getActivity().getApplicationContext(), "No forms available.", Toast.LENGTH_LONG).show(); 
        	}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts FormViewActivity in "open" mode with the report's file name, its status and its form
	 * id. The formName argument is not put into the intent.
	 */
	public void openReport(String file, String formName, String status, int formId) {
		Intent intent = new Intent(getActivity(), FormViewActivity.class);
		intent.putExtra("username", session.userName);
		intent.putExtra("fid", formId);
		intent.putExtra("account", session.account);
		intent.putExtra("mode", "open");
		intent.putExtra("status", status);
		intent.putExtra("filename", file);
		formLauncher.launch(intent);
	}
	
	/**
	 * After confirmation, deletes the report's file in bfiles, then its report and attachment
	 * rows, then reloads the list. The message tells the user that images are kept.
	 */
	private void confirmDeleteReport(final String filename){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage("This report will be deleted. Images associated with the report will not be deleted.")
	    		.setTitle("Delete this form?")
	    		.setIcon(R.drawable.ic_dialog_alert)
	    	   .setPositiveButton("Delete", new DialogInterface.OnClickListener() {           
			    	public void onClick(DialogInterface dialog, int id) {
			    		File bfilesDir = getActivity().getFileStreamPath("bfiles");
			    		final File failedFile = new File(bfilesDir, filename);
	        			// The file is removed before the database rows. The result of delete is
	        			// not checked, and a database error is only printed, so the list and toast
	        			// still follow.
	        			failedFile.delete();
	        			try {
	        				ReportDatabase.init(getActivity());
	        				ReportDatabase.deleteReportByFile(filename);
	        				ReportDatabase.deleteAttachmentsByFile(filename);
	        			}
	        			catch(Exception e) {
	        				e.printStackTrace();
	        			}
	        			reloadReports();
	        			Toast.makeText(getActivity().getApplicationContext(), "Deleted.", Toast.LENGTH_SHORT).show(); 
	        			
	        			dialog.dismiss();
			    	}
	    	   })
	    	   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.dismiss();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Runs on the manual sync thread. For each report with status "ready", it uploads the report's
	 * attachments through syncImages and records the server reply. It returns "Sync Complete.",
	 * the unreachable-server text if any reply was null, or an error message.
	 */
	public String syncPendingReports() {
		String errMsg = "Sync Complete.";
		calendar = Calendar.getInstance();
		File bfilesDir = getActivity().getFileStreamPath("bfiles");
		ReportDatabase.init(getActivity());
		final List ufiles = new ArrayList();
		try {
			ReportDatabase.loadReportsByStatus(ufiles, "ready");
		    
		    for (int i=0; i<ufiles.size(); i++) { 	    	
		    	PendingReport p_r = (PendingReport) ufiles.get(i);
		   		new File(bfilesDir, p_r.fileName);
		   		
		   		JSONObject json = FieldReportApi.syncImages(p_r.attachments, getActivity());
		   		// A null reply records the unreachable-server text, but the loop goes on to the
		   		// next report, so later reports are still tried.
		   		if(json == null)
		   		{
		   			errMsg = "Unable to reach server. Please check internet connection";
		   		}
		   		else if(json.has("message"))
		   		{
			   		String message = json.getString("message"); 
			   		// Any message other than "success" returns at once with that message prefixed
			   		// to the error text. The remaining ready reports are left for a later sync.
			   		if(message.equalsIgnoreCase("success"))
			   		{
			   			String jsonName = json.getString("jsonname");
			   			int id = p_r.reportId;
			   			JSONArray uploadedImages = json.getJSONArray("imgurls");
			   			String fileurl = json.getString("dataurl");
			   			// The boolean is stored as 1 or 0 in both the report row and every
			   			// attachment row.
			   			boolean ispublic = json.getBoolean("ispublic");
			   			int ispublicint = 0;
			   			if(ispublic)
			   				ispublicint = 1;
			   			// If the reply lists images, the report is marked "pending" and one
			   			// attachment row is added per image; two entries in imgurls give two
			   			// insertAttachUpload calls. With no images it is marked "uploaded"
			   			// directly.
			   			if(uploadedImages.length() > 0)
			   			{
			   				ReportDatabase.updateReportUpload(jsonName, id, fileurl, "pending", ispublicint);
			   				for(int j=0;j<uploadedImages.length();j++)
			   				{
			   					JSONObject img = uploadedImages.getJSONObject(j);
			   					String imgname = img.getString("img");
			   					String imgurl = img.getString("url");
			   					ReportDatabase.insertAttachUpload(jsonName, p_r.fileName, imgname, imgurl, ispublicint);
			   				}
			   			}
			   			else
			   			{
		   					ReportDatabase.updateReportUpload(jsonName, id, fileurl, "uploaded", ispublicint);
			   			}
			   		}
			   		else
			   			return message + "Sync Error. Please contact system administrator.";
		   		}
	   		}
		    return errMsg;
	   }
	   catch (Exception e)
	   {
	    	calendar = Calendar.getInstance();
    	   	// Logged under the sendFile tag. The caller then receives the generic sync error text.
    	   	String exceptionMsg = " { Exception:ReportsHome-sendFile-"	+ this.dateFormat.format(calendar.getTime()) + ": "	+ e.getMessage() + " } ";
    	   	FieldReportApi.logMessage(getActivity(), exceptionMsg);
    	   	errMsg = "Sync Error. Please contact system administrator.";
	   }

	   // Reached only after an exception.
	   return errMsg;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (syncReceiver != null)
		{
			// Unregisters the receiver registered in onResume, so broadcasts stop updating views while
			// the fragment is not in that state.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This action must match the string checked in syncReceiver.onReceive.
		IntentFilter filter = new IntentFilter("com.zalsatix.fieldreporter.BIZSERVICE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, filter);
        
		// Reloading on every resume also refreshes the list after returning from FormViewActivity.
		reloadReports();
	}


	/**
	 * Shows a small untitled popup with open and delete entries for one row. Tapping outside or
	 * back closes it.
	 */
	private void showReportMenu(final String filename,final String status,String date,
			final String identifier, final String name, final int fid) {
		final Dialog contextMenu = new Dialog(getActivity());
		contextMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		contextMenu.setCancelable(true);
		contextMenu.setContentView(R.layout.main_list_popup_dialog);
	   
		TextView openTV = (TextView) contextMenu.findViewById(R.id.main_list_popup_opentv);
		openTV.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity().getApplicationContext(), "Open", Toast.LENGTH_SHORT).show(); 				
				// The item's name is passed as formName and its status becomes the status extra.
				openReport(filename, name, status, fid);
				contextMenu.dismiss();
			}
        });
		
		TextView deleteTV = (TextView) contextMenu.findViewById(R.id.main_list_popup_deletetv);
		deleteTV.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDeleteReport(filename);
				contextMenu.dismiss();
			}
        });
		
		// Pending reports can only be deleted from this menu; the open entry is hidden for them.
		if(status.equalsIgnoreCase("pending")) {
			openTV.setVisibility(View.GONE);
		}
		
		contextMenu.show();	           
	}
	
	/**
	 * Shown when external storage is not mounted, from both the load-forms button and the
	 * first-login prompt.
	 */
	private void showSdCardError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage("SD Card not available. Unable to send images. Please disconnect USB cable or close any file manager apps. Restarting your mobile is recommended.")
	    		.setTitle("SD card error")
	    		.setIcon(R.drawable.ic_dialog_alert)
	    	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {           
			    	public void onClick(DialogInterface dialog, int id) {
			    		dialog.dismiss();
			    	}
	    	   });
	    	   
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * From API 24 on, uses the FROM_HTML_MODE_LEGACY flag. Older releases use the single-argument
	 * fromHtml, which that flag replaced.
	 */
	public static Spanned toSpanned(String strHtml) {
        return (Build.VERSION.SDK_INT >= 24) ? 
                     Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY) :
                     Html.fromHtml(strHtml);
    }
}
