package app.fieldreport;

/**
 * One row of the Reports list, as ReportListAdapter shows it.
 */
public class ReportItem {

	public int sortOrder;

	public String status;

	public String title;

	public String date;

	public String identifier;

	public String file;

	/**
	 * The form id; the list's click handler reads it back as an Integer.
	 */
	public Integer id;

	public ReportItem(int sortOrder, String status, String title, String date, String identifier, String file, int id) {
		this.sortOrder = sortOrder;
		this.status = status;
		this.title = title;
		this.date = date;
		this.identifier = identifier;
		this.file = file;
		this.id = id;
	}
}
