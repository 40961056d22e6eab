package app.fieldreport;

public class SubmissionRecord {

	public String userName;

	public String gcmId;

	public String passwordHash;

	public String bucket;

	public String account;

	public String accessToken;

	public boolean profilePicPending;

	public String aid;

	public String uid;

	public String fileName;

	public String connectKey;

	/**
	 * Both counters start at zero; expiry stays null until set.
	 */
	public int version = 0;

	public Long expiry;
	
	public int gcmIdSent = 0;

}
