/*
 * Imports XML rows into a SQLite table named by the caller, working as a SAX handler. The child
 * elements of each row element are collected into an ordered map from column name to trimmed text.
 * When a row element ends, the first row creates the table if it does not exist and compiles an
 * insert, and each row then binds its values by position and inserts them. Rows that throw are
 * counted, and the end of the data element closes the database and raises a SAXException if any
 * row failed.
 */
package app.fieldreport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTableImporter extends DefaultHandler {
	private Context context;

	/**
	 * Insertion order gives the column order, both for the create statement and for the positional
	 * binds.
	 */
	private LinkedHashMap values = new LinkedHashMap();
	private String tableName;
	private StringBuilder currentText;
	private String currentElement;
	private boolean collecting = false;
	/**
	 * Set only after a successful insert, so if the first row fails, the next row repeats the
	 * table check and the statement setup.
	 */
	private boolean rowInserted = false;
	private int failedRows = 0;
	private StringBuilder columnsBuffer = new StringBuilder();
	private ReportDatabase.DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;

	public XmlTableImporter(Context context, String tn) {
		this.context = context;
		this.tableName = tn;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may split a text into several chunks; only the whole text is trimmed, so
		// spaces at chunk boundaries stay.
		String ns = new String(ch, start, length);
		if(collecting){
			currentText.append(ns);
			values.put(currentElement, currentText.toString().trim());
		}
		super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text after an element's end belongs to no column.
		collecting = false;
		if(localName.equalsIgnoreCase(tableName)){
			try {
				if(!rowInserted){
					if(database == null){
						dbHelper = new ReportDatabase.DatabaseHelper(this.context);
						database = dbHelper.getWritableDatabase();
					}

					String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
					Cursor cursor = database.rawQuery(sql, new String[]{tableName});
					cursor.moveToFirst();
					int existingTableCount = cursor.getInt(0);
					cursor.close();

					if(existingTableCount <= 0){
						StringBuilder createSql = new StringBuilder();
						createSql.append("create table ").append(quoteIdentifier(tableName)).append(" (");
						// Columns come from the first row's child elements, all as text not null;
						// for example, <name>Ann</name><age>30</age> gives the columns "name" and
						// "age".
						Object[] cols = values.keySet().toArray();
						for (int iCol = 0; iCol < cols.length; iCol++) {
							createSql.append(quoteIdentifier(cols[iCol].toString())).append(" text not null,");
						}
						createSql.deleteCharAt(createSql.length() - 1).append(");");
						SQLiteStatement stmt = database.compileStatement(createSql.toString());
						stmt.execute();
					}

					/* prepare the insert statement */
					columnsBuffer.setLength(0);
					Object[] cols2 = values.keySet().toArray();
					for (int iCol = 0; iCol < cols2.length; iCol++) {
						columnsBuffer.append("?,");
					}
					columnsBuffer = columnsBuffer.deleteCharAt(columnsBuffer.length() - 1);
					insertStatement = database.compileStatement("INSERT INTO "
							+ quoteIdentifier(tableName) + " VALUES(" + columnsBuffer.toString() + ")");
				}

				insertStatement.clearBindings();
				Object[] cols3 = values.keySet().toArray();
				for (int iCol = 0; iCol < cols3.length; iCol++) {
					// Values are bound by position in element order, not by column name; a row
					// with more values than the statement has slots throws and is counted as
					// failed.
					insertStatement.bindString(iCol + 1, (String)values.get(cols3[iCol]));
				}
				insertStatement.executeInsert();

				/* clean */
				values.clear();
				rowInserted = true;
			} catch (Exception e) {
				e.printStackTrace();
				values.clear();
				failedRows++;
			}

		} else if(localName.equalsIgnoreCase("data")){
			// dbHelper and database are open only when a row ended earlier.
			if(dbHelper != null){
				dbHelper.close();
				database.close();
			}
			// The caller learns that the table is incomplete.
			if(failedRows > 0) throw new SAXException(failedRows + " rows of " + tableName + " not stored");
		}
		super.endElement(uri, localName, qName);
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any quote inside it, so my"col becomes
		// "my""col" and stays usable as an SQL identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		// The row and data elements are containers, not columns.
		if(localName.equalsIgnoreCase(tableName) || localName.equalsIgnoreCase("data")){
			collecting = false;
		} else {
			collecting = true;
			currentElement = localName;
			currentText = new StringBuilder();
			// An empty element still gives its column, as an empty value.
			values.put(currentElement, "");
		}
		super.startElement(uri, localName, qName, attr);
	}
}
