/*
 * Keeps a static SQLite store behind one shared DatabaseHelper. It holds pending attachment
 * uploads, inbox messages, report rows with their status and remote URL, log and error text, and
 * form definitions. init must run before any other method, because every method reads the static
 * helper. Callers insert reports and attachments, move reports through rstatus values such as
 * "uploaded" and "sent", and delete attachment rows as uploads finish. Several readers return an
 * open Cursor that the caller must close, and others clear and then fill a list the caller
 * supplies.
 */
package app.fieldreport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * 报告数据库-message,error log, 
 */
public abstract class ReportDatabase {

	/**
	 * Inner class extending SQLiteOpenHelper, to support database creation and
	 * upgrade.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		// Passes the database name and version to SQLiteOpenHelper
		DatabaseHelper(Context context) {
			// bizdata is the database file name. A stored version below 26 makes SQLiteOpenHelper
			// call onUpgrade.
			super(context, "bizdata", null, 26);
		}

		// Called by SQLiteOpenHelper when the database is created.
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 存储图片附件--准备上传的图片对应的报告id与路径信息
			db.execSQL("create table attachupload (_id integer primary key autoincrement, rid text not null, filename text not null, attachname text not null, s3url text not null, ispublic integer not null default 0 );");
			// 消息表
			db.execSQL("create table messages (mid integer primary key autoincrement, mdate text, msubject text, "
					+ "msender text, mdata text, read integer);");
			// 上传的报告信息--report-table
			db.execSQL("create table reports (rid integer primary key autoincrement, rstatus text, formname text, identifier text, filename text, "
					+ "rdate text, attachs text, riid text,s3url text,fid integer,ispublic integer not null default 0);");
			// etype: 0=日志, 1=错误--errors-table
			db.execSQL("create table errors (eid integer primary key autoincrement, errtxt text, etype integer);");

			// fid is supplied by the caller, not generated. An insertForm call with an fid that
			// already exists fails the primary key, and insert then returns -1.
			db.execSQL("create table forms (fid integer primary key, guid text, fname text , ftype integer);");
		}

		// Called by SQLiteOpenHelper when the database on the device has an
		// older version. Below 25 all tables are recreated, otherwise the
		// ispublic columns are added.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Every version before 25 loses all stored rows: all five tables are dropped and
			// rebuilt by onCreate.
			if (oldVersion < 25) {				
				db.execSQL("DROP TABLE attachupload");
				db.execSQL("DROP TABLE forms");
				db.execSQL("DROP TABLE errors");
				db.execSQL("DROP TABLE messages");
				db.execSQL("DROP TABLE reports");
				onCreate(db);
			} else if (oldVersion < 26 && newVersion == 26) {
				// Only a stored version of 25 reaches this branch. The NOT NULL column needs
				// DEFAULT 0 so that existing rows get a value when it is added.
				String attchPublicUp = "ALTER TABLE attachupload ADD COLUMN ispublic integer DEFAULT 0 NOT NULL";
				String reportPublicUp = "ALTER TABLE reports ADD COLUMN ispublic integer DEFAULT 0 NOT NULL";
				db.execSQL(attchPublicUp);
				db.execSQL(reportPublicUp);
			}

		}

	}

	// Instance of SQLiteOpenHelper sub-class.
	private static DatabaseHelper helper;

	public static void init(Context context) {
		// Later calls keep the first helper, so the Context passed first is the one the static
		// field keeps referencing.
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
	}

	/**
	 * Deletes the report's row for attachname, then counts what is left for rid. Returns -1 on any exception,
	 * 2 when the report has no attachments left, otherwise 1.
	 */
	public static int removeAttachment(String rid, String fileName) {
		int result = -1;
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			// Deleting zero rows is not an error; the count below still decides the result.
			db.delete("attachupload", "attachname=? and rid=?", new String[] { fileName, rid });

			Cursor mCount = db.rawQuery("select count(_id) from attachupload where rid=?", new String[] { rid });
			mCount.moveToFirst();

			// Example: for a report with three attachments, the first two removals return 1, and
			// the third returns 2 because count is then 0.
			int count = mCount.getInt(0);
			mCount.close();

			// if there are no more attachments for this report, then reset
			// report status
			if (count == 0) {
				ContentValues cv = new ContentValues();
				cv.put("rstatus", "uploaded");
				// attachupload.rid holds the same token that updateReportUpload writes into
				// reports.riid, which is how an attachment row finds its report.
				db.update("reports", cv, "riid=?", new String[] { rid });
				result = 2;
			} else {
				result = 1;
			}

		} catch (Exception e) {
		}

		// The result stays -1 if the delete, the count or the update threw.
		return result;
	}

	public static void dropTable(String tableName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// IF EXISTS makes dropping an absent table a no-op.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	public static Cursor runQuery(String sql) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The caller owns the returned Cursor and must close it.
		return db.rawQuery(sql, null);
	}

	public static Cursor listTables() {
		SQLiteDatabase db = helper.getWritableDatabase();
		String selectQuery = "SELECT name FROM SQLITE_MASTER where type='table'";

		Cursor c = null;

		try {
			c = db.rawQuery(selectQuery, null);
			// The Cursor comes back already on its first row. A null return means the query threw.
			if (c != null)
				c.moveToFirst();
		} catch (SQLException se) {
			se.printStackTrace();
		}

		return c;
	}

	/**
	 * 查询日志记录 (etype=0)
	 */
	public static Cursor queryLogEntries() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns only log lines; rows written by insertError have etype 1 and are not included.
		return db.query("errors", new String[] { "errtxt" }, "etype=0", null, null, null, null);
	}

	/**
	 * 读取待上传的图片附件
	 */
	public static void loadPendingUploads(List<PendingUpload> pending) {
		// The list is cleared first, so on a failure the caller gets an empty or partly filled
		// list instead of an exception.
		pending.clear();

		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			Cursor c = db.rawQuery("select rid,attachname,s3url,ispublic from attachupload", null);

			if (c.moveToFirst()) {
				do {
					PendingUpload fr = new PendingUpload();
					fr.reportId = c.getString(0);
					// filePath comes from the attachname column and uploadUrl from s3url;
					// uploadData uploads filePath to uploadUrl.
					fr.filePath = c.getString(1);
					// uploadUrl comes straight from s3url, which updateAttachUrl can replace after
					// a failed upload.
					fr.uploadUrl = c.getString(2);
					fr.isPublic = c.getInt(3);

					pending.add(fr);

				} while (c.moveToNext());
			}

			c.close();
		} catch (Exception e) {

		}

	}

	public static boolean loadReportsByStatus(List<PendingReport> pending, String status) {
		// The list is cleared even when the query later fails.
		pending.clear();

		SQLiteDatabase db = helper.getWritableDatabase();

		// Becomes true only when the query and the full iteration finished. False can leave a
		// partial list.
		boolean result = false;

		try {
			Cursor c = db.rawQuery("select rid,filename,formname,attachs,riid,s3url,fid,ispublic from reports where rstatus=?", new String[] { status });

			if (c.moveToFirst()) {
				do {
					PendingReport sr = new PendingReport();
					sr.reportId = c.getInt(0);
					sr.fileName = c.getString(1);
					sr.formName = c.getString(2);
					sr.attachments = c.getString(3);
					// jsonName holds riid, the report token that attachment rows use as their rid.
					sr.jsonName = c.getString(4);					
					// A null s3url becomes an empty string, so callers always get a non-null
					// string.
					sr.s3Url = (c.isNull(5) ? "" : c.getString(5));
					sr.formId = c.getInt(6);
					sr.isPublic = c.getInt(7);
					pending.add(sr);

				} while (c.moveToNext());
			}

			c.close();
			result = true;

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Update the upload data of a report by its row id.
	 */
	public static long updateReportUpload(String token, int rid, String s3Url, String status, int isPublic) {

		ContentValues cv = new ContentValues();
		cv.put("riid", token);
		cv.put("s3url", s3Url);
		cv.put("rstatus", status);
		cv.put("ispublic", isPublic);
		long l = -1;

		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			// rid is an int and is placed in the where clause directly. The method returns the
			// rows changed: 0 if no report has that rid, and -1 if the update threw.
			l = db.update("reports", cv, "rid=" + rid, null);
		} catch (Exception e) {
		}

		return l;

	}

	public static long insertAttachUpload(String token, String reportName, String attachName, String s3Url, int isPublic) {
		ContentValues cv = new ContentValues();
		// Here rid stores the report token that matches reports.riid, not the integer reports.rid.
		cv.put("rid", token);
		cv.put("filename", reportName);
		cv.put("attachname", attachName);
		cv.put("s3url", s3Url);
		cv.put("ispublic", isPublic);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.insert("attachupload", null, cv);
	}

	/**
	 * Insert a pending report upload into the database.
	 * 
	 * @param attachsXML
	 *            - serialised list of attachments
	 * @param filename
	 *            - filename of report on flash. 本地报告名称
	 */

	public static long insertReport(String status, String formname, String identifier, String filename, String date, String attachsXML,
			int formId) {
		// ispublic takes its column default 0, and riid and s3url stay null until
		// updateReportUpload fills them.
		ContentValues cv = new ContentValues();
		cv.put("rstatus", status);
		cv.put("formname", formname);
		cv.put("identifier", identifier);
		cv.put("filename", filename);
		cv.put("rdate", date);
		cv.put("attachs", attachsXML); // 上传附件列表
		cv.put("fid", formId);

		SQLiteDatabase db = helper.getWritableDatabase();
		return db.insert("reports", null, cv);
	}

	/**
	 * Insert an error into the database.
	 */
	public static long insertError(String errormessage) {
		ContentValues cv = new ContentValues();
		cv.put("errtxt", errormessage);
		// etype 1 marks an error. insertLogEntry writes to the same table with etype 0.
		cv.put("etype", 1);
		SQLiteDatabase db = helper.getWritableDatabase();

		return db.insert("errors", null, cv);

	}

	public static long insertLogEntry(String errormessage) {
		ContentValues cv = new ContentValues();
		cv.put("errtxt", errormessage);
		cv.put("etype", 0);
		SQLiteDatabase db = helper.getWritableDatabase();

		return db.insert("errors", null, cv);

	}

	public static int deleteLogEntries() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes only log lines; error rows remain.
		return db.delete("errors", "etype=0", null);
	}

	public static int deleteErrorsByText(String message) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("errors", "errtxt=?", new String[] { message });
	}

	public static boolean deleteAttachmentsByFile(String filePath) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Matches the filename column, which insertAttachUpload fills with the report name, so
		// every attachment row of that report is removed.
		int i = db.delete("attachupload", "filename=?", new String[] { filePath });
		return i > 0;
	}

	/** Insert a message into the Inbox of the database. */
	public static long insertMessage(String mdate, String msubject, String msender, String mdata) {
		ContentValues cv = new ContentValues();
		cv.put("mdate", mdate);
		cv.put("msubject", msubject);
		cv.put("msender", msender);
		cv.put("mdata", mdata);
		// New messages start unread with 0; markMessageRead sets the value to 1.
		cv.put("read", 0);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.insert("messages", null, cv);
	}

	/**
	 * 按 mid 倒序查询消息
	 */
	public static Cursor queryMessages() {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.query("messages", new String[] { "mid", "mdate", "msender", "msubject", "mdata", "read" }, null, null, null, null, "mid DESC");
	}

	/**
	 * 置为message已读
	 * 
	 * @param mid
	 */
	public static void markMessageRead(int mid) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update("messages", cv, "mid=" + mid, null);
	}

	public static long deleteMessage(int mid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("messages", "mid=" + mid, null);
	}

	/**
	 * 查询当前报告
	 */
	public static Cursor queryReports() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// rdate is a text column, so newest-first ordering compares the dates as strings.
		return db.query("reports", new String[] { "rid", "rstatus", "formname", "identifier", "filename", "rdate", "fid" }, null, null, null, null, "rdate DESC");
	}

	/** Count the number of reports in database. */
	public static int countReports() {
		int i = -1;

		SQLiteDatabase db = helper.getWritableDatabase();
		String q = "SELECT COUNT(*) FROM reports";
		try {
			Cursor mCount = db.rawQuery(q, null);
			// COUNT(*) always yields one row, so an empty table gives 0. The result is -1 only
			// when the query threw.
			mCount.moveToFirst();

			i = mCount.getInt(0);
			mCount.close();
		} catch (Exception e) {
			i = -1;
		}

		return i;
	}

	public static int deleteReportByFile(String fileName) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("reports", "filename=?", new String[] { fileName });
	}

	/**
	 * 查询错误记录 (etype=1)
	 */
	public static Cursor queryErrors() {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.query("errors", new String[] { "errtxt" }, "etype=1", null, null, null, null);
	}

	public static boolean clearForms() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns false when the table was already empty.
		int i = db.delete("forms", null, null);
		return i > 0;
	}

	/**
	 * 将报告标记为已发送
	 * 
	 * @param filename
	 */
	public static void markReportSent(String filename) {
		ContentValues cv = new ContentValues();
		cv.put("rstatus", "sent");
		SQLiteDatabase db = helper.getWritableDatabase();
		// Setting the status to sent ends the retries, because retryPendingUploads loads only
		// reports whose status is "uploaded".
		db.update("reports", cv, "filename=?", new String[] { filename });
	}

	/**
	 * 更新报告的状态、日期、标识和附件
	 */
	public static void updateReportStatus(String filename, String status, String clientid, String rdate, String attachs) {
		ContentValues cv = new ContentValues();
		cv.put("rstatus", status);
		cv.put("rdate", rdate);
		cv.put("identifier", clientid);
		cv.put("attachs", attachs);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update("reports", cv, "filename=?", new String[] { filename });
	}

	/**
	 * 根据 rid 和附件名修改图片的远程地址
	 * @param rid
	 * @param aname
	 *            -attachment name
	 * @param imgurl
	 *            - imgurl on server
	 */
	public static int updateAttachUrl(String rid, String aname, String imgurl) {
		int i = -1;

		ContentValues cv = new ContentValues();
		cv.put("s3url", imgurl); 
		SQLiteDatabase db = helper.getWritableDatabase();
		String q = "rid=? AND attachname=?";
		try {
			// Returns the rows changed, 0 when no attachment matches, or -1 when the update
			// throws.
			i = db.update("attachupload", cv, q, new String[] { rid, aname });
		} catch (Exception e) {
		}

		return i;

	}

	/**
	 * 根据 riid 修改报告的远程地址
	 * @param jsonname
	 * @param imgurl
	 *            - url on server
	 */
	public static int updateReportUrl(String jsonname, String imgurl) {
		int i = -1;
		ContentValues cv = new ContentValues();
		cv.put("s3url", imgurl);
		String q = "riid=?";
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			i = db.update("reports", cv, q, new String[] { jsonname });
		} catch (Exception e) {
		}

		return i;

	}

	public static String buildStatusSummary() {
		StringBuilder sb = new StringBuilder("");

		SQLiteDatabase db = helper.getWritableDatabase();
		// Example: two report tokens with three and one pending images give
		// ReportsInFlight:2,ImagesPending:4 followed by a newline.
		String query = "SELECT COUNT(DISTINCT(rid)) as cc, COUNT(attachname) as ccc FROM attachupload";

		int reportCount = 0;
		int imageCount = 0;

		try {
			Cursor mCount = db.rawQuery(query, null);
			mCount.moveToFirst();

			reportCount = mCount.getInt(0);
			imageCount = mCount.getInt(1);
			mCount.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the query throws, both counts stay 0 and the summary keeps the same shape.
		sb.append("ReportsInFlight:");
		sb.append(reportCount);
		sb.append(",");

		sb.append("ImagesPending:");
		sb.append(imageCount);
		sb.append("\n");

		return sb.toString();
	}

	public static long insertForm(FormRecord fr) {
		ContentValues cv = new ContentValues();
		cv.put("fid", fr.formId);
		cv.put("guid", fr.guid);
		cv.put("fname", fr.formName);// 表单名称
		cv.put("ftype", fr.formType);
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.insert("forms", null, cv);
	}

	public static FormRecord findForm(int fid) {

		FormRecord fr = null;

		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Columns are read by position, which relies on the fid, guid, fname, ftype order
			// created in onCreate.
			Cursor c = db.rawQuery("select * from forms where fid=" + fid, null);

			if (c.moveToFirst()) {
				fr = new FormRecord();
				fr.formId = c.getInt(0);
				fr.guid = c.getString(1);
				fr.formName = c.getString(2);
				fr.formType = c.getInt(3);
			}

			c.close();

		} catch (Exception e) {
		}

		// Returns null when no row has that fid or when the query threw.
		return fr;
	}

	public static void loadForms(List<FormRecord> recordsList) {
		recordsList.clear();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("select * from forms", null);

			if (c.moveToFirst()) {
				do {
					int formType = c.getInt(3);

					// Forms of type 2 are left out of the list, but findForm still returns them.
					if (formType != 2) {
						FormRecord fr = new FormRecord();
						fr.formId = c.getInt(0);
						fr.guid = c.getString(1);
						fr.formName = c.getString(2);
						fr.formType = formType;

						recordsList.add(fr);
					}

				} while (c.moveToNext());
			}

			c.close();

		} catch (Exception e) {
		}
	}

}
