/*
 * Backs the phone's contacts up to the test server as vCard and restores them through
 * BackVcfActivity, opened from the main screen's center tab. An in-memory SQLite contacts provider
 * is registered under the contacts authority, so the test's rows and the app's reads and writes
 * meet in one database. The first test seeds two contacts, backs up, swaps in a fresh provider
 * holding only a number-less Bob, restores, and checks that each column Alice carried comes back.
 * It also checks Bob's number joins his existing record and that SIP types map both ways. The
 * other tests cover a refused backup and a restore whose screen is destroyed mid-run.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.bravozo.ifeilu.ifeilu.AppTestCase;
import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.MainActivity;
import com.bravozo.ifeilu.ifeilu.db.DataBaseDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.backVcf.TypeHashMap;

/** Backing the phone's contacts up to the server as vCard, and restoring them. */
public class ContactsBackupTest extends AppTestCase {

	/**
	 * The phone's contacts provider, which Robolectric lacks, holding the rows the test and the app insert: raw
	 * contacts and their data rows (mimetype, data1..data10); a raw contact is its own contact, named by its
	 * StructuredName row.
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) opens an in-memory database, so each provider built by
		 * phoneContacts starts empty and its rows go with it when it is replaced.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("create table raw_contacts (_id integer primary key, deleted integer default 0, account_type,"
					+ " account_name, aggregation_mode)");
			db.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype, data1, data2,"
					+ " data3, data4, data5, data6, data7, data8, data9, data10, data11)");
			// Subquery giving a raw contact's name: the data1 of its StructuredName row, or null
			// when it has none; it serves as both display_name and sort_key.
			String name = "(select data1 from data n where n.raw_contact_id = r._id and n.mimetype = '"
					+ StructuredName.CONTENT_ITEM_TYPE + "')";
			// Each raw contact is its own contact, so _id and contact_id are equal, which the
			// entities join below relies on.
			db.execSQL("create view contacts as select _id, _id as contact_id, deleted, " + name + " as display_name, "
					+ name + " as sort_key from raw_contacts r");
			// Every data row gets its contact's display_name, the column dataOf filters on.
			db.execSQL("create view entities as select d.*, c.contact_id, c.display_name from data d"
					+ " join contacts c on c._id = d.raw_contact_id");
			return true;
		}

		/** Adds a contact with these data rows, each {mimetype, data1, data2, ...}; returns its id. */
		long add(String[]... rows) {
			ContentValues contact = new ContentValues();
			contact.put("deleted", 0);
			long id = db.insert("raw_contacts", null, contact);
			for (String[] row : rows) {
				ContentValues values = new ContentValues();
				values.put("raw_contact_id", id);
				values.put("mimetype", row[0]);
				// row[i] goes to column data<i>, so {mimetype, "a", "b"} fills data1 = "a" and
				// data2 = "b"; the table has columns only up to data11.
				for (int i = 1; i < row.length; i++)
					values.put("data" + i, row[i]);
				db.insert("data", null, values);
			}
			return id;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			// /contacts and /raw_contacts both read the contacts view, /data/phones reads only
			// phone rows, and any other path, RawContactsEntity's included, reads every row of
			// entities.
			String table = path.equals("/contacts") || path.equals("/raw_contacts") ? "contacts"
					: path.equals("/data/phones") ? "(select * from entities where mimetype = '"
							+ Phone.CONTENT_ITEM_TYPE + "')" : "entities";
			return db.query(table, projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// /raw_contacts inserts a raw contact, any other path a data row; the answer is the
			// requested uri with the new row id appended.
			return ContentUris.withAppendedId(uri, db.insert(uri.getPath().equals("/raw_contacts") ? "raw_contacts" : "data",
					null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates go to the data table whatever the uri, with the caller's selection deciding
			// the rows.
			return db.update("data", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes remove nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private Contacts phoneContacts() {
		// Registers a new, empty provider under ContactsContract.AUTHORITY; the restore test calls
		// this again to empty the phone.
		return Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
	}

	private static String[] name(String name) {
		// StructuredName row with the name as both data1 (display name) and data2 (given name).
		return new String[] { StructuredName.CONTENT_ITEM_TYPE, name, name };
	}

	private String dataOf(String name, String mimetype, String column) {
		// Reads one column from the first data row of the given mimetype belonging to the contact
		// with that display name; null when no row matches.
		Cursor c = app.getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI, new String[] { column },
				"display_name = ? and mimetype = ?", new String[] { name, mimetype }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private BackVcfActivity openBackup() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The center tab is tapped and the looper drained so its page is in place before its
		// backup entry is tapped.
		main.findViewById(R.id.tab_item_center).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.my_center_backVcf).performClick();
		return Robolectric.buildActivity(BackVcfActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void backupIsRestoredIntoTheEmptiedPhone() throws Exception {
		startServer();
		login("13800000001", "abc123");
		Contacts contacts = phoneContacts();
		// Values sit at their data<n> positions: the postal row puts street in data4, city in
		// data7 and postcode in data9, and the organization row puts the title in data4.
		contacts.add(name("Alice"), new String[] { Phone.CONTENT_ITEM_TYPE, "13900000011", "2" },
				new String[] { SipAddress.CONTENT_ITEM_TYPE, "alice@sip.example.com" },
				new String[] { Relation.CONTENT_ITEM_TYPE, "Bob", "6" },
				new String[] { StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St Springfield", "1", null, "1 Main St",
						null, null, "Springfield", null, "12345" },
				new String[] { Organization.CONTENT_ITEM_TYPE, "Acme;Intl", "1", null, "Manager", "Sales;Asia" });
		contacts.add(name("Bob"), new String[] { Phone.CONTENT_ITEM_TYPE, "13900000022", "2" });
		BackVcfActivity backup = openBackup();
		backup.findViewById(R.id.backVcf).performClick();
		waitFor("backed up", () -> "备份成功".equals(ShadowToast.getTextOfLatestToast()));

		// The phone loses its contacts but Bob, who lost his number.
		contacts = phoneContacts();
		// The fresh provider leaves the phone with only Bob, who has a name row and no number.
		long bob = contacts.add(name("Bob"));
		Dialog backingUp = ShadowProgressDialog.getLatestDialog();
		backup.findViewById(R.id.reductionVcf).performClick();
		// The backup's progress dialog is still the newest; the looper is drained until a
		// different dialog appears, bounded at 100000 rounds.
		for (int i = 0; i < 100000 && ShadowProgressDialog.getLatestDialog() == backingUp; i++)
			shadowOf(Looper.getMainLooper()).idle(); // the progress dialog is up before the download ends
		// The restore counts as done once Alice's number is found in the app's own database.
		waitFor("restored", () -> DataBaseDataManager.getInstance(app).getSearchLocalPhone("13900000011").getCount() == 1);

		// the backup writes numbers formatted, e.g. 1-390-000-0022
		assertEquals("13900000022", dataOf("Bob", Phone.CONTENT_ITEM_TYPE, "data1").replace("-", ""));
		// Bob's restored number joins the Bob already on the phone instead of a second Bob.
		assertEquals(String.valueOf(bob), dataOf("Bob", Phone.CONTENT_ITEM_TYPE, "raw_contact_id"));
		assertEquals("13900000011", dataOf("Alice", Phone.CONTENT_ITEM_TYPE, "data1").replace("-", ""));
		assertEquals("alice@sip.example.com", dataOf("Alice", SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS));
		assertEquals("Bob", dataOf("Alice", Relation.CONTENT_ITEM_TYPE, Relation.NAME));
		assertEquals("6", dataOf("Alice", Relation.CONTENT_ITEM_TYPE, Relation.TYPE));
		assertEquals("1", dataOf("Alice", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE));
		assertEquals("1 Main St", dataOf("Alice", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET));
		assertEquals("Springfield", dataOf("Alice", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY));
		assertEquals("12345", dataOf("Alice", StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.POSTCODE));
		assertEquals("Manager", dataOf("Alice", Organization.CONTENT_ITEM_TYPE, Organization.TITLE));
		// the vCard's SIP types map both ways
		assertEquals("2", new TypeHashMap().getType("sip", "WORK"));
		assertEquals("HOME", new TypeHashMap().getTypeString("sip", 1));
	}

	@Test
	public void backupRefusedByTheServerIsReported() throws Exception {
		startServer();
		login("13800000001", "abc123");
		// A session id the server does not hold makes it refuse the upload, which the screen
		// reports by toast.
		IfeiluPreference.getInstance(app).putSessionId("expired");
		phoneContacts().add(name("Alice"), new String[] { Phone.CONTENT_ITEM_TYPE, "13900000011", "2" });
		BackVcfActivity backup = openBackup();
		backup.findViewById(R.id.backVcf).performClick();
		waitFor("refused", () -> "备份失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void restoreLeftMidwayShowsNoDialogOnTheClosedScreen() throws Exception {
		startServer();
		login("13800000001", "abc123");
		phoneContacts().add(name("Bob"), new String[] { Phone.CONTENT_ITEM_TYPE, "13900000022", "2" });
		ActivityController<BackVcfActivity> screen = Robolectric.buildActivity(BackVcfActivity.class).setup();
		// Dialogs shown so far, so the restore's own dialog can be detected as an increase.
		int shown = ShadowDialog.getShownDialogs().size();
		screen.get().findViewById(R.id.reductionVcf).performClick();
		// One message at a time, so the thread's later messages are still queued when the restore's dialog is up.
		for (int i = 0; i < 100000 && ShadowDialog.getShownDialogs().size() == shown; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The count now includes the restore's dialog; after the screen is destroyed it must not
		// grow.
		shown = ShadowDialog.getShownDialogs().size();
		screen.pause().stop().destroy(); // the user leaves while the thread restores
		// The restore still completes on its thread after the screen is gone; the idle that
		// follows delivers its queued messages, which must show no further dialog.
		waitFor("restored", () -> DataBaseDataManager.getInstance(app).getSearchLocalPhone("13900000022").getCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
