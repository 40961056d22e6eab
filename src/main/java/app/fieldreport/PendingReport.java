package app.fieldreport;

/**
 * A report row loaded by ReportDatabase.loadReportsByStatus for upload.
 */
public class PendingReport {

	public int reportId;

	public String fileName;

	public String formName;

	/**
	 * Comma-separated paths of the report's photos.
	 */
	public String attachments;

	/**
	 * The riid token the server gave the report.
	 */
	public String jsonName;

	public String s3Url;

	public int formId;

	public int isPublic;

}
