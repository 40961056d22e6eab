package app.fieldreport;

/**
 * Every field, including id and read, is held as a String.
 */
public class MessageRow {
	public String id;
	public String sender;
	public String subject;
	public String date;
	public String data;
	public String read;
}
