/*
 * Talks to a remote form service over HTTP with bearer-token authorization and mirrors what it
 * receives into app storage, a SharedPreferences file and ReportDatabase. Session state lives in
 * the preferences file named by prefsName: loadSession reads it into a SubmissionRecord,
 * ensureSession calls authenticate to refresh the token once the stored expiry has passed, and
 * most network methods run that pair first and then send "Bearer " plus the record's accessToken.
 * Forms, datasets and the support-files archive are all downloaded through fetchResource, and
 * syncAll runs them in that order, skipping later phases once one reports an error. Job download,
 * log upload, image viewing and push-id registration run on new threads and report back through
 * Handler messages, broadcasts or preference writes, while logout removes the stored session and
 * files.
 */
package app.fieldreport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class FieldReportApi {
    /**
     * downloadJobs returns at once while this is true; it is set before the worker thread starts
     * and cleared in that thread's finally block, including on early return or exception.
     */
    public static boolean syncing = false;
    /**
     * Used directly by authenticate, syncAll, fetchResource's callers in syncAll and
     * downloadDataset, requestPasswordReminder and registerGcmId, while other requests go through
     * getServerUrl, which can replace it with the "ipaddress" preference.
     */
    public static String baseUrl = "https://www.mobileforms.example";
    /**
     * Name of the private SharedPreferences file that holds the session keys, the downloaded-forms
     * flag, the first-run flag and the temporary form keys used below.
     */
    public static String prefsName = "zalsatixPrefs";

    // Refreshes the access token when it has expired; fails when offline.
    public static boolean ensureSession(Context ctx, SubmissionRecord record){
        // expiry is wall-clock milliseconds written by authenticate; a record loaded without the
        // "expiry" key gets -1, which is always in the past, so a refresh is tried.
        if(record.expiry < System.currentTimeMillis()){
            if(isNetworkAvailable(ctx)){
            // authenticate returns a "success:" prefix only when the response has an access_token,
            // and it then also writes the new token into this record, so callers can use
            // record.accessToken right after this returns true.
            return authenticate(ctx, record.connectKey, "refresh", record).startsWith("success");
            }
            else {
                // An expired token with no connection means no request is made, and callers then
                // return their authorization-denied result.
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when "bizuser" is missing or empty, which is the state before the first login
     * and after logout removes that key; callers treat null as not authorized.
     */
    public static SubmissionRecord loadSession(Context ctx){
        SubmissionRecord rec = new SubmissionRecord();
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if(prefs.getString("bizuser","").length() > 0){
            rec.userName =  prefs.getString("bizuser","");
            rec.passwordHash = prefs.getString("bizpass","");
            rec.account =  prefs.getString("account","");
            rec.accessToken = prefs.getString("token","");
            rec.bucket = prefs.getString("bucket","");
            rec.connectKey = prefs.getString("connectkey","");
            rec.uid = prefs.getString("uid","");
            rec.aid = prefs.getString("aid","");
            rec.expiry = prefs.getLong("expiry",-1);
            // The remaining keys fall back to defaults when absent: version 0, gcmIdSent 0 and
            // gcmId "noid" until registerGcmId succeeds, and no pending profile picture.
            rec.version = prefs.getInt("version",0);
            rec.gcmIdSent = prefs.getInt("gcmIdSent", 0);
            rec.gcmId = prefs.getString("gcmId","noid");
            rec.profilePicPending = prefs.getBoolean("ppic_pending",false);
        }
        else {
            rec = null;
        }

        return rec;
    }

    /**
     * A non-empty "ipaddress" preference replaces baseUrl for the requests that call this; an
     * empty or missing value falls back to baseUrl.
     */
    public static String getServerUrl(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String custUrl = prefs.getString("ipaddress", "");
        if (custUrl.length() > 0) {
            return custUrl;
        }
        else return baseUrl;
    }

    /**
     * Each call runs ReportDatabase.init before writing, as every ReportDatabase use in this class
     * does; the method is synchronized on the class, so it does not overlap with logEvent.
     */
    public static synchronized void logMessage(Context ctx, String msg){
        ReportDatabase.init(ctx);
        ReportDatabase.insertLogEntry(msg);
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters, or null if anything in
     * the try throws, including a null text, which fails on text.getBytes.
     */
    public static String sha1Hex(String text){
        String sha1="";

        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.update(text.getBytes("UTF-8"));
            byte[] digest = crypt.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte
                // 0x0a gives 10 + 256 = 266, "10a", then "0a".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            sha1 = sb.toString();
        }
        catch(Exception ex){
            sha1 = null;
            ex.printStackTrace();
        }
        return sha1;
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the prefix test, so a name like
     * "../x" that leaves the base folder fails the check.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        // The trailing separator stops a sibling folder from matching by prefix: with base
        // "/d/forms", a target "/d/forms2/a" does not start with "/d/forms/". The base folder
        // itself also fails, because its canonical path has no trailing separator.
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    public static boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and yields false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Downloads a form, a dataset or the support-files archive; returns "" on success and "error" on failure.
    private static String fetchResource(String urlPath, String resName, String resStore, String resType, Context ctx, Handler hnd) {
        // Before any request, a missing session or failed refresh returns this authorization
        // message instead of "" or "error".
        SubmissionRecord record = loadSession(ctx);
        if(record == null || !ensureSession(ctx, record)) return "Authorization denied. Please connect to network and try again.";

        // status changes only in the catch block, so a JSON reply whose message is not "success"
        // writes nothing and still returns "".
        String status = "";
        StringBuffer resBuff = new StringBuffer("");

        try{
            URL apiUrl = new URL(urlPath);

            HttpURLConnection resCon = (HttpURLConnection)apiUrl.openConnection();
            resCon.setRequestMethod("GET");
            resCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
            // The extras archive is binary, so it is requested without the JSON Accept header and
            // its body is streamed to disk instead of being parsed.
            if(!resType.equalsIgnoreCase("extras")) resCon.setRequestProperty("Accept", "application/json");
            resCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
            resCon.setUseCaches(false);

            if(!resType.equalsIgnoreCase("extras")){
                String resDlResult = "";
                InputStream is = resCon.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                // Lines are concatenated without their line breaks before parsing; the payload is
                // expected in the "content" field of the parsed object.
                while ((resDlResult = rd.readLine()) != null) {
                    resBuff.append(resDlResult);
                }
                JSONObject resultObj = new JSONObject(resBuff.toString());
                if(resultObj.has("message") && resultObj.get("message").toString().equalsIgnoreCase("success")){
                    if(resType.equalsIgnoreCase("forms")){
                        String content = resultObj.getString("content");
                        File destFile = new File(resStore);
                        // Opening with append false replaces any earlier copy of the form at
                        // resStore.
                        FileOutputStream fos = new FileOutputStream(destFile, false);
                        OutputStreamWriter osw=new OutputStreamWriter(fos);
                        osw.write(content);
                        osw.flush();
                        osw.close();
                        fos.flush();
                        fos.close();
                    }
                    else if(resType.equalsIgnoreCase("datasets")){

                        // what = 2 with a "msg" string is the progress-text message used
                        // throughout this class; hnd may be null, in which case no progress is
                        // reported.
                        if (hnd != null) {
                            Bundle dlmsgBundle = new Bundle();
                            dlmsgBundle.putString("msg", "Storing dataset..");
                            Message msg = new Message();
                            msg.what = 2;
                            msg.setData(dlmsgBundle);
                            hnd.sendMessage(msg);
                        }
                        SAXParserFactory spf = null;
                        SAXParser sp = null;
                        XMLReader xr = null;

                        // A namespace-aware SAX parser streams the dataset XML into
                        // XmlTableImporter, which receives resName as the table name; the dataset
                        // callers drop that table first, so the import starts from no rows.
                        spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true);
                        sp = spf.newSAXParser();
                        xr = sp.getXMLReader();

                        XmlTableImporter xp = new XmlTableImporter(ctx, resName);
                        xr.setContentHandler(xp);

                        String content = resultObj.getString("content");

                        // The content string is turned into UTF-8 bytes so the parser reads a byte
                        // stream; resStore is not used in this branch and the dataset callers pass
                        // "".
                        InputSource inputSource = new InputSource(new ByteArrayInputStream((content.getBytes("UTF-8"))));

                        xr.parse(inputSource);
                    }
                }

            }
            else if(resType.equalsIgnoreCase("extras")){

                if (hnd != null) {
                    Bundle dlmsgBundle = new Bundle();
                    dlmsgBundle.putString("msg", "Storing support files.");
                    Message msg = new Message();
                    msg.what = 2;
                    msg.setData(dlmsgBundle);
                    hnd.sendMessage(msg);
                }
                InputStream is = resCon.getInputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The archive is written to resStore, replacing any file there; syncAll deletes
                // that file beforehand and passes the jss.zip path.
                FileOutputStream output = new FileOutputStream(new File(resStore));
                // Copies in 4096-byte chunks until read returns -1, writing only the bytesRead
                // filled bytes of each chunk.
                while ((bytesRead = is.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                is.close();
                output.flush();
                output.close();
            }

        }
        catch(Exception ex){
            // Any exception, whether from the connection, an HTTP error status raised by
            // getInputStream, JSON parsing or file writing, is collapsed into "error".
            status = "error";
        }

        return status;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case is reported as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Posts a form-encoded token request and saves the returned session in preferences. It returns
     * "success:" plus the "pass" header on success, "error" plus the server's error_description
     * when no access_token comes back, and otherwise the exception message, with an unknown-host
     * failure replaced by a readable sentence.
     */
    public static String authenticate(Context ctx, String connectKey, String tokenType, SubmissionRecord session) {
        String status = "";
        URL authUrl = null;
        StringBuffer resBuff = new StringBuffer("");
        String resDlResult = "";
        try {
            authUrl = new URL(baseUrl + "/frmobileapi/token");
            HttpURLConnection tokenCon = (HttpURLConnection)authUrl.openConnection();
            tokenCon.setRequestProperty("User-Agent", "");
            tokenCon.setRequestMethod("POST");
            // setRequestProperty replaces an earlier value for the same key, so the User-Agent
            // sent is "FIELDREPORTMOBILE", not the empty string set just above.
            tokenCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
            tokenCon.setRequestProperty("Accept","application/json");
            tokenCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            tokenCon.setUseCaches(false);
            tokenCon.setDoInput(true);
            tokenCon.setDoOutput(true);

            // Only connectKey is URL-encoded here; the token type and grant_type values are
            // inserted as given.
            String urlParams = "tokentype="+tokenType+"&vkey="+URLEncoder.encode(connectKey, "UTF-8")+"&grant_type=password";
            // ensureSession passes the literal "refresh", and that case adds the stored user name
            // and password hash from session to the body.
            if(tokenType == "refresh"){
                urlParams = urlParams.concat("&bizuser="+session.userName+"&bizpass="+session.passwordHash);
            }

            // The length is counted from the string's default-charset bytes, and writeBytes then
            // sends one byte per character of the same string.
            tokenCon.setRequestProperty("Content-Length", Integer
                    .toString(urlParams.getBytes().length));
            DataOutputStream wr = new DataOutputStream(tokenCon
                    .getOutputStream());
            wr.writeBytes(urlParams);
            wr.flush();
            wr.close();

            // getInputStream throws on an HTTP error status, which sends control to the catch
            // block and makes the exception message the result.
            InputStream is = tokenCon.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while ((resDlResult = rd.readLine()) != null) {
                resBuff.append(resDlResult);
            }

            JSONObject resultObj = new JSONObject(resBuff.toString());
            if(resultObj.has("access_token")){
                SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("token", resultObj.getString("access_token"));
                // expires_in is read as a string of seconds and converted to an absolute
                // millisecond time: "3600" gives now plus 3,600,000 ms.
                editor.putLong("expiry", System.currentTimeMillis() + (Long.parseLong(resultObj.getString("expires_in")) * 1000));
                // The identity fields come from response headers, not the JSON body; putString
                // with null removes a key, so a reply without a "uname" header leaves no "bizuser"
                // and loadSession then returns null.
                editor.putString("bizuser", tokenCon.getHeaderField("uname"));
                String header = tokenCon.getHeaderField("pass");
                // Only the SHA-1 hex of the "pass" header is stored; the raw header value goes
                // back to the caller after the "success:" prefix.
                editor.putString("bizpass", sha1Hex(header));
                editor.putString("account", tokenCon.getHeaderField("acc"));
                editor.putString("bucket", tokenCon.getHeaderField("bucket"));
                editor.putString("uid", tokenCon.getHeaderField("uid"));
                editor.putString("aid", tokenCon.getHeaderField("aid"));
                editor.putString("company", tokenCon.getHeaderField("company"));
                // Both flags are set on every successful token reply, refreshes included.
                editor.putBoolean("Isregistered",true);
                editor.putBoolean("FirstLogin",true);
                editor.putString("connectkey", connectKey);
                // commit writes synchronously, so a loadSession right after this call sees the new
                // token and expiry.
                editor.commit();
                // A refreshed session's record goes on with the new token.
                if(session != null) session.accessToken = resultObj.getString("access_token");
                status = "success:" + header;
            }
            else {
                // No separator is added, so a description "bad key" yields "errorbad key"; callers
                // checking for a "success" prefix treat it as failure.
                status = "error" + resultObj.getString("error_description");
            }
        }
        catch(Exception ex){
            status = ex.getMessage();
            if(status.contains("Unknown host")) status = "Internet connection not available.";
        }

        return status;
    }

    /**
     * Starts a thread that downloads the image at imgPath into the app's external files folder,
     * waits a random delay and opens it in an image viewer; every failure in that thread is
     * swallowed, so the caller gets no result.
     */
    public static void openRemoteImage(final String imgPath, final Context ctx) {
        new Thread(new Runnable() {

            // The file name is fixed from the clock when the Runnable is built, before the thread
            // starts.
            final String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";

            @Override
            public void run() {
                try {
                    SubmissionRecord record = loadSession(ctx);
                    // imgPath arrives percent-encoded and is decoded before it is parsed as a URL.
                    URL apiUrl = new URL(Uri.decode(imgPath));
                    HttpURLConnection imageCon = (HttpURLConnection)apiUrl.openConnection();
                    imageCon.setRequestMethod("GET");
                    imageCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
                    imageCon.setRequestProperty("Accept", "application/json");
                    imageCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
                    imageCon.setUseCaches(false);
                    imageCon.setDoOutput(true);
                    InputStream is = imageCon.getInputStream();
                    File iFile = new File(ctx.getExternalFilesDir(null), fileName);


                    // getContentLength returns -1 when the length is unknown, which still passes
                    // this check, so only an explicit length of 0 skips writing the file.
                    long totalSize = imageCon.getContentLength();
                    if(totalSize != 0){
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        FileOutputStream output = new FileOutputStream(iFile);
                        while ((bytesRead = is.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        is.close();
                        output.flush();
                        output.close();
                    }

                    Random rand = new Random();
                    // nextInt(5000) yields 0 to 4999, so the pause before the viewer opens is 1000
                    // to 5999 ms.
                    long sleep = rand.nextInt(5000) + 1000;
                    Thread.sleep(sleep);

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(iFile.toURI().toString()), "image/jpeg");
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that
                    // is not an Activity, such as this background caller.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
                catch(Exception ex){

                }
            }
        }).start();
    }

    /**
     * Fetches assigned jobs on a background thread, saves each new job's data as a file in the
     * "bfiles" folder with a matching report row, then posts the received job ids back to the same
     * URL. All errors are swallowed; the only outputs are the files, database rows and a
     * broadcast.
     */
    public static void downloadJobs(final Context ctx){
        if(syncing) return;
        syncing = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    StringBuffer jobBuff = new StringBuffer("");
                    SubmissionRecord record = loadSession(ctx);
                    // This return sits inside the try, so the finally block still clears syncing.
                    if(record == null || !ensureSession(ctx, record)) return;
                    String jobUrl = getServerUrl(ctx) + "/frmobileapi/api/job";
                    URL apiUrl = new URL(jobUrl);
                    HttpURLConnection jobCon = (HttpURLConnection)apiUrl.openConnection();
                    jobCon.setRequestMethod("GET");
                    jobCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
                    jobCon.setRequestProperty("Accept","application/json");
                    jobCon.setRequestProperty("Content-Type", "application/json");
                    jobCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
                    jobCon.setUseCaches(false);
                    String resJobResult = "";
                    InputStream jobStream = jobCon.getInputStream();
                    BufferedReader jobReader = new BufferedReader(new InputStreamReader(jobStream));
                    while ((resJobResult = jobReader.readLine()) != null) {
                        jobBuff.append(resJobResult);
                    }
                    // The reply must be a JSON array whose items carry jname, jid, identifier,
                    // jdata and a form object with fid and name; anything else throws and ends the
                    // run without an acknowledgement.
                    JSONArray jobArr = new JSONArray(jobBuff.toString());
                    if(jobArr.length() > 0){
                        File ffolder = ctx.getFileStreamPath("bfiles");
                        ReportDatabase.init(ctx);
                        Calendar c = Calendar.getInstance();
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        // Calendar.MONTH counts from 0, hence the +1; fields are not padded, so
                        // the fifth day of month index 2 gives "5/3/" followed by the year.
                        String jobdate = day + "/" + (month + 1) + "/" + year;
                        List<Integer> jobs = new ArrayList<>();
                        boolean stored = false;
                        for(int b = 0; b < jobArr.length(); b++){
                            JSONObject tmp = jobArr.getJSONObject(b);
                            String fname = tmp.getString("jname");
                            File jFile = new File(ffolder, fname);
                            // A job whose name resolves outside bfiles is skipped entirely, so its
                            // id is not added to the acknowledgement.
                            if (!isWithin(ffolder, jFile)) continue;
                            // jid is read as a string and parsed; a non-numeric value throws and
                            // stops the loop and the acknowledgement.
                            jobs.add(Integer.valueOf(tmp.getString("jid")));
                            String jobIdentifier = tmp.getString("identifier");
                            int formId = tmp.getJSONObject("form").getInt("fid");
                            // A job whose file already exists is not rewritten and gets no new
                            // report row, but its id is still acknowledged below.
                            if (!jFile.exists()) {
                                FileOutputStream fos = new FileOutputStream(jFile, false);
                                OutputStreamWriter osw=new OutputStreamWriter(fos);
                                osw.write(tmp.getString("jdata"));
                                osw.flush();
                                osw.close();
                                fos.flush();
                                fos.close();
                                // Each new job becomes a report row with status "assign", the form
                                // name, the job identifier, its file name, today's date, an empty
                                // field and the form id.
                                ReportDatabase.insertReport("assign", tmp.getJSONObject("form").getString("name"), jobIdentifier, fname, jobdate, "", formId);
                                stored = true;
                            }
                        }
                        // The broadcast goes out only when at least one new file was written in
                        // this run.
                        if(stored) {
                            // Asks the Reports screen for a delayed list reload.
                            Intent in = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
                            in.putExtra("itype", 101);
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(in);
                        }

                        jobCon.disconnect();
                        // Acknowledge the received job ids.
                        HttpURLConnection ackCon = (HttpURLConnection)apiUrl.openConnection();
                        ackCon.setRequestMethod("POST");
                        ackCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
                        ackCon.setRequestProperty("Accept","application/json");
                        ackCon.setRequestProperty("Content-Type", "application/json");
                        ackCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
                        ackCon.setUseCaches(false);
                        ackCon.setDoOutput(true);

                        JSONArray jArr = new JSONArray(jobs);

                        DataOutputStream wr = new DataOutputStream(ackCon.getOutputStream());
                        wr.writeBytes(jArr.toString());
                        wr.flush();
                        wr.close();
                        // Reading the response code makes the POST complete; its value is not
                        // checked.
                        ackCon.getResponseCode();
                    }

                }
                catch(Exception ex){

                }
                finally{
                    syncing = false;
                }
            }
        });

        t.start();
    }

    /**
     * Runs on the caller's thread: drops the named table, downloads the dataset into it, then
     * broadcasts the fetchResource result under "result", which is "" on success, "error" on
     * failure or the authorization message.
     */
    public static void downloadDataset(String dsName, Context ctx, Handler hnd) {
        String dsStatus = null;

        ReportDatabase.init(ctx);
        ReportDatabase.dropTable(dsName);
        dsStatus = fetchResource(baseUrl + "/frmobileapi/api/datasets/" + dsName, dsName, "", "datasets", ctx, hnd);

        Intent intent = new Intent("com.zalsatix.fieldreporter.dsload");
        intent.putExtra("result", dsStatus);
        ctx.sendBroadcast(intent);
    }

    /**
     * Replaces all forms, datasets and support files from the settings endpoint, doing blocking
     * network work on the calling thread and sending progress text to hnd when it is not null. It
     * returns "Forms downloaded." on success, an error sentence asking to check the connection, or
     * an exception message.
     */
    public static String syncAll(Context ctx, Handler hnd) {
        SubmissionRecord record = loadSession(ctx);
        if(record == null || !ensureSession(ctx, record)) return "Authorization denied. Please connect to network and try again.";
        List<String> droidForms = new ArrayList<>();
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // formsloaded is cleared before any download and set again only on a result that does not
        // start with "Error", so a run that throws leaves it false.
        editor.putBoolean("formsloaded",false);
        editor.commit();
        StringBuffer resBuff = new StringBuffer("");

        try {

            File fFolder = ctx.getFileStreamPath("forms");
            if(!fFolder.exists()) fFolder.mkdirs();
            droidForms = new ArrayList<>(Arrays.asList(fFolder.list()));

            // The app's versionCode is sent in the settings path, so the reply can depend on the
            // installed version.
            int vCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            String url = baseUrl + "/frmobileapi/api/settings/" + vCode;
            URL datUrl = new URL(url);
            HttpURLConnection settingsCon = (HttpURLConnection)datUrl.openConnection();
            settingsCon.setRequestMethod("GET");
            settingsCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
            settingsCon.setRequestProperty("Accept","application/json");
            settingsCon.setRequestProperty("Content-Type", "application/json");
            settingsCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
            settingsCon.setUseCaches(false);
            String resDlResult = "";
            InputStream is = settingsCon.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while ((resDlResult = rd.readLine()) != null) {
                resBuff.append(resDlResult);
            }

            JSONObject resultObj = new JSONObject(resBuff.toString());

            // res acts as a sentinel: the dataset and extras phases run only while it still equals
            // this text, so an error in one phase skips the phases after it.
            String res = "Forms downloaded.";

            if (resultObj.has("message") && resultObj.get("message").toString().equalsIgnoreCase("success")) {

                File sFolder = ctx.getFileStreamPath("setting");
                if (!sFolder.exists()) sFolder.mkdirs();
                JSONArray formsSec = resultObj.getJSONArray("forms");
                JSONArray dsSec = resultObj.getJSONArray("datasets");
                String extras = resultObj.getString("extras");
                ReportDatabase.init(ctx);
                // The form table is cleared and rebuilt from the reply before any form file is
                // fetched, so its rows reflect the reply even when some downloads fail.
                ReportDatabase.clearForms();
                File formsFolder = ctx.getFileStreamPath("forms");
                if(!formsFolder.exists()) formsFolder.mkdirs();
                for (int k = 0; k < formsSec.length(); k++) {
                    FormRecord fr = new FormRecord();
                    fr.formName = formsSec.getJSONObject(k).getString("name");
                    fr.formType = formsSec.getJSONObject(k).getInt("ftype");
                    fr.formId = formsSec.getJSONObject(k).getInt("fid");
                    fr.guid = formsSec.getJSONObject(k).getString("guid");
                    ReportDatabase.insertForm(fr);

                    if(hnd != null){
                        Bundle dlmsgBundle1 = new Bundle();
                        dlmsgBundle1.putString("msg", "Downloading " + fr.formName + "...");
                        Message msg1 = new Message();
                        msg1.what = 2;
                        msg1.setData(dlmsgBundle1);
                        hnd.sendMessage(msg1);
                    }

                    String formUrl = baseUrl + "/frmobileapi/api/forms/" + fr.guid;
                    // Each form is saved as its guid plus ".htm" in the forms folder; the isWithin
                    // check rejects guids that would resolve outside it.
                    String resPath = formsFolder.getAbsolutePath() + "/" + fr.guid + ".htm";
                    if (!isWithin(formsFolder, new File(resPath))) {
                        res = "Error downloading forms.";
                        continue;
                    }
                    String fRes = fetchResource(formUrl, fr.formName, resPath, "forms", ctx, hnd);
                    // Later forms are still fetched after one fails; the error text is kept and
                    // stops the dataset phase.
                    if (fRes.equalsIgnoreCase("error")) res = "Error downloading forms.";
                }

                if (res.equalsIgnoreCase("Forms downloaded.")) {
                    for (int d = 0; d < dsSec.length(); d++) {
                        String dsName = dsSec.getJSONObject(d).getString("name");
                        try {
                            ReportDatabase.init(ctx);
                            try{
                                // A failed drop is printed and the download of that dataset still
                                // goes ahead.
                                ReportDatabase.dropTable(dsName);
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                            if(hnd != null){
                                Bundle dlmsgBundle = new Bundle();
                                dlmsgBundle.putString("msg", "Downloading " + dsName + "...");
                                Message msg = new Message();
                                msg.what = 2;
                                msg.setData(dlmsgBundle);
                                hnd.sendMessage(msg);
                            }
                            String dsUrl = baseUrl + "/frmobileapi/api/datasets/" + dsName;
                            String dsRes = fetchResource(dsUrl, dsName, "", "datasets", ctx, hnd);
                            // Remaining datasets are still fetched after a failure, but the
                            // changed res keeps the extras phase from running.
                            if (dsRes.equalsIgnoreCase("error")) res = "Error downloading datasets.";

                        }
                        catch (Exception ex) {
                            res = ex.getMessage();
                        }
                    }
                }

                // An "extras" value of "NA" means there is no support-files archive to fetch.
                if (res.equalsIgnoreCase("Forms downloaded.") && !extras.equalsIgnoreCase("NA")) {
                    File f = new File(ctx.getExternalFilesDir(null), "jss.zip");
                    // Any earlier jss.zip is deleted first so the download starts from an empty
                    // file.
                    if (f.exists()) f.delete();
                    if(hnd != null){
                        Bundle dlmsgBundle = new Bundle();
                        dlmsgBundle.putString("msg", "Downloading support files...");
                        Message msg = new Message();
                        msg.what = 2;
                        msg.setData(dlmsgBundle);
                        hnd.sendMessage(msg);
                    }
                    String extRes = fetchResource(baseUrl + "/frmobileapi/api/extras/extras", "support files", f.getAbsolutePath(), "extras", ctx, hnd);
                    if (extRes.equalsIgnoreCase("error")) res = "Error downloading support files.";
                    else {
                        String zipFile = f.getAbsolutePath();
                        File unzipLocation = ctx.getFileStreamPath("forms");
                        File extrasFolder = new File(unzipLocation, "extras");
                        // The archive is unpacked into forms/extras; the folder is created if
                        // needed and its current entries deleted first, though delete() removes
                        // only files and empty folders.
                        if(!extrasFolder.exists()) extrasFolder.mkdirs();
                        String directoryName = extrasFolder.getCanonicalPath();
                        File fdir = new File(directoryName);
                        if(fdir.exists()){
                            String[] oldFiles = fdir.list();
                            for(int j = 0; j < oldFiles.length; j++){
                                File oldFile = new File(fdir, oldFiles[j]);
                                oldFile.delete();
                            }
                        }
                        // ZipExtractor.extract reports failure with false; the downloaded archive
                        // is deleted afterwards whether or not extraction worked.
                        if (!new ZipExtractor(zipFile, directoryName).extract()) res = "Error extracting support files.";
                        f.delete();
                    }
                }

                // Results starting with "Error" get the connection hint appended and leave
                // formsloaded false; any other result sets it true.
                if (res.startsWith("Error")) {
                    return res + " Please check connection and try again.";
                } else {
                    SharedPreferences pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("formsloaded", true);
                    edit.commit();
                }

                return res;
            }

            // Reached when the settings reply lacks a "success" message; nothing was cleared or
            // downloaded in that case.
            return "Error downloading settings. Please check connection and try again.";
        }
        catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Downloads the forms named in flist into the forms folder, saving each as its name plus
     * ".htm", and returns "Forms downloaded.", "Error downloading forms." or an exception message.
     * It needs setting/frforms.txt to exist; it reads that file first and writes the same lines
     * back at the end.
     */
    public static String downloadForms(Context mContext, JSONArray flist) {
        String res = "";
        SubmissionRecord record = loadSession(mContext);
        if(record == null || !ensureSession(mContext, record)) return "Authorization denied. Please connect to network and try again.";
        SharedPreferences preferences = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        try {
            File sFolder = mContext.getFileStreamPath("setting");
            List<String> formLines = new ArrayList<>();
            File formsListFile = new File(sFolder, "frforms.txt");
            BufferedReader rd = new BufferedReader(new FileReader(formsListFile));
            String line;
            while ((line = rd.readLine()) != null) {
                formLines.add(line);
            }
            rd.close();
            res = "Forms downloaded.";
            for (int n = 0; n < flist.length(); n++) {
                String formName = flist.getJSONObject(n).getString("name");
                // An entry with ftype "2" sets the "ftype" preference to "woform"; nothing here
                // resets that value.
                if(flist.getJSONObject(n).getString("ftype").equalsIgnoreCase("2")){
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putString("ftype", "woform");
                    ed.commit();
                }
                File fPath = mContext.getFileStreamPath("forms");
                if (!fPath.exists()) fPath.mkdirs();
                // Unlike syncAll, this uses the form name rather than a guid in both the URL and
                // the file name, and the server address comes from getServerUrl.
                String formUrl = getServerUrl(mContext) + "/frmobileapi/api/forms/" + formName;
                String formLoc = fPath.getAbsolutePath() + "/" + formName + ".htm";
                if (!isWithin(fPath, new File(formLoc))) {
                    res = "Error downloading forms.";
                    continue;
                }
                // A null handler means no progress messages are sent for these downloads.
                String formResult = fetchResource(formUrl, formName, formLoc, "forms", mContext, null);
                if (formResult.equalsIgnoreCase("error"))
                    res = "Error downloading forms.";
            }

            BufferedWriter output = new BufferedWriter(new FileWriter(formsListFile, false));
            for (String item : formLines) {
                output.write(item);
                output.newLine();
            }
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            res = e.getMessage();
        }

        return res;
    }

    /**
     * Refetches each dataset named in dlist into a freshly dropped table; on full success it
     * returns "Forms downloaded.", the same text the form methods use.
     */
    public static String downloadDatasets(Context mContext, JSONArray dlist) {
        String res = "";
        SubmissionRecord record = loadSession(mContext);
        if(record == null || !ensureSession(mContext, record)) return "Authorization denied. Please connect to network and try again.";
        try {
            res = "Forms downloaded.";
            for (int n = 0; n < dlist.length(); n++) {
                String dsName = dlist.getJSONObject(n).getString("name");
                ReportDatabase.init(mContext);
                try{
                    // A failed drop is printed and the dataset is still downloaded.
                    ReportDatabase.dropTable(dsName);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                String dsRes = fetchResource(getServerUrl(mContext) + "/frmobileapi/api/datasets/" + dsName, dsName, "", "datasets", mContext, null);
                if (dsRes.equalsIgnoreCase("error")) res = "Error downloading datasets.";
            }
        } catch (Exception e) {
            res = e.getMessage();
        }
        return res;
    }

    public static boolean isFirstTime(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Reads true until setNotFirstTime stores false.
        return preferences.getBoolean("isFirstTime", true);
    }

    public static void setNotFirstTime(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstTime", false);
        editor.commit();
    }

    /**
     * Removes the stored user name, password hash and token, which makes loadSession return null
     * and stops every session-gated call; the other session keys stay. It then deletes downloaded
     * job and form files and the settings folders, and drops the user tables.
     */
    public static void logout(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("bizuser");
        editor.remove("bizpass");
        editor.remove("token");
        editor.commit();

        File ffolder = ctx.getFileStreamPath("bfiles");
        // list() returns null when the folder does not exist, which the loop condition guards
        // against; files are deleted before the folder because delete() cannot remove a non-empty
        // folder.
        String[] files = ffolder.list();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = new File(ffolder, files[i]);
            file.delete();
        }
        ffolder.delete();

        File fFolder = ctx.getFileStreamPath("forms");
        String[] dForms = fFolder.list();
        for (int m = 0; dForms != null && m < dForms.length; m++) {
            // Each entry is treated as a folder holding form.xml; a plain file such as a
            // downloaded .htm form is removed by the second delete instead.
            File formDir = new File(fFolder, dForms[m]);
            File frm = new File(formDir, "form.xml");
            frm.delete();
            formDir.delete();
        }
        fFolder.delete();

        // "settings" and "setting" are separate folders; each has one known file deleted before
        // the folder itself.
        File gfolder = ctx.getFileStreamPath("settings");
        File pubfile = new File(gfolder, "userlist");
        pubfile.delete();
        gfolder.delete();
        File tfolder = ctx.getFileStreamPath("setting");
        File frforms = new File(tfolder, "frforms.txt");
        frforms.delete();
        tfolder.delete();

        // Drop every user table, keeping SQLite's own tables.
        ReportDatabase.init(ctx);
        Cursor c = ReportDatabase.listTables();

        while (c.moveToNext()) {
            String table = c.getString(c.getColumnIndexOrThrow("name"));
            // Tables whose names contain "sql", such as sqlite_sequence, and the android_metadata
            // table are kept; the rest are dropped.
            if (!table.contains("sql") && !table.contains("android_metadata"))
                ReportDatabase.dropTable(table);
        }
        c.close();
    }

    /**
     * Removes only the three temporary form keys, leaving the session untouched.
     */
    public static void clearTempData(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("temp_form");
        editor.remove("temp_data");
        editor.remove("temp_cid");
        editor.commit();
    }

    // hnd gets message 0 once the feedback and log are sent, else message 1.
    public static void uploadLogs(final Context ctx, final String comment, final Handler hnd) {
        // The log upload sets result to 0, and later steps do not change it, so a failure while
        // uploading error files still reports 0; an authorization failure returns early but the
        // finally block still sends 1.
        Thread t = new Thread() {
            public void run() {
                ReportDatabase.init(ctx);
                Cursor logCursor = null;
                Cursor cursor = null;
                int result = 1;
                try {
                    StringBuffer resBuff = new StringBuffer("");

                    SubmissionRecord record = loadSession(ctx);
                    if(record == null || !ensureSession(ctx, record)){
                        // Toasts must be shown on the main thread, so the message is posted to the
                        // main looper from this worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Authorization denied. Please connect to network and try again.", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    String logUrl = getServerUrl(ctx) + "/frmobileapi/api/log";
                    URL apiUrl = new URL(logUrl);
                    HttpURLConnection logCon = (HttpURLConnection)apiUrl.openConnection();
                    logCon.setRequestMethod("POST");
                    logCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
                    logCon.setRequestProperty("Accept","application/json");
                    logCon.setRequestProperty("Content-Type", "application/json");
                    logCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
                    logCon.setUseCaches(false);
                    logCon.setDoOutput(true);
                    logCon.setDoInput(true);

                    JSONObject logObj = new JSONObject();

                    StringBuilder logBuilder = new StringBuilder();

                    // Every row's errtxt is joined with a newline after each entry into one text
                    // sent as "ldata" together with the user's comment.
                    logCursor = ReportDatabase.queryLogEntries();
                    if (logCursor.moveToFirst()) {
                        do {
                            logBuilder.append(logCursor.getString(logCursor.getColumnIndexOrThrow("errtxt")))
                                    .append("\n");
                        }
                        while (logCursor.moveToNext());
                    }

                    logCursor.close();

                    logObj.put("ldata", logBuilder.toString());
                    logObj.put("ltype", "log");
                    logObj.put("lfeedback", comment);

                    DataOutputStream wr = new DataOutputStream(logCon.getOutputStream());
                    wr.writeBytes(logObj.toString());
                    wr.flush();
                    wr.close();

                    String resDlResult = "";
                    InputStream is = logCon.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    while ((resDlResult = rd.readLine()) != null) {
                        resBuff.append(resDlResult);
                    }
                    JSONObject retObj = new JSONObject(resBuff.toString());
                    if (retObj.has("message") && retObj.get("message").toString().equalsIgnoreCase("success")) {
                        // Local log entries are deleted only after the server replies with message
                        // "success", so a failed upload keeps them for the next attempt.
                        ReportDatabase.deleteLogEntries();
                        result = 0;
                    }

                    // Upload the job files listed in the error table.
                    resBuff = new StringBuffer("");
                    // Each row names a file in bfiles; rows whose folder or file no longer exists
                    // are skipped and stay in the table.
                    cursor = ReportDatabase.queryErrors();
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String fname = cursor.getString(cursor.getColumnIndexOrThrow("errtxt"));
                        File ffolder = ctx.getFileStreamPath("bfiles");
                        if (!ffolder.exists()) continue;
                        File jFile = new File(ffolder, fname);
                        if (!jFile.exists()) continue;
                        // Each file goes in its own POST to the log URL, with type "file" and its
                        // whole text under "data".
                        HttpURLConnection errCon = (HttpURLConnection)apiUrl.openConnection();
                        errCon.setRequestProperty("User-Agent", "");
                        errCon.setRequestMethod("POST");
                        errCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
                        errCon.setRequestProperty("Accept","application/json");
                        errCon.setRequestProperty("Content-Type", "application/json");
                        errCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
                        errCon.setUseCaches(false);
                        errCon.setDoInput(true);
                        errCon.setDoOutput(true);

                        // The file is read in 1024-character chunks, appending only the n
                        // characters each read filled.
                        char[] buffer = new char[1024];
                        StringBuilder data = new StringBuilder();

                        // Read content using the buffer
                        FileReader reader = new FileReader(jFile);
                        int n;
                        while ((n = reader.read(buffer)) != -1) {
                            data.append(buffer, 0, n);
                        }
                        reader.close();

                        JSONObject errLog = new JSONObject();
                        errLog.put("data", data.toString());
                        errLog.put("type", "file");
                        errLog.put("feedback", "");

                        DataOutputStream uploadStream = new DataOutputStream(errCon.getOutputStream());
                        uploadStream.writeBytes(errLog.toString());
                        uploadStream.flush();
                        uploadStream.close();

                        is = errCon.getInputStream();
                        rd = new BufferedReader(new InputStreamReader(is));
                        resBuff.setLength(0);
                        while ((resDlResult = rd.readLine()) != null) {
                            resBuff.append(resDlResult);
                        }
                        // Success here is a raw "success" prefix on the reply text, not a JSON
                        // message field; on success the row matching that file name is deleted.
                        if(resBuff.toString().startsWith("success")){
                            ReportDatabase.deleteErrorsByText(fname);
                        }
                    }
                    cursor.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The finally block closes the cursors on exception paths and always notifies
                    // hnd when it is not null, including after the early authorization return.
                    if(cursor != null) cursor.close();
                    if(logCursor != null) logCursor.close();
                    if(hnd != null) hnd.sendEmptyMessage(result);
                }
            }
        };

        t.start();
    }

    /**
     * Returns the server's "message" text, "" when the reply has none, the authorization message
     * when there is no session, or a fixed apology when the request throws.
     */
    public static String requestPasswordReminder(Context ctx){
        SubmissionRecord record = loadSession(ctx);
        if(record == null || !ensureSession(ctx, record)) return "Authorization denied. Please connect to network and try again or contact helpdesk.";

        String res = "";
        StringBuffer resBuff = new StringBuffer("");
        try{
            URL apiUrl = new URL(baseUrl + "/frmobileapi/api/password");
            HttpURLConnection pwdCon = (HttpURLConnection)apiUrl.openConnection();
            pwdCon.setRequestMethod("GET");
            pwdCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
            pwdCon.setRequestProperty("Accept","application/json");
            pwdCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
            pwdCon.setUseCaches(false);
            String resDlResult;
            InputStream pis = pwdCon.getInputStream();
            BufferedReader prd = new BufferedReader(new InputStreamReader(pis));
            while ((resDlResult = prd.readLine()) != null) {
                resBuff.append(resDlResult);
            }
            JSONObject pObj = new JSONObject(resBuff.toString());
            if(pObj.has("message")){
                res = pObj.getString("message");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            res = "Sorry, we could not send your password. Please contact helpdesk.";
        }

        return res;
    }

    /**
     * Posts the subject id with ptype "ppic" and returns the parsed reply; the result is an empty
     * object when there is no session and null when the request fails, with the failure text
     * written through logMessage.
     */
    public static JSONObject fetchProfilePic(String subject_id, Context ctx){
        SubmissionRecord record = loadSession(ctx);
        if(record == null || !ensureSession(ctx, record)) return new JSONObject();

        StringBuffer resBuff = new StringBuffer("");

        JSONObject resultObj = null;

        try{
            URL apiUrl = new URL(getServerUrl(ctx) + "/frmobileapi/api/profile");

            HttpURLConnection profileCon = (HttpURLConnection)apiUrl.openConnection();
            profileCon.setRequestMethod("POST");
            profileCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
            profileCon.setRequestProperty("Accept", "application/json");
            profileCon.setRequestProperty("Content-Type", "application/json");
            profileCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
            profileCon.setUseCaches(false);
            profileCon.setDoInput(true);
            profileCon.setDoOutput(true);

            JSONObject ppicObj = new JSONObject();
            ppicObj.put("stringval", subject_id);
            ppicObj.put("ptype", "ppic");

            DataOutputStream wr = new DataOutputStream(profileCon.getOutputStream());
            wr.writeBytes(ppicObj.toString());
            wr.flush();
            wr.close();

            String resDlResult = "";
            InputStream is = profileCon.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while ((resDlResult = rd.readLine()) != null) {
                resBuff.append(resDlResult);
            }
            resultObj = new JSONObject(resBuff.toString());

        }
        catch(Exception ex){
            logMessage(ctx, ex.getMessage());
        }

        return resultObj;
    }

    /**
     * Writes through insertError, while logMessage writes through insertLogEntry; both are
     * synchronized on the class.
     */
    public static synchronized void logEvent(Context context, String msg){
        ReportDatabase.init(context);
        ReportDatabase.insertError(msg);
    }

    /**
     * Posts the listed image names under "imglist" and returns the parsed reply, an empty object
     * when there is no session, or null when the request fails, with the failure swallowed.
     */
    public static JSONObject syncImages(String files, Context ctx){
        SubmissionRecord record = loadSession(ctx);
        if(record == null || !ensureSession(ctx, record)) return new JSONObject();

        StringBuffer resBuff = new StringBuffer("");

        JSONObject resultObj = null;

        try{
            URL apiUrl = new URL(getServerUrl(ctx) + "/frmobileapi/api/dsyncv2");

            HttpURLConnection syncCon = (HttpURLConnection)apiUrl.openConnection();
            syncCon.setRequestMethod("POST");
            syncCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
            syncCon.setRequestProperty("Accept", "application/json");
            syncCon.setRequestProperty("Content-Type", "application/json");
            syncCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
            syncCon.setUseCaches(false);
            syncCon.setDoInput(true);
            syncCon.setDoOutput(true);

            JSONObject imgLstObj = new JSONObject();
            JSONArray imageList = new JSONArray();
            // Names are comma-separated, so "a.jpg,b.jpg" becomes ["a.jpg","b.jpg"]; a string of
            // length 0 or 1 sends an empty list.
            if(files.length() > 1){
                for(String t: files.split(",")){
                    imageList.put(t);
                }
            }

            imgLstObj.put("imglist", imageList);

            DataOutputStream wr = new DataOutputStream(syncCon.getOutputStream());
            wr.writeBytes(imgLstObj.toString());
            wr.flush();
            wr.close();

            String resDlResult = "";
            InputStream is = syncCon.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while ((resDlResult = rd.readLine()) != null) {
                resBuff.append(resDlResult);
            }
            resultObj = new JSONObject(resBuff.toString());

        }
        catch(Exception ex){
        }

        return resultObj;
    }

    public static void setPpicPending(Context ctx, boolean pending){

        SharedPreferences preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // loadSession reads this key back as profilePicPending.
        editor.putBoolean("ppic_pending", pending);
        editor.commit();
    }

    /**
     * Registers the push id on a background thread; only a reply with message "success" stores
     * gcmId and sets gcmIdSent to 1, which loadSession reads, so after any failure the earlier
     * values stay.
     */
    public static void registerGcmId(final Context ctx, final String gcmId){
        Thread t = new Thread() {
            public void run() {
                StringBuffer resBuff = new StringBuffer("");
                String resDlResult = "";

                try{
                    SubmissionRecord record = loadSession(ctx);
                    if(record == null || !ensureSession(ctx, record)) return;
                    URL apiUrl = new URL(baseUrl + "/frmobileapi/api/gcmid");
                    HttpURLConnection gcmCon = (HttpURLConnection)apiUrl.openConnection();
                    gcmCon.setRequestProperty("User-Agent", "");
                    gcmCon.setRequestMethod("POST");
                    gcmCon.setRequestProperty("User-Agent", "FIELDREPORTMOBILE");
                    gcmCon.setRequestProperty("Accept","application/json");
                    gcmCon.setRequestProperty("Content-Type", "application/json");
                    gcmCon.setRequestProperty("Authorization", "Bearer " + record.accessToken);
                    gcmCon.setUseCaches(false);
                    gcmCon.setDoInput(true);
                    gcmCon.setDoOutput(true);

                    JSONObject gidObj = new JSONObject();
                    gidObj.put("gcmid", gcmId);

                    String urlParams = gidObj.toString();

                    DataOutputStream wr = new DataOutputStream(gcmCon
                            .getOutputStream());
                    wr.writeBytes(urlParams);
                    wr.flush();
                    wr.close();

                    InputStream is = gcmCon.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    while ((resDlResult = rd.readLine()) != null) {
                        resBuff.append(resDlResult);
                    }

                    JSONObject resultObj = new JSONObject(resBuff.toString());
                    if (resultObj.has("message") && resultObj.get("message").toString().equalsIgnoreCase("success")) {
                        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("gcmId", gcmId);
                        editor.putInt("gcmIdSent", 1);
                        editor.commit();
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };

        t.start();
    }

}
