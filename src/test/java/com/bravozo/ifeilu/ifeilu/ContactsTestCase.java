package com.bravozo.ifeilu.ifeilu;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base of the contacts tab's tests: the phone's contacts provider, which Robolectric lacks, holding the rows a test
 * puts in (one table of data rows, as ContactsContract.Data shows them), and the taps a user makes on lists.
 */
public abstract class ContactsTestCase extends AppTestCase {
	protected static final String PHONE = "13800000001";
	protected PhoneContacts contacts;

	/** The phone's contacts: data rows with their contact, name, kind and data1..data5. */
	public static class PhoneContacts extends ContentProvider {
		private final SQLiteDatabase db = SQLiteDatabase.create(null);
		private int lastId;

		@Override
		public boolean onCreate() {
			db.execSQL("create table data (_id integer primary key, contact_id text, display_name text,"
					+ " mimetype text, data1 text, data2 text, data3 text, data4 text, data5 text)");
			return true;
		}

		/** Adds a contact with one mobile number; returns its contact id. */
		public String add(String name, String number) {
			String id = String.valueOf(++lastId);
			put(id, name, Phone.CONTENT_ITEM_TYPE, number, "2");
			return id;
		}

		/** Adds a data row of this kind to a contact: data1, data2, ... in order. */
		public void put(String contactId, String name, String mimetype, String... data) {
			ContentValues row = new ContentValues();
			row.put("contact_id", contactId);
			row.put("display_name", name);
			row.put("mimetype", mimetype);
			for (int i = 0; i < data.length; i++)
				row.put("data" + (i + 1), data[i]);
			db.insert("data", null, row);
		}

		private String table(Uri uri) {
			String path = uri.getPath();
			if (path.startsWith("/data/phones"))
				return "(select *, contact_id as raw_contact_id from data where mimetype = '" + Phone.CONTENT_ITEM_TYPE
						+ "')";
			if (path.startsWith("/contacts"))
				return "(select contact_id as _id, display_name from data group by contact_id)";
			return "data";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query(table(uri), projection, selection, args, null, null, sort);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("data", selection, args);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Starts the backend replacement, logs in and installs the phone's contacts provider. The screen is in touch
	 * mode, as a phone is that its user taps.
	 */
	protected void loggedIn() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		startServer();
		login(PHONE, "abc123");
		contacts = Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
	}

	/** The row view the list's adapter makes for this position. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a list row, as a user does. */
	protected static void tapRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Long-presses a list row. */
	protected static void longPressRow(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
				list.getAdapter().getItemId(position));
	}

	/** The text of a view inside a list row. */
	protected static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}
}
