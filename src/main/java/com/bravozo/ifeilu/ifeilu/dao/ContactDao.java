/*
 * Reads and changes the device address book and call log through ContentResolver queries on
 * ContactsContract and CallLog. Listing methods turn cursor rows into maps keyed by column names.
 * getContactById tags each data row with a data_type that ContactDetailAdadper and getContectJsons
 * branch on, and getContectJsons calls it once per contact to build group-member JSON. Deletions
 * return affected row counts, and deleteContacts folds them into one boolean.
 */
package com.bravozo.ifeilu.ifeilu.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机通讯录和通话记录的读写(ContactsContract / CallLog)
 */
public class ContactDao {
	private static ContactDao instance;

	/**
	 * Created lazily on first call; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized ContactDao getInstance() {
		if (instance == null) {
			instance = new ContactDao();
		}
		return instance;
	}

	/**
	 * 所有电话号码，每个号码一行(display_name, data1)。isChecked 是每行的初始选中状态。
	 */
	public List<HashMap<String, String>> getAllPhone(Context context, boolean isChecked) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Queries the phone data table, so a contact with three numbers yields three rows, sorted
		// by display name.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("display_name", cursor.getString(0));
				map.put("data1", cursor.getString(1));
				// Stored as the string "1" or "0" because every map value is a String.
				map.put("isChecked", isChecked ? "1" : "0");
				list.add(map);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 有号码的联系人，每人一行：_id(联系人ID)、display_name、data1(第一个号码)
	 */
	public List<HashMap<String, String>> getAllContacts(Context context) {
		// Keyed by contact id, and insertion order keeps the display-name sort.
		LinkedHashMap<String, HashMap<String, String>> contacts = new LinkedHashMap<String, HashMap<String, String>>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				// The first number row seen for a contact wins. Example: rows (7, A, 111), (7, A,
				// 222), (9, B, 333) give two entries, 7 with 111 and 9 with 333.
				if (!contacts.containsKey(id)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("_id", id);
					map.put("display_name", cursor.getString(1));
					map.put("data1", cursor.getString(2));
					contacts.put(id, map);
				}
			}
			cursor.close();
		}
		return new ArrayList<HashMap<String, String>>(contacts.values());
	}

	/** 批量删除联系人，全部删除成功返回 true */
	public Boolean deleteContacts(Context context, ArrayList<String> contactIds) {
		boolean ok = true;
		for (String id : contactIds) {
			// Keeps going after a failure so every id is tried; an empty list returns true.
			if (deleteByContactId(context, id) <= 0) {
				ok = false;
			}
		}
		return ok;
	}

	/** 删除一个联系人(它的所有原始联系人)，返回删除的行数 */
	public int deleteByContactId(Context context, String contactId) {
		try {
			return context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { contactId });
		} catch (Exception e) {
			// Any exception, for example a SecurityException without permission to write contacts,
			// is reported as zero deleted rows.
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 联系人的全部数据行：display_name、data1..data5，已知种类另有 data_type
	 * (type_phone/type_email/type_im/type_org/type_note)。
	 */
	public ArrayList<HashMap<String, String>> getContactById(Context context, String contactId) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (contactId == null) {
			return list;
		}
		// These column names become the keys of each result map; what data1 to data5 hold depends
		// on the row's MIME type.
		String[] columns = { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE,
				"data1", "data2", "data3", "data4", "data5" };
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns,
				ContactsContract.Data.CONTACT_ID + " = ?", new String[] { contactId }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < columns.length; i++) {
					map.put(columns[i], cursor.getString(i));
				}
				// Rows of other kinds, such as the structured name or photo, get no data_type but
				// are still returned.
				String mimetype = cursor.getString(1);
				if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					map.put("data_type", "type_phone");
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					map.put("data_type", "type_email");
				} else if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
					map.put("data_type", "type_im");
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					map.put("data_type", "type_org");
				} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
					map.put("data_type", "type_note");
				}
				list.add(map);
			}
			cursor.close();
		}
		return list;
	}

	/** 按显示名查联系人ID，找不到返回 null */
	public String queryContactsByName(Context context, String displayName) {
		String id = null;
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID },
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { displayName }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first match is returned when several contacts share the name.
				id = cursor.getString(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * 把联系人转成群组成员 JSON(与 DataBaseDataManager.getAllCardJsonByphoneNum 同格式)：
	 * 前两个号码为 phone1/phone2，传真号为 fax，第一个邮箱为 email，单位和职位为 company/position。
	 */
	public String getContectJsons(ArrayList<String> contactIds, String gid, Context context) {
		JSONArray jsonArray = new JSONArray();
		String[] keys = { "address", "cellphone1", "cellphone2", "company", "cornet", "email", "fax",
				"name", "phone1", "phone2", "position" };
		for (String contactId : contactIds) {
			JSONObject jsonObject = new JSONObject();
			try {
				for (String key : keys) {
					jsonObject.put(key, "");
				}
				// gid must be numeric; NumberFormatException is not a JSONException and is not
				// caught in this method.
				jsonObject.put("groupId", Integer.parseInt(gid));
				for (HashMap<String, String> item : getContactById(context, contactId)) {
					String type = item.get("data_type");
					String data1 = item.get("data1") == null ? "" : item.get("data1");
					if (item.get("display_name") != null) {
						jsonObject.put("name", item.get("display_name"));
					}
					if ("type_phone".equals(type)) {
						String num = data1.replaceAll(" ", "");
						String phoneType = item.get("data2");
						// Work and home fax numbers go to fax, a later one overwriting an earlier.
						// Other numbers fill phone1, then phone2, and any beyond that are dropped.
						// Example: "12 34" mobile, "56" work fax, "78" home give phone1 "1234",
						// fax "56", phone2 "78".
						if ((Phone.TYPE_FAX_WORK + "").equals(phoneType)
								|| (Phone.TYPE_FAX_HOME + "").equals(phoneType)) {
							jsonObject.put("fax", num);
						} else if ("".equals(jsonObject.getString("phone1"))) {
							jsonObject.put("phone1", num);
						} else if ("".equals(jsonObject.getString("phone2"))) {
							jsonObject.put("phone2", num);
						}
					} else if ("type_email".equals(type) && "".equals(jsonObject.getString("email"))) {
						// Only the first email row is kept.
						jsonObject.put("email", data1);
					} else if ("type_org".equals(type)) {
						jsonObject.put("company", data1);
						// Organization rows hold the company in data1 and the job title in data4;
						// a later organization row replaces an earlier one.
						jsonObject.put("position", item.get("data4") == null ? "" : item.get("data4"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The object is still added after a JSONException, holding whatever was filled in
			// before it.
			jsonArray.put(jsonObject);
		}
		return jsonArray.toString();
	}

	/** 删除系统通话记录中的一条，返回删除的行数 */
	public int delCallLogByCallLogID(Context context, String callLogId) {
		ContentResolver resolver = context.getContentResolver();
		// Returns the number of call log rows deleted, 0 when no row has that id.
		return resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?",
				new String[] { callLogId });
	}
}
