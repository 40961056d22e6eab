package app.fieldreport;

/**
 * Bean class for holding a form record. Used when dealing with Forms table in
 * database.
 */
public class FormRecord {

	public String guid;

	public int formId;

	public String formName;

	/**
	 * Forms with formType 2 are skipped by ReportDatabase.loadForms.
	 */
	public int formType;

}
