/*
 * Settings screen that shows storage statistics, manages the profile picture and removes the
 * signed-in account. onCreateView loads the saved session, sets the shared static appContext read
 * by the helpers, fills the photo, signature, report and free-space figures, and starts
 * ImageIntentService with a remote URL for the profile picture. Tapping the picture opens the crop
 * activity; its result is copied to a local file and handed to UpdateProfileService. A local
 * PROFILEUPDATE broadcast, received only between onResume and onPause, swaps the displayed image.
 * Removing the account needs the password, then deletes local files and preferences on a
 * background thread and returns to login.
 */
package app.fieldreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsatix.fieldreporterpro.ImageIntentService;
import com.zalsatix.fieldreporterpro.LoginActivity;
import com.zalsatix.fieldreporterpro.R;
import com.zalsatix.fieldreporterpro.UpdateProfileService;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/*
    Settings screen
 */
public class SettingsFragment extends Fragment {

    private ImageButton profileImageButton;
	private TextView photoCountView, signatureCountView, reportCountView;
	private TextView internalSpaceView, externalSpaceView;
	/**
	 * Filled from the saved session in onCreateView. accountPassword holds the stored hash that
	 * the removal dialog compares against, and profileId names the ppic files.
	 */
	private String accountId, accountPassword, accountKey, profileId;
	private Button removeAccountButton;
	private ProgressDialog deleteProgressDialog;
	/**
	 * Self reference handed to the crop library so that the crop result comes back to this
	 * fragment's onActivityResult.
	 */
	private SettingsFragment fragment;
	/**
	 * Static and reassigned on each onCreateView. externalFreeSpace and the instance methods read
	 * it, so they only work after a view has been created.
	 */
	private static Context appContext;

	// this is to handle update profile broadcast
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check our action
            if (intent.getAction().equalsIgnoreCase("com.zalsatix.fieldreporterpro.PROFILEUPDATE")) {
                String uri = intent.getStringExtra("uri");
                profileImageButton.setImageURI(Uri.parse(uri));
            }
        }
    };

	// delete file/directory
	public static boolean deleteRecursively(File file) {
		// Works depth-first: children are removed before their directory because File.delete only
		// removes empty directories. The first failure returns false at once and leaves the
		// remaining entries in place.
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int index = 0; index < children.length; index++) {
				boolean success = deleteRecursively(new File(file, children[index]));
				if (!success) {
					return false;
				}
			}
		}
		return file.delete();
	}

	private void deleteBizFiles() {
		// Deletes only the direct entries of .BizFiles under the app's external files directory.
		// The folder itself stays, and the result of each delete is ignored.
		File bizFiles = new File(appContext.getExternalFilesDir(null), ".BizFiles");
		String[] ls = bizFiles.list();
		// the folder may not exist yet
		if (ls == null) {
			return;
		}
		for (int i = 0; i < ls.length; i++) {
			String filename = ls[i];
			new File(bizFiles, filename).delete();
		}
	}

	// check if external memory exists
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount reports false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else  {
			return false;
		}
	}

	// convert a memory space value (in bytes) to a string
	public static String formatSize(long value) {
		// Divides by 1024 at most twice with integer truncation, so the largest unit is MB. For
		// 5,368,709,120 bytes the value is 5,242,880 after the first division and 5,120 after the
		// second, giving 5,120MB. 1,536 bytes gives 1KB, and 500 bytes stays 500 with no suffix.
		String suffix = null;
		long mValue = value;
		if (mValue >= 1024) {
			mValue /= 1024;
			if (mValue >= 1024) {
				mValue /= 1024;
				suffix = "MB";
			} else {
				suffix = "KB";
			}
		}

		StringBuilder stringBuilder = new StringBuilder(Long.toString(mValue));
		// Commas go in from the right every three digits. An insert leaves the digits to its left
		// unshifted, so the next smaller offset stays valid: 1234567 gets a comma at 4 and then at
		// 1, giving 1,234,567.
		int commaOffset = stringBuilder.length() - 3;
		while (commaOffset > 0) {
			stringBuilder.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null) {
			stringBuilder.append(suffix);
		}

		return stringBuilder.toString();
	}

	public static String externalFreeSpace() {
		File extHome;
		if (isExternalStorageMounted()) {
			extHome = appContext.getExternalFilesDir(null);
			StatFs sfs = new StatFs(extHome.getPath());
			long blockSize = sfs.getBlockSizeLong();
			// Free bytes are the available blocks times the block size, both as longs.
			return formatSize(sfs.getAvailableBlocksLong() * blockSize);
		}

		return "No memory card";
	}

	public static String internalFreeSpace() {
		// Measures the partition holding the system data directory rather than the app's own
		// folder.
		File localHome = Environment.getDataDirectory();
		StatFs sfs = new StatFs(localHome.getPath());
		long blockSize = sfs.getBlockSizeLong();
		return formatSize(sfs.getAvailableBlocksLong() * blockSize);
	}

	private void confirmRemoveAccount() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));
		final EditText passwordInput = (EditText) layout.findViewById(R.id.edit01);
		passwordInput.setHint("Type account password to confirm.");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout).setTitle("Remove Account?")
				.setMessage("WARNING! Removing account will delete all the data associated with the account.").setCancelable(false)
				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String typedPassword = passwordInput.getText().toString();
						// The typed password is hashed with sha1Hex and compared ignoring case to
						// the stored hash, so the letter case of the hex digits does not matter.
						if (FieldReportApi.sha1Hex(typedPassword).equalsIgnoreCase(accountPassword)) {
							// start deleting files
							deleteProgressDialog = ProgressDialog.show(getActivity(), "", "Deleting. Please wait...", true,
									true);
							// Deletion runs off the UI thread. An exception is printed, closes the
							// progress dialog and ends the thread before the login screen starts.
							Thread deleteThread = new Thread() {
								public void run() {
									try {
										// Business files are deleted before clearAppData, and the
										// login screen is started before this activity is
										// finished.
										deleteBizFiles();
										clearAppData();
										Intent backToLoginIntent = new Intent(getActivity(), LoginActivity.class);
										startActivity(backToLoginIntent);
										deleteProgressDialog.dismiss();
										getActivity().finish();
									} catch (Exception e) {
										e.printStackTrace();
										deleteProgressDialog.dismiss();
									}
								}
							};
							deleteThread.start();
							// The confirm dialog closes right after the thread starts, without
							// waiting for the deletion.
							dialog.dismiss();
						} else {
							Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Wrong password",
									Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean copyUriToFile(Uri fromUri, File destFile) {
		if (destFile.exists()) {
			destFile.delete();
		}
		FileChannel src;
		FileChannel dst;
		try {
			// The Uri's path is opened as a plain local file.
			File imgFile = new File(fromUri.getPath());
			src = new FileInputStream(imgFile).getChannel();
			dst = new FileOutputStream(destFile).getChannel();
			// Copies the whole source in one transferFrom, starting at position 0.
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
			// The picture is flagged pending only after a copy without IOException. A failure
			// prints the trace and returns false with no flag set.
			FieldReportApi.setPpicPending(appContext, true);
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void refreshStats() {
		// get photo count
		File photosDir = new File(appContext.getExternalFilesDir(null), "FieldReports");
		// Counts every entry in the folder, whatever its type; a missing folder shows 0.
		if (photosDir.exists()) {
			int fileCount = photosDir.list().length;
			photoCountView.setText("Total number of photos = " + Integer.toString(fileCount));
		} else {
			photoCountView.setText("Total number of photos = 0");
		}

		// get signature count
		File sigDir = new File(appContext.getExternalFilesDir(null), ".BizFiles");
		if (sigDir.exists()) {
			int fileCount = sigDir.list().length;
			signatureCountView.setText("Number of signature images = " + Integer.toString(fileCount));
		} else {
			signatureCountView.setText("Number of signature images = 0");
		}

		// get report count
		ReportDatabase.init(getActivity());
		int reportCount = ReportDatabase.countReports();
		reportCountView.setText("Total number of reports = " + Integer.toString(reportCount));

		// storage info
		String localStats = internalFreeSpace();
		internalSpaceView.setText("Available internal = " + localStats);
		String externalStats = externalFreeSpace();
		externalSpaceView.setText("Available SD = " + externalStats);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is removed here and registered again in onResume, so profile updates only
		// reach the button while the screen is in the foreground.
		if (profileReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register for the image change broadcasts
		IntentFilter profileFilter = new IntentFilter("com.zalsatix.fieldreporterpro.PROFILEUPDATE");
		LocalBroadcastManager.getInstance(appContext).registerReceiver(profileReceiver, profileFilter);
	}

	public void clearAppData() {
		File cacheDirectory = getActivity().getCacheDir();
		// The parent of the cache directory is the app's data directory. Every entry there except
		// lib is deleted recursively, and failures are not reported.
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				if (!fileName.equals("lib")) {
					deleteRecursively(new File(applicationDirectory, fileName));
				}
			}
		}
		// clear preferences
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE);
		// commit writes the cleared preferences synchronously before returning.
		sharedPreferences.edit().clear().commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only crop results are handled, and only on RESULT_OK; a cancelled or failed crop changes
		// nothing.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImageView.CropResult cropResult = CropImage.getActivityResult(result);
			if (resultCode == Activity.RESULT_OK) {
				Uri resultUri = cropResult.getUri();
				File appPath = appContext.getFileStreamPath("profile");
				if (!appPath.exists()) {
					appPath.mkdirs();
				}
				// Uses the same folder and ppic<profileId>.jpg name that onCreateView reads, so a
				// saved crop is shown on the next visit.
				File profileFile = new File(appPath, "ppic" + profileId + ".jpg");
				if (copyUriToFile(resultUri, profileFile)) {
					// UpdateProfileService starts only when the copy succeeded, and it receives
					// the absolute file path as ppicFile.
					Intent intent = new Intent(appContext, UpdateProfileService.class);
					intent.putExtra("ppicFile", profileFile.getAbsolutePath());
					appContext.startService(intent);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_activity_layout, container, false);
		// These are set before anything else because refreshStats, the static space helpers and
		// the click handlers read appContext and fragment.
		appContext = this.getContext();
		fragment = this;
		// get account info
		SubmissionRecord accountRecord = FieldReportApi.loadSession(getActivity());
		accountId = accountRecord.userName;
		accountPassword = accountRecord.passwordHash;
		accountKey = accountRecord.account;
		profileId = accountRecord.uid;
		photoCountView = (TextView) view.findViewById(R.id.settingActivityPhotoCountTv);
		signatureCountView = (TextView) view.findViewById(R.id.settingActivitySignCountTv);
		reportCountView = (TextView) view.findViewById(R.id.settingActivityReportUsageTv);
		internalSpaceView = (TextView) view.findViewById(R.id.settingActivityInternalTv);
		externalSpaceView = (TextView) view.findViewById(R.id.settingActivityExternalTv);
		// Runs only after all the stat views are found, since it writes into them.
		refreshStats();
		removeAccountButton = (Button) view.findViewById(R.id.settingActivityRemoveAccountBtn);
		removeAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRemoveAccount();
			}
		});

		profileImageButton = (ImageButton) view.findViewById(R.id.imageButton);
		profileImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Passing this fragment makes the crop result arrive in onActivityResult here.
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(appContext, fragment);
            }
		});

		File appPath = appContext.getFileStreamPath("profile");
		File imgFile = new File(appPath, "ppic" + profileId + ".jpg");
		// The locally saved picture, if any, is shown at once, before the remote fetch below is
		// started.
		if (imgFile.exists()) {
			profileImageButton.setImageURI(Uri.fromFile(imgFile));
		}

		Intent intent = new Intent(getActivity(), ImageIntentService.class);
		String url;
		// An aid that is not numeric throws NumberFormatException. At 20 or above, the path gains
		// the account segment.
		if (Integer.parseInt(accountRecord.aid) >= 20) {
			// For aid 25 the path is bucket/account/profiles/ppic<uid>.jpg; for aid 7 it is
			// bucket/profiles/ppic<uid>.jpg.
			url = "https://s3-ap-southeast-1.amazonaws.com/" + accountRecord.bucket + "/" + accountRecord.account + "/profiles/ppic" + profileId + ".jpg";
		} else {
			url = "https://s3-ap-southeast-1.amazonaws.com/" + accountRecord.bucket + "/profiles/ppic" + profileId + ".jpg";
		}
		intent.putExtra("url", url);
		getActivity().startService(intent);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Only delegates to the superclass.
		super.onDestroyView();
	}

}
