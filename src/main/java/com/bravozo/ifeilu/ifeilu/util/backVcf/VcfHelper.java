/*
 * Writes contact records into the Android contacts provider, either as brand-new raw contacts
 * (Insert) or as extra and changed data rows on raw contacts that already exist (Update). Both
 * methods walk the input list and collect ContentProviderOperation objects for each contact. They
 * hand the pending list to applyBatch once it holds at least 400 operations or the last contact is
 * reached, then broadcast a "backVcf" intent carrying a progress percentage and clear the list.
 * The stored Context supplies both the ContentResolver and the broadcast channel, so it must stay
 * valid for the whole run.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state besides the Context, so each call to Update or Insert is independent apart from
 * what it writes to the provider.
 */
public class VcfHelper {

	/**
	 * Used for the ContentResolver in both methods, for the duplicate-phone query in Update and
	 * for sendBroadcast after every flushed batch.
	 */
	private Context context;

	public VcfHelper(Context context) {
		this.context = context;
	}

	/**
	 * Pairs contactList and raw_idList by index, so raw_idList must be at least as long as
	 * contactList, or get(i) throws. Nickname, note and organization are updated in place, matched
	 * by raw contact id plus mimetype; if the raw contact has no row of that mimetype, the update
	 * matches nothing and no row is created. Phone numbers are inserted only when absent from the
	 * device. IM, email, event, postal, website, relation and SIP entries are inserted with no
	 * check against existing rows.
	 */
	public void Update(List<ContactInfo> contactList, List<Integer> raw_idList) {

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		for (int i = 0; i < contactList.size(); i++) {
			ContactInfo info = contactList.get(i);
			// Converted to a String because withSelection takes its arguments as a String array.
			String raw_contact_id = raw_idList.get(i).toString();
			System.out.println(raw_contact_id);

			// The literal text "null" is treated the same as a real null or an empty string, so
			// none of the three writes a nickname.
			if (info.getNickName() != null && !"null".equals(info.getNickName())
					&& !"".equals(info.getNickName())) {
				ops.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
										+ "=?",
								new String[] { raw_contact_id,
										Nickname.CONTENT_ITEM_TYPE })
						.withValue(Nickname.NAME, info.getNickName()).build());
			}
			if (info.getNote() != null && !"null".equals(info.getNote())
					&& !"".equals(info.getNote())) {
				ops.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
										+ "=?",
								new String[] { raw_contact_id,
										Note.CONTENT_ITEM_TYPE })
						.withValue(Note.NOTE, info.getNote()).build());
			}

			ContactInfo.Organization org = info.getOrganization();
			// One update is issued if any of the three fields has content, and it writes all three
			// columns. A blank or null field therefore replaces whatever the row held, e.g.
			// company "Acme" with title null sets TITLE to null. getOrganization must not return
			// null here, or the field reads throw.
			if ((org.company != null && !"null".equals(org.company) && !""
					.equals(org.company))
					|| (org.title != null && !"null".equals(org.title) && !""
							.equals(org.title))
					|| (org.department != null && !"null"
							.equals(org.department) && !"".equals(org.department))) {
				ops.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
										+ "=?",
								new String[] { raw_contact_id,
										Organization.CONTENT_ITEM_TYPE })
						.withValue(Organization.COMPANY, org.company)
						.withValue(Organization.TITLE, org.title)
						.withValue(Organization.DEPARTMENT, org.department)
						.build());
			}

			// The size is read once before the loop, so the list must not change while operations
			// are being built.
			int phoneNumbers = info.getPhoneList().size();
			List<ContactInfo.PhoneInfo> phoneList = info.getPhoneList();
			// Fetched per contact, but it is the same resolver as the one used for applyBatch
			// below.
			ContentResolver mContentResolver = context.getContentResolver();
			for (int q = 0; q < phoneNumbers; q++) {
				String number = phoneList.get(q).number;
				// only numbers not yet stored on the device are added
				Cursor c1 = mContentResolver.query(Phone.CONTENT_URI,
						new String[] { Phone.NUMBER }, Phone.NUMBER
								+ " = ? ", new String[] { number }, null);
				// moveToFirst returns false on an empty cursor, so exists ends up false only when
				// no phone row anywhere on the device stores exactly this NUMBER string. The
				// comparison is a plain equality, so "555-1234" and "5551234" count as different
				// numbers.
				boolean exists = true;
				if (!c1.moveToFirst()) {
					exists = false;
					System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
				}
				// The query sees only committed rows, not inserts still waiting in ops. The same
				// number appearing twice before a flush is therefore inserted twice.
				c1.close();
				if (!exists) {
					ops.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
							.withValue(Phone.NUMBER,
									phoneList.get(q).number)
							.withValue(Phone.TYPE,
									phoneList.get(q).type)
							.build());
				}
			}

			int imNumbers = info.getImList().size();
			List<ContactInfo.Im> imList = info.getImList();
			// Every IM row gets the literal TYPE "3", while the entry's own type value goes into
			// PROTOCOL.
			for (int a = 0; a < imNumbers; a++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(Im.DATA, imList.get(a).imAdress)
						.withValue(Im.TYPE, "3")
						.withValue(Im.PROTOCOL, imList.get(a).type)
						.build());
			}

			int emailNumbers = info.getEmailList().size();
			List<ContactInfo.EmailInfo> emailList = info.getEmailList();
			for (int s = 0; s < emailNumbers; s++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(Email.DATA,
								emailList.get(s).email)
						.withValue(Email.TYPE,
								emailList.get(s).type)
						.build());
			}

			int eventNumbers = info.getEventList().size();
			List<ContactInfo.Event> eventList = info.getEventList();
			for (int d = 0; d < eventNumbers; d++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(Event.DATA,
								eventList.get(d).startDate)
						.withValue(Event.TYPE,
								eventList.get(d).type)
						.build());
			}

			int postalNumbers = info.getPostalAddressList().size();
			List<ContactInfo.StructuredPostal> postalList = info
					.getPostalAddressList();
			for (int f = 0; f < postalNumbers; f++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(StructuredPostal.STREET,
								postalList.get(f).street)
						.withValue(StructuredPostal.TYPE,
								postalList.get(f).type)
						.withValue(StructuredPostal.POBOX, postalList.get(f).pobox)
						.withValue(StructuredPostal.NEIGHBORHOOD, postalList.get(f).neighborhood)
						.withValue(StructuredPostal.CITY, postalList.get(f).city)
						.withValue(StructuredPostal.REGION, postalList.get(f).region)
						.withValue(StructuredPostal.POSTCODE, postalList.get(f).postCode)
						.withValue(StructuredPostal.COUNTRY, postalList.get(f).country)
						.build());
			}

			int websiteNumbers = info.getWebsiteList().size();
			List<ContactInfo.Website> webSiteList = info.getWebsiteList();
			for (int g = 0; g < websiteNumbers; g++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(Website.URL, webSiteList.get(g).url)
						.withValue(Website.TYPE, webSiteList.get(g).type)
						.build());
			}

			int relationNumbers = info.getRelatonList().size();
			List<ContactInfo.Relation> relationList = info.getRelatonList();
			for (int h = 0; h < relationNumbers; h++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(Relation.NAME, relationList.get(h).name)
						.withValue(Relation.TYPE, relationList.get(h).type)
						.build());
			}

			int sipNumbers = info.getSipAddressList().size();
			List<ContactInfo.SipAddress> sip = info.getSipAddressList();
			for (int k = 0; k < sipNumbers; k++) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
						.withValue(Data.RAW_CONTACT_ID, raw_contact_id)
						.withValue(SipAddress.SIP_ADDRESS,
								sip.get(k).sipAddress)
						.withValue(SipAddress.TYPE, sip.get(k).type).build());
			}

			// apply in batches and report progress after each one
			if (i == contactList.size() - 1 || ops.size() >= 400) {

				// The flush test runs only after a whole contact's operations are queued, so a
				// batch can pass 400: 398 pending plus a contact adding 5 gives 403. The Update
				// operations carry no back references, so splitting them across batches at contact
				// boundaries is harmless.
				try {
					// Any exception is logged and swallowed, and the loop moves on. The clear
					// below still runs, so the operations of a failed batch are dropped rather
					// than retried.
					context.getContentResolver().applyBatch("com.android.contacts",ops);
				} catch (Exception e) {
					Log.e("createContactEntry",
							"Exceptoin encoutered while updateing contact: "
									+ e);
				}
				// Prints a wall-clock timestamp to stdout at each flush, which gives a rough
				// timing trace of batch applications.
				System.out.println("update " + System.currentTimeMillis());
				Intent it = new Intent();
				it.setAction("backVcf");
				// Progress is i*90/size + 10, truncated by the int cast, so it starts near 10.
				// With 200 contacts, a flush at i=49 reports 32 (22.05 + 10). The final flush at
				// i=199 reports 99 (89.55 + 10).
				it.putExtra("progress", (int) (i * 90. / contactList.size() + 10));
				context.sendBroadcast(it);
				// Emptying the list ensures the next applyBatch does not re-run operations that
				// were already applied.
				ops.clear();
			}
		}
	}

	/**
	 * Each non-null contact becomes a new raw contact with null account type and name, plus one
	 * data row per field or list entry. Null entries are skipped, but the flush check still runs
	 * for their index, so a null last element still flushes whatever is pending.
	 */
	public void Insert(List<ContactInfo> infoList) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < infoList.size(); i++) {
			ContactInfo info = infoList.get(i);
			if (info != null) {
				Uri uri = ContactsContract.Data.CONTENT_URI;
				// Records where this contact's RawContacts insert will sit in the current list.
				// The data rows use withValueBackReference to this index, so their raw_contact_id
				// is filled from that insert's result inside the same applyBatch. Example: if the
				// previous contact queued 5 operations, this index is 5. Batches are flushed only
				// between contacts so that a contact's back references never point into another
				// batch.
				int rawContactInsertIndex = operations.size();
				// Same column names as Data.RAW_CONTACT_ID and Data.MIMETYPE, written as plain
				// strings for the back-referenced inserts below.
				String RAW_CONTACT_ID = "raw_contact_id";
				// AGGREGATION_MODE_DISABLED stops the provider from merging the new raw contact
				// into an existing contact, so each imported record stays a separate contact.
				operations
						.add(ContentProviderOperation
								.newInsert(ContactsContract.RawContacts.CONTENT_URI)
								.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
								.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
								.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
								.build());
				// A structured-name row is always added, with every name column written even when
				// its value is null. getStructuredName must not return null.
				ContactInfo.StructuredName structureName = info.getStructuredName();
				String MIME_TYPE = "mimetype";
				operations
						.add(ContentProviderOperation
								.newInsert(uri)
								.withValueBackReference(RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(MIME_TYPE,
										StructuredName.CONTENT_ITEM_TYPE)
								.withValue(StructuredName.DISPLAY_NAME,
										structureName.displayName)
								.withValue(StructuredName.GIVEN_NAME,
										structureName.giveName)
								.withValue(StructuredName.FAMILY_NAME,
										structureName.familyName)
								.withValue(StructuredName.PREFIX,
										structureName.prefix)
								.withValue(StructuredName.MIDDLE_NAME,
										structureName.middleName)
								.withValue(StructuredName.SUFFIX,
										structureName.suffix)
								.withValue(StructuredName.PHONETIC_GIVEN_NAME,
										structureName.phoneticGivenName)
								.withValue(StructuredName.PHONETIC_MIDDLE_NAME,
										structureName.phoneticMiddleName)
								.withValue(StructuredName.PHONETIC_FAMILY_NAME,
										structureName.phoneticFamilyName)
								.withValue(StructuredName.FULL_NAME_STYLE,
										structureName.fullNameStyle)
								.withValue(
										StructuredName.PHONETIC_NAME_STYLE,
										structureName.phoneticNameStyle).build());

				if (info.getNickName() != null
						&& !"null".equals(info.getNickName())
						&& !"".equals(info.getNickName())) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Nickname.CONTENT_ITEM_TYPE)
									.withValue(Nickname.NAME,
											info.getNickName()).build());
				}

				if (info.getNote() != null && !"null".equals(info.getNote())
						&& !"".equals(info.getNote())) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Note.CONTENT_ITEM_TYPE)
									.withValue(Note.NOTE, info.getNote())
									.build());
				}

				ContactInfo.Organization org = info.getOrganization();
				// These three normalisations rewrite fields on the caller's Organization object,
				// turning null or "null" into "". After this, the check below in effect inserts a
				// row only when at least one field is non-empty. Example: company "null" with
				// title "Engineer" becomes company "" and title "Engineer", and the row is
				// inserted.
				if (org.company == null || "null".equals(org.company)) {
					org.company = "";
				}
				if (org.title == null || "null".equals(org.title)) {
					org.title = "";
				}
				if (org.department == null || "null".equals(org.department)) {
					org.department = "";
				}
				if ((org.company != null && !"null".equals(org.company) && !""
						.equals(org.company))
						|| (org.title != null && !"null".equals(org.title) && !""
								.equals(org.title))
						|| (org.department != null && !"null"
								.equals(org.department) && !""
								.equals(org.department))) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Organization.CONTENT_ITEM_TYPE)
									.withValue(Organization.COMPANY,
											org.company)
									.withValue(Organization.TITLE, org.title)
									.withValue(Organization.DEPARTMENT,
											org.department).build());
				}
				// Unlike Update, phones are inserted here without querying for numbers already
				// stored on the device.
				int phoneNumbers = info.getPhoneList().size();
				List<ContactInfo.PhoneInfo> phoneList = info.getPhoneList();
				for (int q = 0; q < phoneNumbers; q++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER,
											phoneList.get(q).number)
									.withValue(Phone.TYPE,
											phoneList.get(q).type).build());
				}

				// As in Update, each IM row gets TYPE "3", and the entry's type is stored as
				// PROTOCOL.
				int imNumbers = info.getImList().size();
				List<ContactInfo.Im> imList = info.getImList();
				for (int a = 0; a < imNumbers; a++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE, Im.CONTENT_ITEM_TYPE)
									.withValue(Im.DATA, imList.get(a).imAdress)
									.withValue(Im.TYPE, "3")
									.withValue(Im.PROTOCOL,
											imList.get(a).type)
									.build());
				}

				int emailNumbers = info.getEmailList().size();
				List<ContactInfo.EmailInfo> emailList = info.getEmailList();
				for (int s = 0; s < emailNumbers; s++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Email.CONTENT_ITEM_TYPE)
									.withValue(Email.DATA,
											emailList.get(s).email)
									.withValue(Email.TYPE,
											emailList.get(s).type).build());
				}

				int eventNumbers = info.getEventList().size();
				List<ContactInfo.Event> eventList = info.getEventList();
				for (int d = 0; d < eventNumbers; d++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Event.CONTENT_ITEM_TYPE)
									.withValue(Event.DATA,
											eventList.get(d).startDate)
									.withValue(Event.TYPE,
											eventList.get(d).type).build());
				}

				// Each address writes all postal columns, including the ones that are null on the
				// entry.
				int postalNumbers = info.getPostalAddressList().size();
				List<ContactInfo.StructuredPostal> postalList = info
						.getPostalAddressList();
				for (int f = 0; f < postalNumbers; f++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											StructuredPostal.CONTENT_ITEM_TYPE)
									.withValue(
											StructuredPostal.STREET,
											postalList.get(f).street)
									.withValue(StructuredPostal.TYPE,
											postalList.get(f).type)
									.withValue(StructuredPostal.POBOX, postalList.get(f).pobox)
									.withValue(StructuredPostal.NEIGHBORHOOD, postalList.get(f).neighborhood)
									.withValue(StructuredPostal.CITY, postalList.get(f).city)
									.withValue(StructuredPostal.REGION, postalList.get(f).region)
									.withValue(StructuredPostal.POSTCODE, postalList.get(f).postCode)
									.withValue(StructuredPostal.COUNTRY, postalList.get(f).country).build());
				}

				int websiteNumbers = info.getWebsiteList().size();
				List<ContactInfo.Website> webSiteList = info.getWebsiteList();
				for (int g = 0; g < websiteNumbers; g++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Website.CONTENT_ITEM_TYPE)
									.withValue(Website.URL,
											webSiteList.get(g).url)
									.withValue(Website.TYPE,
											webSiteList.get(g).type).build());
				}

				int relationNumbers = info.getRelatonList().size();
				List<ContactInfo.Relation> relationList = info.getRelatonList();
				for (int h = 0; h < relationNumbers; h++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											Relation.CONTENT_ITEM_TYPE)
									.withValue(Relation.NAME,
											relationList.get(h).name)
									.withValue(Relation.TYPE,
											relationList.get(h).type).build());
				}

				// SIP entries are the last rows queued for this contact, so the flush test below
				// sees the contact's complete set of operations.
				int sipNumbers = info.getSipAddressList().size();
				List<ContactInfo.SipAddress> sip = info.getSipAddressList();
				for (int k = 0; k < sipNumbers; k++) {
					operations
							.add(ContentProviderOperation
									.newInsert(uri)
									.withValueBackReference(RAW_CONTACT_ID,
											rawContactInsertIndex)
									.withValue(MIME_TYPE,
											SipAddress.CONTENT_ITEM_TYPE)
									.withValue(SipAddress.SIP_ADDRESS,
											sip.get(k).sipAddress)
									.withValue(SipAddress.TYPE, sip.get(k).type)
									.build());
				}
			}
				// apply in batches and report progress after each one
				if (i == infoList.size() - 1 || operations.size() >= 400) {
					// Only RemoteException and OperationApplicationException are caught. Either
					// one is printed and the loop continues, and the batch, including its raw
					// contact inserts, is dropped when the list is cleared.
					try {
						context.getContentResolver().applyBatch(
								ContactsContract.AUTHORITY, operations);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
					// Timestamp to stdout per flushed batch, matching the one printed in Update.
					System.out.println("addContact " + System.currentTimeMillis());
					Intent it = new Intent();
					it.setAction("backVcf");
					// Same formula as in Update: truncated i*90/size + 10. With 50 contacts, the
					// last index 49 gives 98 (88.2 + 10).
					it.putExtra("progress", (int) (i * 90. / infoList.size() + 10));
					context.sendBroadcast(it);
					// Clearing the list also resets positions, so the next contact's
					// rawContactInsertIndex starts again at 0, matching the fresh batch its back
					// references will run in.
					operations.clear();
				}
		}
	}

}
