/*
 * Holds one message's database columns as strings for the list; read is "0" for an unread message.
 */
package app.fieldreport;

public class MessageRow {
	public String id;
	public String sender;
	public String subject;
	public String date;
	public String data;
	public String read;

	public MessageRow(String id, String sender, String subject, String date, String data, String read) {
		this.id = id;
		this.sender = sender;
		this.subject = subject;
		this.date = date;
		this.data = data;
		this.read = read;
	}
}
