package app.fieldreport;

public class SubmissionRecord {

	public String title;

	public String label;

	public String subject;

	public String date;

	public String sender;

	public String body;

	public boolean read;

	public String token;

	public String url;

	public String fileName;

	public String status;

	/**
	 * Both counters start at zero; timestamp stays null until set.
	 */
	public int attempts = 0;

	public Long timestamp;
	
	public int errorCount = 0;

}
