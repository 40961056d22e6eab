/*
 * Pushes queued image attachments and report files to their remote URLs with HTTP PUT, keeps
 * ReportDatabase in step, and reports progress through local broadcasts. startUpload runs
 * uploadData on the calling thread. uploadData can log a status line, then loads every
 * attachupload row, uploads each image and deletes the rows that got a 200. On a 401 to 405
 * response it asks FieldReportApi.syncImages for fresh URLs. It then calls retryPendingUploads,
 * which PUTs each report file whose status is still uploaded and marks it sent. The broadcast
 * extra itype is 1 at the start, 3 after each counted image and 4 at the end.
 */
package app.fieldreport;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UploadService {
    /**
     * 开始上传待上传的图片和报告。
     */
    public static void startUpload(Context context, boolean verbose) {
        uploadData(context, verbose);
    }

    private static boolean retryPendingUploads(Context context, OkHttpClient client) {
        // 上次未能发送成功的记录集合
        List<PendingReport> pending = new ArrayList<PendingReport>();
        // After the first call init keeps the existing helper, so calling it again here changes
        // nothing.
        ReportDatabase.init(context);
        // 是否有发送的数据
        boolean anyUploaded = false;
        // 加载--状态为 uploaded 的报告
        ReportDatabase.loadReportsByStatus(pending, "uploaded");
        // 报告文件目录
        File tempDir = context.getFileStreamPath("bfiles");
        for (PendingReport pr : pending) {
            // Report files sit in the bfiles directory of app storage and are named by the
            // filename column.
            File f = new File(tempDir, pr.fileName);
            try {
                // client is null when no images were pending, and uploadFile then builds a new
                // client for each report.
                int i = uploadFile(f, pr.s3Url, false, pr.isPublic, client, context);
                // Only 200 counts. Any other code leaves the report as uploaded for a later run.
                if (i == 200) {
                    ReportDatabase.markReportSent(pr.fileName);
                    anyUploaded = true;
                } else if (i > 400 && i < 406) {// 尝试更新s3url,
                    // A 401 to 405 response makes syncImages, called with an empty name, supply a
                    // new token, data URL and public flag. These are stored so that a later run
                    // uses them; this run does not retry the report.
                    JSONObject resJson = FieldReportApi.syncImages("", context);
                    if (resJson != null) {
                        if (resJson.has("message") && resJson.getString("message").equalsIgnoreCase("success")) {
                            String jsonName = resJson.getString("jsonname");
                            String dataUrl = resJson.getString("dataurl");
                            boolean ispublic = resJson.getBoolean("ispublic");
                            ReportDatabase.updateReportUpload(jsonName, pr.reportId, dataUrl, "uploaded", ispublic ? 1 : 0);
                        }
                    }
                }

            } catch (Exception e) {
                // Reports already sent stay counted; the rest are tried.
            }

        }
        // True once any report was sent, whatever failed after it.
        return anyUploaded;
    }


    /**
     * 上传文件到指定地址，返回 HTTP 状态码，失败时返回 -1。
     */
    public static int uploadFile(File file, String amazonURL, boolean isImage, int isPublic, OkHttpClient client, Context context) {
        // -1 means no response was obtained, for example on a malformed URL or a network error.
        // Otherwise the HTTP code is returned, whatever its value.
        int resCode = -1;

        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .build();
        }

        // Images go up as image/jpg and report files as text/plain.
        String contentType = (isImage ? "image/jpg" : "text/plain");

        MediaType parse = MediaType.parse(contentType);

        try {
            Request.Builder builder = new Request.Builder();
            builder.url(amazonURL).put(RequestBody.create(parse, file))
                    .addHeader("Connection", "Keep-Alive")
                    .addHeader("charset", "utf-8");

            if (isPublic == 1) {
                // The public-read canned ACL header asks the storage service to make the object
                // publicly readable. It is omitted when isPublic is 0.
                builder.addHeader("x-amz-acl", "public-read");
            }

            Response response = client.newCall(builder.build()).execute();
            resCode = response.code();
            // Only the status code is used, and closing the response releases the connection.
            response.close();

        } catch (Exception e) {
        }

        return resCode;
    }

    private static void uploadData(Context context, boolean logged) {
        // 日志时间格式
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        ReportDatabase.init(context);
        try {
            List<PendingUpload> pending = new ArrayList<PendingUpload>();

            if (logged) {

                // The log line is this timestamp, then "--", then the buildStatusSummary text.
                String now = dateFormat.format(Calendar.getInstance().getTime());
                // 写入数据库errors-table日志
                ReportDatabase.insertLogEntry(now + "--" + ReportDatabase.buildStatusSummary());

            } // if

            // 待上传图片集合
            ReportDatabase.loadPendingUploads(pending);
            // size is fixed before the loop and is the total in every progress broadcast.
            int size = pending.size();
            // Stays null when nothing is pending, and retryPendingUploads passes it on to
            // uploadFile.
            OkHttpClient client = null;


            // 是否有上传失败
            boolean anyError = false;
            // 是否上传过数据
            boolean anyUploaded = false;

            if (size > 0) {
                // 发送广播--上传过程
                Intent in = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
                in.putExtra("itype", 1);
                in.putExtra("total", size);
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);

                // 超时参数
                client = new OkHttpClient.Builder()
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .readTimeout(90, TimeUnit.SECONDS)
                        .writeTimeout(90, TimeUnit.SECONDS)
                        .build();
                // 已经上传文件数
                int count = 0;

                for (Iterator<PendingUpload> iterator = pending.iterator(); iterator.hasNext(); ) {
                    PendingUpload fr = iterator.next();
                    // 图片文件
                    File f = new File(fr.filePath);
                    Date d = new Date();
                    long startTime = d.getTime();

                    int i = uploadFile(f, fr.uploadUrl, true, fr.isPublic, client, context);


                    Date d2 = new Date();
                    long endTime = d2.getTime();

                    if (i == 200) {
                        // removeAttachment matches attachname against filePath, which
                        // loadPendingUploads read from that column, so the uploaded row itself is
                        // deleted.
                        int removed = ReportDatabase.removeAttachment(fr.reportId, fr.filePath);

                        // -1 means the database step threw. The image is then not counted although
                        // the upload succeeded, and its row may still be there on the next run.
                        if (removed > -1) {

                            count++;

                            Intent in0 = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
                            in0.putExtra("itype", 3);
                            // Example: with 5 pending and only the second failing, the broadcasts
                            // carry sent values 1, 2, 3 and 4, each with total 5.
                            in0.putExtra("sent", count);
                            in0.putExtra("total", size);

                            LocalBroadcastManager.getInstance(context).sendBroadcast(in0);

                        }
                    } else {

                        if (i > 400 && i < 406) {

                            String filename = fr.filePath;//本地文件路径

                            // This call passes the local file path. The reply refreshes the
                            // report's data URL through its token, and the URL of each listed
                            // image through the name in its img field.
                            JSONObject resJson = FieldReportApi.syncImages(filename, context);

                            if (resJson != null) {
                                // A missing field makes getString, getJSONArray or getBoolean
                                // throw. That exception leaves the loop for the outer catch and
                                // skips both the retry step and the final broadcast.
                                if (resJson.has("message") && resJson.getString("message").equalsIgnoreCase("success")) {
                                    JSONArray imgurls = resJson.getJSONArray("imgurls");
                                    String dataUrl = resJson.getString("dataurl");
                                    resJson.getBoolean("ispublic");

                                    ReportDatabase.updateReportUrl(fr.reportId, dataUrl);

                                    if (imgurls.length() > 0) {
                                        for (int j = 0; j < imgurls.length(); j++) {
                                            JSONObject jsonObj = imgurls.getJSONObject(j);

                                            String imgName = jsonObj.getString("img");
                                            String imgURL = jsonObj.getString("url");

                                            // 图片文件名称更新远程链接地址
                                            ReportDatabase.updateAttachUrl(fr.reportId, imgName, imgURL);
                                        }
                                    }
                                }
                            }
                        } // if
                        // Any result other than 200 marks the run as having an error, whether or
                        // not the URLs were refreshed.
                        anyError = true;
                    }

                    if (logged) { // 响应时间和大小
                        // The elapsed time covers only the uploadFile call; for example, 2350 ms
                        // is logged as 2.35 sec.
                        Double response = (endTime - startTime) / 1000.0;
                        StringBuilder builder = new StringBuilder();
                        builder.append("img-size:");
                        // f.length() is 0 when the file does not exist.
                        builder.append(f.length());
                        builder.append(",");
                        builder.append("img-http:");
                        builder.append(i);
                        builder.append(",");
                        builder.append("time:");
                        builder.append(response.toString());
                        builder.append(" sec. \n");

                        ReportDatabase.insertLogEntry(builder.toString());
                    }

                } // for
            }

            // Retry any reports which were uploaded but not sent...
            anyUploaded = retryPendingUploads(context, client);

            // 发送上传结束广播
            Intent in0 = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
            // itype 4 is sent even when nothing was pending. anyUploaded reflects reports only,
            // while image successes count only toward the itype 3 broadcasts.
            in0.putExtra("itype", 4);
            in0.putExtra("anyUploaded", anyUploaded);
            in0.putExtra("anyError", anyError);
            LocalBroadcastManager.getInstance(context).sendBroadcast(in0);

        } catch (Exception e) {
            String now = dateFormat.format(Calendar.getInstance().getTime());

            // An exception from any step ends the run here, and no itype 4 broadcast follows.
            FieldReportApi.logMessage(context, " { Exception:BizService-uploadData-" + now + ": " + e.getMessage() + " } ");
        }

    }


}
