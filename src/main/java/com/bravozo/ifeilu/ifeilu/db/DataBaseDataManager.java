/*
 * Caches server data and the phone's contacts and call log in one local SQLite database reached
 * through DBHelper, and gives the app read and write helpers over it. The tables cover companies
 * and their cards, groups and members, tags, projects with their dynamics, colleague messages,
 * notices, chat messages with per-conversation rows, copied contacts and copied call logs. Callers
 * get the single instance from getInstance. Each database method then takes a handle from the
 * synchronized getReadableDatabase or getWritableDatabase. List getters copy each row into a
 * HashMap keyed by column name and close their cursor, while methods returning a Cursor leave
 * closing to the caller. Bulk saves usually delete the old rows for a scope and insert the new
 * ones in a transaction, and saveChats links messages, conversation rows and unread counts.
 */
package com.bravozo.ifeilu.ifeilu.db;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.bravozo.ifeilu.ifeilu.bean.ChatMSG;
import com.bravozo.ifeilu.ifeilu.bean.ListTemp;
import com.bravozo.ifeilu.ifeilu.bean.Room;
import com.bravozo.ifeilu.ifeilu.bean.TCard;
import com.bravozo.ifeilu.ifeilu.bean.TCompany;
import com.bravozo.ifeilu.ifeilu.bean.User;
import com.bravozo.ifeilu.ifeilu.service.XmppService;
import com.bravozo.ifeilu.ifeilu.util.ConverChineseCharToEn;
import com.bravozo.ifeilu.ifeilu.util.XmppTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地数据库管理类;<br/>
 */
public class DataBaseDataManager {
    /**
     * Shared across threads; volatile lets the double-checked locking in getInstance publish a
     * fully built object, so a thread that sees it non-null without taking the lock also sees its
     * dbHelper set.
     */
    private static volatile DataBaseDataManager instance = null;
    /**
     * Set once in the constructor and not reassigned afterwards; every database read and write in
     * this class goes through it via the two synchronized getters.
     */
    private DBHelper dbHelper = null;

    /**
     * On a fresh object the null check is always true, so the helper is always fetched here; only
     * the context from the first getInstance call reaches DBHelper, and contexts passed later are
     * ignored.
     */
    private DataBaseDataManager(Context context) {
        if (null == dbHelper)
            dbHelper = DBHelper.getInstance(context);
    }

    /**
     * 获取DataBaseDataManager的唯一实例化对象
     *
     * @param context
     * @return
     */
    public static DataBaseDataManager getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check, made under the
        // class lock, stops two threads that both saw null from each building their own instance.
        if (null == instance) {
            synchronized (DataBaseDataManager.class) {
                if (null == instance)
                    instance = new DataBaseDataManager(context);
            }
        }
        return instance;
    }

    /**
     * 获取数据库读写实例
     *
     * @return SQLiteDatabase
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Synchronized on the manager, so handing out handles is serialized, but the queries
        // callers then run on the returned handle are outside this lock.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db;
    }

    /**
     * 获取数据库写实例
     *
     * @return SQLiteDatabase
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Same locking as getReadableDatabase; most methods that clear and refill tables take
        // their handle from here.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db;
    }

    /**
     * 保存 SIP 通话记录到本地
     *
     * @param context
     * @param sip     来电号码
     * @param date    接到号码的时间
     * @param type    通话状态 Calllogs.MISSED,Calllogs.INCOMING,Calllogs.OUTGOING
     */
    public void saveSipCallLog(Context context, String sip, String date,
                               String type) {
        // Both start empty and stay empty when sip holds none of the recognised markers, so such a
        // call is still inserted with a blank name and number.
        String name = "";
        String number = "";
        System.out.println("saveSipCallLog---------" + sip);
        // Name rules, first match wins: a quoted display name beats the URI user part. For "Desk"
        // <sip:1001@host> the split on quotes gives an empty string, Desk and the rest, so name is
        // Desk. When the split yields fewer than two parts, as for abc followed by one trailing
        // quote, temp[1] throws ArrayIndexOutOfBoundsException.
        if (sip.contains("\"")) {
            String[] temp = sip.split("\"");
            name = temp[1];
        } else if (sip.contains("<sip:")) {
            // The user part runs from after the prefix to the first '@'; sip:1001@host gives 1001.
            // Without an '@' indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            name = sip
                    .substring(sip.indexOf("<sip:") + 5, sip.indexOf("@"));
        } else if (sip.contains("sip:")) {
            name = sip.substring(sip.indexOf("sip:") + 4, sip.indexOf("@"));
        }
        // The number keeps the domain: <sip:1001@host> yields 1001@host, cut at '>', and a bare
        // sip:1001@host yields everything after the prefix. A <sip: with no closing '>' makes
        // indexOf return -1 and substring throw.
        if (sip.contains("<sip:")) {
            number = sip.substring(sip.indexOf("<sip:") + 5, sip.indexOf(">"));
        } else if (sip.contains("sip:")) {
            number = sip.substring(sip.indexOf("sip:") + 4);
        }
        System.out.println("saveSipCallLog---------" + name);
        System.out.println("saveSipCallLog---------" + number);
        // Written straight into the platform call log through its content provider, not into this
        // app's database; DURATION is fixed at zero, NEW at "0", and DATE is whatever string the
        // caller passed. Inserting there needs the WRITE_CALL_LOG permission.
        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.NUMBER, number);
        contentValues.put(CallLog.Calls.CACHED_NAME, name);
        contentValues.put(CallLog.Calls.DATE, date);
        contentValues.put(CallLog.Calls.DURATION, "0");//通话时长 0秒
        contentValues.put(CallLog.Calls.TYPE, type);
        contentValues.put(CallLog.Calls.NEW, "0");
        ContentResolver cResolver = context.getContentResolver();
        cResolver.insert(CallLog.Calls.CONTENT_URI, contentValues);
    }

    /**
     * 保存 SIP 通话记录到本地
     *
     * @param context
     * @param sip     来电号码
     * @param date    接到号码的时间
     * @param type    通话状态 Calllogs.MISSED,Calllogs.INCOMING,Calllogs.OUTGOING
     */
    public void saveCCISipCallLog(Context context, String sip, String date,
                                  String type) {
        System.out.println("saveCCISipCallLog---------" + sip);
        String name = sip;
        if (name.contains("sip:")) {
            name = name.substring(name.indexOf("sip:") + 4);
        }
        if (name.contains("@onecc.me")) {
            name = name.substring(0, name.indexOf("@onecc.me"));
        }
        String[] temp = name.split("\\.");
        // split drops trailing empty strings, so a name made only of dots splits to an empty
        // array; the length check then leaves the name unchanged instead of indexing -1.
        if (temp.length > 0) {
            name = temp[temp.length - 1];
        }

        String number;
        // The stored number is everything after sip: when that prefix is present; otherwise the
        // fixed domain suffix is appended to the raw value, so 1001 is stored as 1001 plus the
        // suffix.
        if (sip.contains("sip:")) {
            number = sip.substring(sip.indexOf("sip:")+4);
        } else {
            number = sip+"@onecc.me";
        }
        System.out.println("saveSipCallLog---------" + name);
        System.out.println("saveSipCallLog---------" + number);
        // Same provider insert as in saveSipCallLog, with zero duration and NEW set to "0".
        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.NUMBER, number);
        contentValues.put(CallLog.Calls.CACHED_NAME, name);
        contentValues.put(CallLog.Calls.DATE, date);
        contentValues.put(CallLog.Calls.DURATION, "0");//通话时长 0秒
        contentValues.put(CallLog.Calls.TYPE, type);
        contentValues.put(CallLog.Calls.NEW, "0");
        ContentResolver cResolver = context.getContentResolver();
        cResolver.insert(CallLog.Calls.CONTENT_URI, contentValues);
    }

    /**
     * 保存CCI到数据库
     */
    public void saveCCI(JSONArray array, String uphone) {
        // Clears every t_cci row, for all phones and not only uphone, before the transaction
        // opens, so this delete is committed on its own even if the inserts that follow stop
        // early.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("t_cci", null, null);
        db.beginTransaction();
        for (int i = 0; i < array.length(); i++) {
            try {
                ContentValues contentValue = new ContentValues();
                // uCID comes from the second dot-separated part minus its first two characters:
                // p.cx42.q gives cx42, then 42. With two or fewer parts the string -1 is stored. A
                // second part shorter than two characters, or not numeric after them, throws out
                // of the loop, since only JSONException is caught.
                String cci = array.getString(i);
                String[] temp = cci.split("\\.");
                if (temp.length > 2) {
                    contentValue.put("uCID", Integer.parseInt(temp[1]
                            .substring(2)));
                } else {
                    contentValue.put("uCID", "-1");
                }
                contentValue.put("uPhone", uphone);
                contentValue.put("uCCI", cci);
                db.insert("t_cci", null, contentValue);
            } catch (JSONException e) {
                // A JSONException for one element skips only that element; the remaining entries
                // are still inserted and committed.
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 通过 uphone 获取所有 cci
     */
    public ArrayList<HashMap<String, String>> getAllCCIs(String uphone) {
        // Returns one map per matching row with uCCI and uCID read as strings, so a numeric uCID
        // comes back as text such as 42; the list is empty, not null, when the phone has no rows.
        ArrayList<HashMap<String, String>> CCIs = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("t_cci", null, "uPhone = ? ",
                new String[]{uphone}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contentValues = new HashMap<String, String>();
                contentValues.put("uCCI",
                        cursor.getString(cursor.getColumnIndex("uCCI")));
                contentValues.put("uCID",
                        cursor.getString(cursor.getColumnIndex("uCID")));
                CCIs.add(contentValues);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return CCIs;
    }

    /**
     * 通过 uphone,cid 获取 CCIs
     */
    public HashMap<String, String> getCCIByCid(String uphone, String cid) {
        // Only the first matching row is copied. Unlike most getters in this class, a miss returns
        // null rather than an empty map, so callers must check for null.
        HashMap<String, String> contentValues = new HashMap<String, String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("t_cci", null, "uPhone = ? and uCID = ? ",
                new String[]{uphone, cid}, null, null, null);
        if (cursor.moveToFirst()) {
            contentValues.put("uCCI",
                    cursor.getString(cursor.getColumnIndex("uCCI")));
            contentValues.put("uCID",
                    cursor.getString(cursor.getColumnIndex("uCID")));
        } else {
            contentValues = null;
        }
        cursor.close();
        return contentValues;
    }

    /**
     * 删除与该用户有关的标记
     */
    public void delTags(String markedphone) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every tag whose tag_marked equals the phone, whoever made it; the number of
        // deleted rows is not reported.
        db.delete("t_tag", "tag_marked = ?", new String[]{markedphone});
    }

    /**
     * 删除所有标记
     */
    public void delAllTags() {
        SQLiteDatabase db = getWritableDatabase();
        // Clears the whole tag table for all users.
        db.delete("t_tag", null, null);
    }

    /**
     * 将一个人的标记列表存到数据库
     */
    public void saveTags(ArrayList<ContentValues> tags, String markedphone) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are inserted exactly as given inside one transaction; no existing tags are removed
        // here, so clearing through delTags or delAllTags has to happen first if old rows must go.
        db.beginTransaction();
        for (ContentValues tag : tags) {
            db.insert("t_tag", null, tag);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 保存所有标记到数据库
     */
    public void saveAllTags(ArrayList<ContentValues> tags) {
        SQLiteDatabase db = getWritableDatabase();
        // Same insert-only behaviour as saveTags, with no phone argument.
        db.beginTransaction();
        for (ContentValues tag : tags) {
            db.insert("t_tag", null, tag);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 通过用户号码及标记号码获取标记
     */
    public ArrayList<HashMap<String, String>> getAllTagsByPhone(String phone,
                                                                String markedphone, String limit) {
        ArrayList<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Matches both the marked phone and the marking phone, newest tag_markdate first; limit
        // goes straight into SQL LIMIT, so "20" returns at most twenty rows and a null limit
        // returns every match.
        Cursor cursor = db.query("t_tag", null,
                "tag_marked = ? and tag_phone = ? ", new String[]{
                        markedphone, phone}, null, null, "tag_markdate desc", limit);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag_id", cursor.getString(cursor.getColumnIndex("tag_id")));
                map.put("tag_content", cursor.getString(cursor.getColumnIndex("tag_content")));
                map.put("tag_phone", cursor.getString(cursor.getColumnIndex("tag_phone")));
                map.put("tag_markdate", cursor.getString(cursor.getColumnIndex("tag_markdate")));
                map.put("tag_marked", cursor.getString(cursor.getColumnIndex("tag_marked")));
                map.put("tag_markedname", cursor.getString(cursor.getColumnIndex("tag_markedname")));
                tags.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tags;
    }

    /**
     * 获取所有标记
     */
    public ArrayList<HashMap<String, String>> getAllTags(String markedphone, String limit) {
        ArrayList<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Filters on tag_phone, not tag_marked, using the markedphone argument; ordering and limit
        // work as in getAllTagsByPhone.
        Cursor cursor = db.query("t_tag", null,
                "tag_phone = ? ", new String[]{markedphone}, null, null, "tag_markdate desc", limit);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag_id", cursor.getString(cursor.getColumnIndex("tag_id")));
                map.put("tag_content", cursor.getString(cursor.getColumnIndex("tag_content")));
                map.put("tag_phone", cursor.getString(cursor.getColumnIndex("tag_phone")));
                map.put("tag_markdate", cursor.getString(cursor.getColumnIndex("tag_markdate")));
                map.put("tag_marked", cursor.getString(cursor.getColumnIndex("tag_marked")));
                map.put("tag_markedname", cursor.getString(cursor.getColumnIndex("tag_markedname")));
                tags.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tags;
    }

    /**
     * 通过用户号码及标记id获取标记
     */
    public HashMap<String, String> getTagByID(String phone, String tag_id) {
        HashMap<String, String> tag = new HashMap<String, String>();
        SQLiteDatabase db = getReadableDatabase();
        // Both the tag id and tag_phone must match; only the first row is copied, and a miss
        // yields an empty map rather than null.
        Cursor cursor = db.query("t_tag", null,
                "tag_id = ? and tag_phone = ? ", new String[]{tag_id, phone},
                null, null, null);
        if (cursor.moveToFirst()) {
            tag.put("tag_id", cursor.getString(cursor.getColumnIndex("tag_id")));
            tag.put("tag_content", cursor.getString(cursor.getColumnIndex("tag_content")));
            tag.put("tag_phone", cursor.getString(cursor.getColumnIndex("tag_phone")));
            tag.put("tag_markdate", cursor.getString(cursor.getColumnIndex("tag_markdate")));
            tag.put("tag_marked", cursor.getString(cursor.getColumnIndex("tag_marked")));
            tag.put("tag_markedname", cursor.getString(cursor.getColumnIndex("tag_markedname")));
        }
        cursor.close();
        return tag;
    }

    /**
     * 获取群组成员？
     */
    public Cursor getGroupMemberByID(String cusGroup_dataid) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns the open cursor over the matching member rows; the caller must close it.
        Cursor cursor = db.query("t_groupmember", null, "groupmember_csoporttagId= ?",
                new String[]{cusGroup_dataid}, null, null, null);
        return cursor;
    }

    /**
     * Builds a JSON array of card objects for a group from a list of phones. gids must begin with
     * one separator character that substring(1) drops and be comma separated after it: ",138,139"
     * gives 138 and 139, while an empty gids makes substring throw.
     */
    public String getAllCardJsonByphoneNum(String gids, String groupid) {
        SQLiteDatabase db = getReadableDatabase();
        // All lookups run inside one transaction that is marked successful before returning;
        // nothing is written, the transaction only groups the reads.
        db.beginTransaction();
        String[] ss = gids.substring(1).split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id : ss) {
            Cursor cursor = db.query("t_card", null, "phone1 = ? ",
                    new String[]{id}, null, null, null);
            // A phone with no card is skipped, so the array can be shorter than the id list; with
            // several cards for one phone only the first row is used.
            if (cursor.moveToFirst()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Fields with no local column get empty strings, and several JSON keys differ
                    // from the t_card columns they read: cellphone1 and cellphone2 come from
                    // telephone1 and telephone2, cornet from shortNum.
                    jsonObject.put("address", "");
                    jsonObject.put("cellphone1", cursor.getString(cursor
                            .getColumnIndex("telephone1")));
                    jsonObject.put("cellphone2",
                            cursor.getString(cursor.getColumnIndex("telephone2")));
                    jsonObject.put("company", "");
                    jsonObject.put("cornet",
                            cursor.getString(cursor.getColumnIndex("shortNum")));
                    // In org.json, put with a null value removes the key, so createTime,
                    // csoporttagId and modifyTime do not appear in the output at all.
                    jsonObject.put("createTime", null);
                    jsonObject.put("csoporttagId", null);
                    jsonObject.put("email",
                            cursor.getString(cursor.getColumnIndex("email")));
                    jsonObject.put("fax", cursor.getString(cursor.getColumnIndex("fax")));
                    // groupid must be a decimal integer; anything else throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    jsonObject.put("groupId", Integer.parseInt(groupid));
                    jsonObject.put("modifyTime", null);
                    jsonObject.put("name",
                            cursor.getString(cursor.getColumnIndex("name")));
                    jsonObject.put("phone1",
                            cursor.getString(cursor.getColumnIndex("phone1")));
                    jsonObject.put("phone2",
                            cursor.getString(cursor.getColumnIndex("phone2")));
                    jsonObject.put("position", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            cursor.close();
        }

        System.out.println(jsonArray);
        db.setTransactionSuccessful();
        db.endTransaction();
        return jsonArray.toString();
    }

    public List<HashMap<String, String>> getAllGroupMember(String gid) {

        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Each map carries only name, phone1 and csoporttagId, ordered newest
        // groupmember_modifyTime first.
        Cursor cursor = db.query("t_groupmember", null,
                "groupmember_groupId = ? ", new String[]{gid}, null, null,
                "groupmember_modifyTime desc ");
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("groupmember_name",
                        cursor.getString(cursor.getColumnIndex("groupmember_name")));
                map.put("groupmember_phone1",
                        cursor.getString(cursor
                                .getColumnIndex("groupmember_phone1")));
                map.put("groupmember_csoporttagId",
                        cursor.getString(cursor
                                .getColumnIndex("groupmember_csoporttagId")));
                list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 列出所有群组成员，群发短信用
     */
    public List<HashMap<String, String>> chooseAllGroupMember(String gid) {
        List<HashMap<String, String>> addPersonLists = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("t_groupmember", null,
                "groupmember_groupId = ? ", new String[]{gid}, null, null,
                "groupmember_modifyTime desc ");
        if (cursor.moveToFirst()) {
            do {
                String phoneNum = cursor.getString(cursor
                        .getColumnIndex("groupmember_phone1"));
                HashMap<String, String> person = new HashMap<String, String>();
                // Each member becomes a selection row with isdept, isChecked and cId fixed at "0"
                // and cardId taken from groupmember_csoporttagId.
                person.put("name", cursor.getString(cursor
                        .getColumnIndex("groupmember_name")));
                person.put("phoneNum", phoneNum);
                person.put("isdept", "0");
                person.put("isChecked", "0");
                person.put("cardId",cursor.getString(cursor.getColumnIndex("groupmember_csoporttagId")));
                person.put("cId", "0");
                // Members without a usable number are dropped: null, empty and the literal text
                // null are all rejected, so the list can be shorter than the member count.
                if (phoneNum != null && !"".equals(phoneNum) && !"null".equals(phoneNum)) {
                    addPersonLists.add(person);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return addPersonLists;
    }

    /**
     * 获取所有群组
     */
    public List<HashMap<String, String>> getAllGroup() {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Ordered by group_createtime ascending, oldest group first, unlike the member queries
        // above.
        Cursor cursor = db.query("t_group", null, null, null, null, null,
                "group_createtime");
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("group_createtime",
                        cursor.getString(cursor.getColumnIndex("group_createtime")));
                map.put("group_creator",
                        cursor.getString(cursor.getColumnIndex("group_creator")));
                map.put("group_id",
                        cursor.getString(cursor.getColumnIndex("group_id")));
                map.put("group_modifytime",
                        cursor.getString(cursor
                                .getColumnIndex("group_modifytime")));
                map.put("group_name",
                        cursor.getString(cursor.getColumnIndex("group_name")));
                map.put("group_visible",
                        cursor.getString(cursor.getColumnIndex("group_visible")));
                list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 获取群组
     */
    public HashMap<String, String> getGroup(String gid) {
        SQLiteDatabase db = getReadableDatabase();
        // An unknown id yields an empty map; when several rows share the id, the most recently
        // modified one is copied.
        Cursor cursor = db.query("t_group", null, "group_id = ? ", new String[]{gid},
                null, null, "group_modifytime desc ");
        HashMap<String, String> map = new HashMap<String, String>();
        if (cursor.moveToFirst()) {

            map.put("group_createtime",
                    cursor.getString(cursor.getColumnIndex("group_createtime")));
            map.put("group_creator",
                    cursor.getString(cursor.getColumnIndex("group_creator")));
            map.put("group_id",
                    cursor.getString(cursor.getColumnIndex("group_id")));
            map.put("group_modifytime",
                    cursor.getString(cursor.getColumnIndex("group_modifytime")));
            map.put("group_name",
                    cursor.getString(cursor.getColumnIndex("group_name")));
            map.put("group_visible",
                    cursor.getString(cursor.getColumnIndex("group_visible")));

        }
        cursor.close();
        return map;
    }

    /**
     * 设置群组消息接受状态
     */
    public void setVisible(String gid, String key, String value) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cvCourse = new ContentValues();
        // key names the t_group column to change, so any column can be set here; every row with
        // the given group id is updated.
        cvCourse.put(key, value);
        db.update("t_group", cvCourse, "group_id= ?", new String[]{gid});
    }

    /**
     * 保存群组信息到本地数据库
     */
    public void saveGroup(ArrayList<ContentValues> ContentValues) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes all groups before the transaction opens, then inserts the new list; the delete
        // is committed even if the inserts that follow stop early.
        db.delete("t_group", null, null);
        db.beginTransaction();
        for (ContentValues contentValues : ContentValues) {
            db.insert("t_group", null, contentValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 保存群组信息到本地数据库
     */
    public void saveGroupMembers(ArrayList<ContentValues> ContentValues,
                                 String gid) {
        SQLiteDatabase db = getWritableDatabase();
        // Only this group's members are deleted, so other groups keep their cached members.
        db.delete("t_groupmember", "groupmember_groupId = ?",
                new String[]{gid});
        db.beginTransaction();
        for (ContentValues contentValues : ContentValues) {
            db.insert("t_groupmember", null, contentValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 保存聊天记录到本地数据库
     */
    public void saveChats(ChatMSG ChatMsg, Boolean isMySend,String cId,String uPhone) {
        // Three steps in order: insert the message into im_chats, find or create the conversation
        // row in im_friends, then add one to its friend_msg and set last_chattime. Creation comes
        // before the increment because the update needs the row to exist.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("chat_user", ChatMsg.user);
        contentValues.put("chat_from", ChatMsg.from);
        // The sender's part before '@' is looked up in t_card; with no card, getCardNameByPhone
        // returns that part itself, so an unknown sender is stored under their number.
        contentValues.put("chat_name", getCardNameByPhone(ChatMsg.from.split("@")[0]));
        contentValues.put("chat_body", ChatMsg.body);
        contentValues.put("chat_info", ChatMsg.info);
        contentValues.put("chat_time", ChatMsg.time);
        contentValues.put("chat_msgtype", ChatMsg.msgtype);
        String to = ChatMsg.to;
        // A group target without a domain is completed with the conference service: room1 becomes
        // room1@conference followed by the service name of XmppTool's current connection.
        // ChatMsg.to must be non-null, and this path needs a connection object to read the service
        // name from.
        if (!to.contains("@") && ChatMsg.type.equals("groupchat")) {
            to = to + "@conference."
                    + XmppTool.getConnection().getServiceName();
        }
        contentValues.put("chat_to", to);
        contentValues.put("chat_type", ChatMsg.type);
        db.insert("im_chats", null, contentValues);
        Cursor msgNumCursor = null;
        String user;
        // 判断聊天类型，如果是 groupchat 则查询相应的房间，否则查询相应好友
        if ("chat".equals(ChatMsg.type)) {
            if (isMySend)
                user = ChatMsg.to;
            else
                user = ChatMsg.from;
            msgNumCursor = db.query("im_friends", new String[]{"friend_msg",
                            "friend_jid"}, "friend_jid = ? and user_jid = ? ",
                    new String[]{user,uPhone}, null, null, null);
            // No conversation row yet: one is created with zero unread messages and a name from
            // the card lookup, then the query is repeated so the increment below can find it.
            if (!msgNumCursor.moveToFirst()) {
                User mUser = new User();
                mUser.name = getCardNameByPhone(user.split("@")[0]);
                mUser.user = user;
                mUser.msgNum = 0;
                saveFriend(mUser,cId,uPhone);
                msgNumCursor.close();
                msgNumCursor = db.query("im_friends", new String[]{"friend_msg",
                                "friend_jid"}, "friend_jid = ? and user_jid = ? ",
                        new String[]{user,uPhone}, null, null, null);
            }
        } else {
            // Group messages are keyed by the completed room address, the same value written to
            // chat_to.
            user = to;
            System.out.println("---" + user);
            msgNumCursor = db.query("im_friends", new String[]{"friend_msg",
                            "friend_jid"}, "friend_jid = ? and user_jid = ? ", new String[]{user,uPhone},
                    null, null, null);
            if (!msgNumCursor.moveToFirst()) {
                Room room = new Room();
                // The display name is copied from the first XmppService.roomList entry with the
                // same JID; when none matches, room.name keeps whatever Room's constructor sets.
                for (int i = 0; i < XmppService.roomList.size(); i++) {
                    if (XmppService.roomList.get(i).JID.equals(user)) {
                        room.name = XmppService.roomList.get(i).name;
                        break;
                    }
                }
                // The new room row's user_jid is the message's user field, while the repeated
                // query filters on uPhone, so the row is found again only when those two values
                // are equal.
                room.user = ChatMsg.user;
                room.JID = user;
                saveRooms(room);
                msgNumCursor.close();
                msgNumCursor = db.query("im_friends", new String[]{"friend_msg",
                                "friend_jid"}, "friend_jid = ? and user_jid = ? ", new String[]{user,uPhone},
                        null, null, null);
            }
        }
        // The stored friend_msg is read and one added, so 3 becomes 4, and last_chattime becomes
        // the message time. If the row still cannot be found, the message stays stored but no
        // counter changes.
        if (msgNumCursor.moveToFirst()) {
            Integer num = msgNumCursor.getInt(msgNumCursor
                    .getColumnIndex("friend_msg"));
            if (num == null) {
                num = 0;
            }
            ++num;
            System.out.println("user:" + user + "; num:" + num);
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put("friend_msg", num);
            contentValues1.put("last_chattime", ChatMsg.time);
            db.update("im_friends", contentValues1, "friend_jid = ? and user_jid = ? ", new String[]{user,uPhone});
        }
        msgNumCursor.close();
    }

    public void setMSGNUM(String JID,String phone) {
        // Resets the unread counter of one conversation of one user to zero; last_chattime is left
        // as it is.
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cvCourse = new ContentValues();
        cvCourse.put("friend_msg", 0);
        db.update("im_friends", cvCourse, "friend_jid = ? and user_jid = ? ",
                new String[]{JID,phone});
    }

    /**
     * 保存好友到本地数据库
     */
    public void saveFriend(User user,String cId,String phone) {
        // Insert-only: an existing row for the same friend and user is left untouched, so its name
        // and counter are not refreshed here. New rows get user_type friend, the company id in
        // friend_cid and the current time in milliseconds as last_chattime.
        SQLiteDatabase db = getWritableDatabase();
        Cursor friendsCursor = db.query("im_friends",
                new String[]{"friend_name"},
                "friend_jid = ? and user_jid = ? ", new String[]{user.user,phone}, null, null,
                null);
        if (!friendsCursor.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("friend_name", user.name);
            contentValues.put("user_jid", phone);
            contentValues.put("friend_jid", user.user);
            contentValues.put("friend_msg", user.msgNum);
            contentValues.put("user_type", "friend");
            contentValues.put("friend_cid", cId);
            contentValues.put("last_chattime", System.currentTimeMillis());
            db.insert("im_friends", null, contentValues);
        }
        friendsCursor.close();
    }


    public void setSmallImagePath(String oldPath, String path) {
        // Rewrites chat_body on every message whose body equals oldPath exactly, across all users
        // and conversations.
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put("chat_body", path);
        db.update("im_chats", cValues, "chat_body = ?", new String[]{oldPath});
    }

    /**
     * 保存群组到本地数据库
     */
    public void saveRooms(Room room) {
        SQLiteDatabase db = getWritableDatabase();
        // The existence check matches user_type room and the JID only, so a room already stored
        // under any user_jid prevents a new row.
        Cursor msgCursor = db.query("im_friends", new String[]{"friend_name"},
                "user_type = 'room' and friend_jid = ? ",
                new String[]{room.JID}, null, null, null);
        if (!msgCursor.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("friend_name", room.name);
            contentValues.put("friend_jid", room.JID);
            contentValues.put("user_jid", room.user);
            contentValues.put("friend_info", room.info);
            contentValues.put("user_type", "room");
            // New rooms start with zero unread messages and the current time in milliseconds as
            // last_chattime.
            contentValues.put("friend_msg", 0);
            contentValues.put("last_chattime", System.currentTimeMillis());
            db.insert("im_friends", null, contentValues);
        }
        msgCursor.close();
    }

    /**
     * 获取所有聊天历史
     */
    public List<HashMap<String, String>> getAllHistory(String user) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Conversation list for one user, friends and rooms mixed, most recent last_chattime
        // first; friend_msg comes back as text.
        Cursor cursor = db.query("im_friends", null, "user_jid = ? ",
                new String[]{user}, null, null, "last_chattime desc ");
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("friend_name",
                        cursor.getString(cursor.getColumnIndex("friend_name")));
                map.put("friend_jid", cursor.getString(cursor.getColumnIndex("friend_jid")));
                map.put("friend_info",
                        cursor.getString(cursor.getColumnIndex("friend_info")));
                map.put("user_type",
                        cursor.getString(cursor.getColumnIndex("user_type")));
                map.put("friend_msg",
                        cursor.getString(cursor.getColumnIndex("friend_msg")));
                map.put("last_chattime",
                        cursor.getString(cursor
                                .getColumnIndex("last_chattime")));
                list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 通过jid删除历史聊天记录
     */
    public void delHistoryUserByJID(String jid, String user) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the conversation row; the messages stay in im_chats until
        // delHistoryChatByJID deletes them.
        db.delete("im_friends", "friend_jid = ?  and user_jid = ? ",
                new String[]{jid, user});
    }

    /**
     * 获取历史聊天记录
     */
    public Cursor getAllChatsByOneToOne(String user, String chat_to,
                                        String type) {
        SQLiteDatabase db = getReadableDatabase();

        // A message belongs to the conversation when the other party is either sender or
        // recipient, for the given owning user and chat type; rows come oldest first by chat_time
        // and the cursor stays open for the caller.
        Cursor cursor = db
                .query("im_chats",
                        null,
                        "chat_type = ? and chat_user = ? and ( chat_from = ? or chat_to = ? ) ",
                        new String[]{type,user, chat_to, chat_to}, null, null,
                        "chat_time");
        return cursor;

    }

    /**
     * 通过jid获取房间名称
     */
    public String getRoomSubject(String jid) {
        SQLiteDatabase db = getReadableDatabase();
        // Matches the JID for any user and takes the first row; returns an empty string when
        // nothing matches.
        Cursor cursor = db.query("im_friends", new String[]{"friend_name"},
                "friend_jid = ?", new String[]{jid}, null, null, null);
        String name = "";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("friend_name"));
        }
        cursor.close();
        return name;
    }

    /**
     * 保存房间成员
     */
    public int setRoomMember(String jid, String data,String phone) {
        // data is a JSON array of objects each holding jid, name and role. The room's members are
        // replaced and the array length is returned; a parse failure at the array level returns 0.
        SQLiteDatabase db = getWritableDatabase();
        int n = 0;
        // The delete runs before the transaction opens, so it is kept even when parsing fails and
        // no members are inserted.
        db.delete("im_members", "member_room = ? ", new String[]{jid});
        db.beginTransaction();
        try {
            JSONArray jsonArray = new JSONArray(data);
            n = jsonArray.length();
            for (int i = 0; i < jsonArray.length(); i++) {
                // When an entry's jid part before '@' equals phone, its role is copied into
                // friend_info of every im_friends row for this room, which getRoomRole later
                // reads. With phone 138 and jid 138@host holding role 1, friend_info becomes 1.
                if(phone.equals(jsonArray.getJSONObject(i).get("jid").toString().split("@")[0])){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("friend_info", jsonArray.getJSONObject(i).get("role").toString());
                    db.update("im_friends", contentValues, "friend_jid = ?", new String[]{jid});
                }
                ContentValues contentValue = new ContentValues();
                contentValue.put("member_JID", jsonArray.getJSONObject(i)
                        .get("jid").toString());
                contentValue.put("member_name", jsonArray.getJSONObject(i)
                        .get("name").toString());
                contentValue.put("member_role", jsonArray.getJSONObject(i)
                        .get("role").toString());
                contentValue.put("member_room", jid);
                db.insert("im_members", null, contentValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return n;
    }


    public int getRoomMemberNum(String jid) {
        SQLiteDatabase db = getWritableDatabase();
        // Counts the room's member rows through the cursor count; the single projected column
        // keeps the rows small.
        Cursor c = db
                .query("im_members", new String[]{"member_name"},
                        "member_room = ?", new String[]{jid}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * 修改房间名称
     */
    public void setRoomSubject(String jid, String subject) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cvCourse = new ContentValues();
        // Renames every im_friends row with this JID, whichever user owns it.
        cvCourse.put("friend_name", subject);
        db.update("im_friends", cvCourse, "friend_jid = ?",
                new String[]{jid});
    }

    /**
     * 获取房间成员角色
     */
    public String getRoomRole(String jid) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns friend_info, the role code stored by setRoomMember, such as 1 or 2; an unknown
        // room gives an empty string and an empty column gives null.
        Cursor cursor = db.query("im_friends",
                new String[]{"friend_info"}, "friend_jid = ?",
                new String[]{jid}, null, null, null);
        String role = "";
        if (cursor.moveToFirst()) {
            role = cursor.getString(cursor.getColumnIndex("friend_info"));
        }
        cursor.close();
        return role;
    }

    /**
     * 获取最后一条聊天记录
     */
    public String getLastChatByOneToOne(String user, String chat_to, String type) {
        SQLiteDatabase db = getReadableDatabase();

        // Only the newest message is read, LIMIT 1 by chat_time descending. Image and Voice types
        // are replaced by fixed text labels, every other type shows its body, and no message gives
        // an empty string.
        Cursor cursor = db
                .query("im_chats",
                        new String[]{"chat_msgtype", "chat_body"},
                        "chat_type = ? and chat_user = ? and ( chat_from = ? or chat_to = ? ) ",
                        new String[]{type, user, chat_to, chat_to}, null, null,
                        "chat_time desc ", "1");
        String msg = "";
        if (cursor.moveToFirst()) {
            msg = cursor.getString(cursor.getColumnIndex("chat_msgtype"));
            if ("Image".equals(msg)) {
                msg = "[图片]";
            } else if ("Voice".equals(msg)) {
                msg = "[语音]";
            } else {
                msg = cursor.getString(cursor.getColumnIndex("chat_body"));
            }
        }
        cursor.close();
        return msg;
    }

    /**
     * 获取房间成员
     */
    public ArrayList<HashMap<String, String>> getRoomMembers(String jid) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Sorted by member_role as stored, so with codes 1 and 2 the creator comes first, then
        // admins, then the rest. member_role must be non-null for the equals calls below; rows
        // written by setRoomMember store toString values and satisfy this.
        Cursor cursor = db.query("im_members", null, "member_room = ?",
                new String[]{jid}, null, null, "member_role");
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contentValue = new HashMap<String, String>();
                contentValue.put("jid", cursor.getString(cursor
                        .getColumnIndex("member_JID")));
                contentValue.put("name", cursor.getString(cursor
                        .getColumnIndex("member_name")));
                String role = cursor.getString(cursor
                        .getColumnIndex("member_role"));
                if (role.equals("1")) {
                    role = "创建者";
                } else if (role.equals("2")) {
                    role = "管理员";
                } else {
                    role = "成员";
                }
                contentValue.put("role", role);
                list.add(contentValue);
            } while (cursor.moveToNext());
        }
        cursor.close();
        System.out.println(list);
        return list;
    }

    /**
     * 通过jid删除聊天记录
     */
    public int delHistoryChatByJID(String jid, String useruid) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes the user's messages sent to or received from the JID and returns how many rows
        // went.
        return db.delete("im_chats", "chat_user = ? and (chat_to = ? or chat_from = ?)", new String[]{useruid, jid, jid});
    }

    /**
     * 保存大图地址
     */
    public void setBigImagePath(String oldPath, String path) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put("chat_info", path);
        // Same exact-match rewrite as setSmallImagePath, but on chat_info instead of chat_body.
        db.update("im_chats", cValues, "chat_info = ?",
                new String[]{oldPath});
    }

    // 项目表
    public void saveTProject(String user, ArrayList<ContentValues> contents) {
        SQLiteDatabase db = getWritableDatabase();
        // Clears every project for all companies before the transaction, then inserts the new
        // rows; a null list leaves the table empty.
        db.delete("t_project", null, null);
        db.beginTransaction();
        if (contents != null) {
            for (ContentValues contentValues : contents) {
                db.insert("t_project", null, contentValues);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 获取所有项目
     *
     * @return
     */
    public List<HashMap<String, String>> getAllProject() {
        SQLiteDatabase db = getReadableDatabase();
        // Newest createDate first; each map holds only name, projectId, creator and endDate.
        Cursor cursor = db.query("t_project", null, null, null, null, null,
                "createDate DESC ");
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contentValue = new HashMap<String, String>();
                contentValue.put("name", cursor.getString(cursor
                        .getColumnIndex("name")));
                contentValue.put("projectId", cursor.getString(cursor
                        .getColumnIndex("projectId")));
                contentValue.put("creator", cursor.getString(cursor
                        .getColumnIndex("creator")));
                contentValue.put("endDate", cursor.getString(cursor
                        .getColumnIndex("endDate")));
                list.add(contentValue);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 获取自己负责的所有项目
     *
     * @return
     */
    public List<HashMap<String, String>> getMyProject(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Projects whose boss equals the phone, with the same fields and order as getAllProject.
        Cursor cursor = db.query("t_project", null, "boss = ? ",
                new String[]{phone}, null, null, "createDate DESC ");
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contentValue = new HashMap<String, String>();
                contentValue.put("name", cursor.getString(cursor
                        .getColumnIndex("name")));
                contentValue.put("projectId", cursor.getString(cursor
                        .getColumnIndex("projectId")));
                contentValue.put("creator", cursor.getString(cursor
                        .getColumnIndex("creator")));
                contentValue.put("endDate", cursor.getString(cursor
                        .getColumnIndex("endDate")));
                list.add(contentValue);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 获取自己参与的所有项目
     *
     * @return
     */
    public List<HashMap<String, String>> getJoinProject(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // members is matched as a substring, so phone 138 also matches a member list containing
        // 13800; any percent or underscore in phone acts as a LIKE wildcard.
        Cursor cursor = db.query("t_project", null, "members like ? ",
                new String[]{"%" + phone + "%"}, null, null,
                "createDate DESC ");
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contentValue = new HashMap<String, String>();
                contentValue.put("name", cursor.getString(cursor
                        .getColumnIndex("name")));
                contentValue.put("projectId", cursor.getString(cursor
                        .getColumnIndex("projectId")));
                contentValue.put("creator", cursor.getString(cursor
                        .getColumnIndex("creator")));
                contentValue.put("endDate", cursor.getString(cursor
                        .getColumnIndex("endDate")));
                list.add(contentValue);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 获取某个项目
     *
     * @return
     */
    public HashMap<String, String> getProject(String pId) {
        SQLiteDatabase db = getReadableDatabase();
        // Copies every project column for one id; an unknown id gives an empty map rather than
        // null.
        Cursor cursor = db.query("t_project", null, "projectId = ? ",
                new String[]{pId}, null, null, null);
        HashMap<String, String> contentValue = new HashMap<String, String>();
        if (cursor.moveToFirst()) {
            contentValue.put("boss",
                    cursor.getString(cursor.getColumnIndex("boss")));
            contentValue.put("cId",
                    cursor.getString(cursor.getColumnIndex("cId")));
            contentValue.put("type",
                    cursor.getString(cursor.getColumnIndex("type")));
            contentValue.put("createDate",
                    cursor.getString(cursor.getColumnIndex("createDate")));
            contentValue.put("creator",
                    cursor.getString(cursor.getColumnIndex("creator")));
            contentValue.put("endDate",
                    cursor.getString(cursor.getColumnIndex("endDate")));
            contentValue.put("members",
                    cursor.getString(cursor.getColumnIndex("members")));
            contentValue.put("name",
                    cursor.getString(cursor.getColumnIndex("name")));
            contentValue.put("progress",
                    cursor.getString(cursor.getColumnIndex("progress")));
            contentValue.put("projectId",
                    cursor.getString(cursor.getColumnIndex("projectId")));
            contentValue.put("startDate",
                    cursor.getString(cursor.getColumnIndex("startDate")));
            contentValue.put("target",
                    cursor.getString(cursor.getColumnIndex("target")));
            contentValue.put("visibility",
                    cursor.getString(cursor.getColumnIndex("visibility")));

        }
        cursor.close();
        return contentValue;
    }

    /**
     * 删除某个项目
     *
     */
    public void delProject(String projectId) {

        SQLiteDatabase db = getWritableDatabase();

        // Deletes by projectId only; rows in t_dynamic for that project are not touched here.
        db.delete("t_project", "projectId = ? ", new String[]{projectId});
    }

    /**
     * 删除某个公司的项目
     *
     */
    public void delAllProjectByCid(String cId) {

        SQLiteDatabase db = getWritableDatabase();

        // Removes every project belonging to the company.
        db.delete("t_project", "cId = ? ", new String[]{cId});
    }

    /**
     * 更新某个项目
     *
     */
    public void updateProject(String user, ContentValues contentValues, String pId) {

        SQLiteDatabase db = getWritableDatabase();

        // Only the columns present in contentValues change on the matching project row.
        db.update("t_project", contentValues, "projectId = ? ", new String[]{pId});
    }

    /**
     * 保存动态
     */
    public void saveTDynamic(String user, ArrayList<ContentValues> contents,
                             String pId) {
        SQLiteDatabase db = getWritableDatabase();

        // Replaces the project's dynamics: the delete runs before the transaction and the inserts
        // inside it, and a null list simply clears them.
        db.delete("t_dynamic", "projectId = ? ", new String[]{pId});
        db.beginTransaction();
        if (contents != null) {
            for (ContentValues contentValues : contents) {
                db.insert("t_dynamic", null, contentValues);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 获取所有动态
     *
     * @return
     */
    public ListTemp getAllDynamic(String pId) {
        SQLiteDatabase db = getReadableDatabase();
        ListTemp lt = new ListTemp();
        // Two levels: top-level entries have parentId 0 and come newest first; for each, a second
        // query fetches replies whose parentId is its id. lt.list[i] and lt.clist[i] belong
        // together, and an entry without replies gets an empty inner list, so both lists keep the
        // same length.
        Cursor cursor = db.query("t_dynamic", null,
                "parentId = ? and projectId = ? ", new String[]{"0", pId},
                null, null, "createDate DESC ");
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String, String>>>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contentValue = new HashMap<String, String>();
                contentValue.put("name", cursor.getString(cursor
                        .getColumnIndex("name")));
                contentValue.put("cId", cursor.getString(cursor
                        .getColumnIndex("cId")));
                contentValue.put("content", cursor.getString(cursor
                        .getColumnIndex("content")));
                contentValue.put("id", cursor.getString(cursor
                        .getColumnIndex("id")));
                contentValue.put("phone", cursor.getString(cursor
                        .getColumnIndex("phone")));
                contentValue.put("projectId", cursor.getString(cursor
                        .getColumnIndex("projectId")));
                contentValue.put("createDate", cursor.getString(cursor
                        .getColumnIndex("createDate")));
                contentValue.put("modificationDate", cursor.getString(cursor
                        .getColumnIndex("modificationDate")));
                contentValue.put("parentId", cursor.getString(cursor
                        .getColumnIndex("parentId")));
                list.add(contentValue);
                String id = cursor.getString(cursor.getColumnIndex("id"));

                // Replies come in storage order, not sorted, and one extra query runs per
                // top-level entry.
                Cursor c = db.query("t_dynamic", null,
                        "parentId = ? and projectId = ? ", new String[]{id,
                                pId}, null, null, null);
                List<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
                if (c.moveToFirst()) {
                    do {
                        HashMap<String, String> mcontentValue = new HashMap<String, String>();
                        mcontentValue.put("name", c.getString(c
                                .getColumnIndex("name")));
                        mcontentValue.put("cId", c.getString(c
                                .getColumnIndex("cId")));
                        mcontentValue.put("content", c.getString(c
                                .getColumnIndex("content")));
                        mcontentValue.put("id", c.getString(c
                                .getColumnIndex("id")));
                        mcontentValue.put("phone", c.getString(c
                                .getColumnIndex("phone")));
                        mcontentValue.put("projectId", c.getString(c
                                .getColumnIndex("projectId")));
                        mcontentValue.put("createDate", c.getString(c
                                .getColumnIndex("createDate")));
                        mcontentValue.put("modificationDate", c.getString(c
                                .getColumnIndex("modificationDate")));
                        mcontentValue.put("parentId", c.getString(c
                                .getColumnIndex("parentId")));
                        mlist.add(mcontentValue);
                    } while (c.moveToNext());
                }
                clist.add(mlist);
                c.close();
            } while (cursor.moveToNext());
        }
        lt.clist = clist;
        lt.list = list;
        cursor.close();
        return lt;
    }

    /**
     * 删除留言
     *
     * @param id
     */
    public void delColleaguesTalk(String id) {

        SQLiteDatabase db = getWritableDatabase();

        // Removes one message by id; replies that point to it through parentId are kept.
        db.delete("t_ColleaguesTalk", "id = ? ", new String[]{id});

    }

    /**
     * 保存留言
     *
     * @param user
     * @param contents
     * @param cId
     */
    public void saveColleaguesTalk(String user,
                                   ArrayList<ContentValues> contents, String cId,
                                   Boolean flag) {
        SQLiteDatabase db = getWritableDatabase();
        // With flag true the company's messages are cleared first; with false the new rows are
        // merged into the existing ones. flag must not be null, since unboxing it would throw.
        if (flag) {
            db.delete("t_ColleaguesTalk", "cId = ? ", new String[]{cId});
        }

        db.beginTransaction();
        if (contents != null) {
            for (ContentValues contentValues : contents) {
                // Delete-then-insert by id makes each row a replacement, so syncing the same
                // message twice leaves one row. Every row must carry an id, or
                // get("id").toString() throws.
                db.delete("t_ColleaguesTalk", "id = ? ", new String[] { contentValues.get("id").toString() });
                db.insert("t_ColleaguesTalk", null, contentValues);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 获取留言
     *
     * @param cId
     * @param i
     * @return
     */
    public ListTemp getTalks(String cId, int i) {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        ListTemp lt = new ListTemp();
        // Same two-level shape as getAllDynamic, but for one company and capped at i top-level
        // messages.
        Cursor cursor = db.query("t_ColleaguesTalk", null,
                "parentId = ? and cId = ? ", new String[]{"0", cId}, null,
                null, "createDate DESC ");
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        List<List<HashMap<String, String>>> clist = new ArrayList<List<HashMap<String, String>>>();
        if (cursor.moveToFirst()) {
            do {
                // The cap lives in the loop condition, where moveToNext runs before the count
                // test: with i = 2, rows one and two are read and the loop ends when count reaches
                // 2. Since the body runs once before any test, i = 0 or 1 still returns one
                // top-level message when any exist.
                count++;
                HashMap<String, String> contentValue = new HashMap<String, String>();
                contentValue.put("name", cursor.getString(cursor
                        .getColumnIndex("name")));
                contentValue.put("cId", cursor.getString(cursor
                        .getColumnIndex("cId")));
                contentValue.put("content", cursor.getString(cursor
                        .getColumnIndex("content")));
                contentValue.put("id", cursor.getString(cursor
                        .getColumnIndex("id")));
                contentValue.put("phone", cursor.getString(cursor
                        .getColumnIndex("phone")));
                contentValue.put("createDate", cursor.getString(cursor
                        .getColumnIndex("createDate")));
                contentValue.put("parentId", cursor.getString(cursor
                        .getColumnIndex("parentId")));
                list.add(contentValue);
                String id = cursor.getString(cursor.getColumnIndex("id"));

                Cursor c = db.query("t_ColleaguesTalk", null,
                        "parentId = ? and cId = ? ", new String[]{id, cId},
                        null, null, null);
                List<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
                if (c.moveToFirst()) {
                    do {
                        HashMap<String, String> mcontentValue = new HashMap<String, String>();
                        mcontentValue.put("name", c.getString(c
                                .getColumnIndex("name")));
                        mcontentValue.put("cId", c.getString(c
                                .getColumnIndex("cId")));
                        mcontentValue.put("content", c.getString(c
                                .getColumnIndex("content")));
                        mcontentValue.put("id", c.getString(c
                                .getColumnIndex("id")));
                        mcontentValue.put("phone", c.getString(c
                                .getColumnIndex("phone")));
                        mcontentValue.put("createDate", c.getString(c
                                .getColumnIndex("createDate")));
                        mcontentValue.put("parentId", c.getString(c
                                .getColumnIndex("parentId")));
                        mlist.add(mcontentValue);
                    } while (c.moveToNext());
                }
                clist.add(mlist);
                c.close();
            } while (cursor.moveToNext() && count < i);
        }
        cursor.close();
        lt.clist = clist;
        lt.list = list;
        return lt;
    }

    /**
     * 将图片路径写到名片库去
     *
     * @param phone
     */
    public void setCardImagePath(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Every card whose phone1 matches gets imagePath set to the phone plus .png, so 138 gives
        // 138.png; the ids are read first and each row is updated by its id.
        Cursor cursor = db.query("t_card", new String[]{"id"},
                "phone1 = ? ", new String[]{phone}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ContentValues cv = new ContentValues();
                cv.put("imagePath", phone + ".png");
                db.update("t_card", cv, "id = ?", new String[]{cursor
                        .getString(cursor.getColumnIndex("id"))});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * 保存用户数据到手机
     *
     * @param user
     */
    public long saveOrUpdateUser(ContentValues user) {
        // Upsert keyed by uPhone: an existing row is updated and the count of updated rows
        // returned; otherwise a new row is inserted and its row id returned, -1 if the insert
        // fails. Exceptions in the query or write are printed and 0 is returned.
        long temp = 0;
        SQLiteDatabase db = getWritableDatabase();
        // uPhone must be present: a missing key makes toString throw before the try block, so that
        // exception reaches the caller.
        String phone = user.get("uPhone").toString();
        try {
            Cursor cursor = db.query("t_user", null, "uPhone = ?", new String[] { phone }, null, null, null, null);
            int rowconts = cursor.getCount();
            if (rowconts > 0){
                temp = db.update("t_user", user, "uPhone = ?", new String[] { phone });
            }else{
                temp = db.insert("t_user", null, user);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }


    /**
     * 查询对应号码在名片中的姓名
     *
     * @param phone
     * @return String
     */
    public String getCardNameByPhone(String phone) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // On a miss the input phone itself is returned, so callers always get a value to show;
        // with several matches the first row's name wins.
        String result = phone;
        Cursor cursor = sqLiteDatabase.query("t_card", null, "phone1 = ? ", new String[]{phone}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return result;
    }

    /**
     * 获取某个公司的所有名片
     *
     * @param cid
     * @return
     */
    public Cursor getCardByCid(String cid) {
        SQLiteDatabase db = getReadableDatabase();
        // Open cursor over one company's cards, sorted by cId, then isDept, then orderNum; the
        // caller closes it.
        Cursor cursor = db.query("t_card", null, "cId= ? ",
                new String[]{cid}, null, null, "cId , isDept , orderNum");
        return cursor;
    }

    /**
     * 在某个公司内按名称搜索名片
     *
     * @param key
     * @param cid
     * @return
     */
    public Cursor getCardBynameInCID(String key, String cid) {
        String str = "%";
        SQLiteDatabase db = getReadableDatabase();
        // str puts a wildcard between every character, so zs becomes %z%s% and matches name,
        // pinyin or t9code holding those letters in that order with anything between. sstr needs
        // the key as one block and is used for the number columns. An empty key gives patterns
        // that match any non-null value.
        for (int i = 0; i < key.length(); i++) {
            str = str
                    + key.substring(i, i + 1) + "%";
        }
        String sstr = "%" + key + "%";
        Cursor cursor = db.query(
                "t_card",
                null,
                "cId= ? and ( name like ? or pinyin like ? or t9code like ? or phone1 like ? or phone2 like ? or telephone2 like ? or telephone1 like ? or shortNum like ? ) ",
                new String[]{cid, str, str, str, sstr, sstr, sstr,
                        sstr, sstr}, null, null, "cId , isDept , orderNum");
        return cursor;
    }

    /**
     * 在某个用户的人员名片中按名称搜索
     *
     * @param key
     * @param phone
     * @return
     */
    public Cursor getCardByname(String key, String phone) {
        // Same two patterns as getCardBynameInCID, limited to person cards (isDept 0) owned by the
        // user phone and ordered by lv.
        String str = "%";
        SQLiteDatabase db = getReadableDatabase();
        for (int i = 0; i < key.length(); i++) {
            str = str
                    + key.substring(i, i + 1) + "%";
        }
        String sstr = "%" + key + "%";
        Cursor cursor = db.query(
                "t_card",
                null,
                "uPhone= ? and isDept= 0 and ( name like ? or pinyin like ? or t9code like ? or phone1 like ? or phone2 like ? or telephone2 like ? or telephone1 like ? or shortNum like ? ) ",
                new String[]{phone, str, str, str, sstr, sstr, sstr,
                        sstr, sstr}, null, null, "lv");
        return cursor;
    }

    /**
     * 保存公司信息
     */
    public void saveCompany(ContentValues content, String uPhone,
                            String cKey) {
        SQLiteDatabase db = getWritableDatabase();
        // Insert-only: when a row with the same cKey, uPhone and the content's cId exists, nothing
        // changes, so edits to an existing company are not written here. content must hold cId, or
        // toString throws.
        String tempCid = content.get("cId").toString();
        Cursor cursor = db.query("t_company", new String[]{"cId"},
                "cKey = ? and uPhone = ? and cId = ?", new String[]{cKey,
                        uPhone, tempCid}, null, null, null, null);
        int count = cursor.getCount();
        if (count == 0) {
            db.insert("t_company", null, content);

        }

        cursor.close();
    }

    /**
     * 保存联系人名片到数据库
     */
    public void saveCard(ArrayList<ContentValues> ContentValues) {
        SQLiteDatabase db = getWritableDatabase();
        // Appends cards without deleting any; replaceCards is the variant that clears one company
        // first.
        db.beginTransaction();
        for (ContentValues contentValues : ContentValues) {
            db.insert("t_card", null, contentValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void saveBulletin(ArrayList<ContentValues> ContentValues) {
        // Appends notices in list order inside one transaction; delBulletin clears the whole
        // table.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < ContentValues.size(); i++) {
            db.insert("t_notice", null, ContentValues.get(i));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void delBulletin() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("t_notice", null, null);
    }

    /**
     * 替换某个公司的名片
     *
     * @param Cards
     * @param cid
     */
    public void replaceCards(Set<ContentValues> Cards, String cid) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction in a try/finally, so if anything inside
        // throws, endTransaction rolls back the delete too and the old cards remain. The column is
        // written cid, which SQLite matches case-insensitively against cId.
        try {
            db.beginTransaction();
            db.delete("t_card", "cid = ?", new String[]{cid});
            for (ContentValues contentValues : Cards) {
                db.insert("t_card", null, contentValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 得到某个 uphone 名下所有公司信息
     */
    public Cursor getAllCompany(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Open cursor over all company rows stored for the phone; the caller closes it.
        Cursor cursor = db.query("t_company", null, "uPhone = ? ",
                new String[]{phone}, null, null, null);
        return cursor;
    }

    /**
     * 得到所有公司列表
     */

    public ArrayList<HashMap<String, String>> getAllCompanyList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = getReadableDatabase();
        // Every company row for every user, reduced to cId and cName, in table order.
        Cursor cursor = db.query("t_company", null, null, null, null, null,
                null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> company = new HashMap<String, String>();
                company.put("cId",
                        cursor.getString(cursor.getColumnIndex("cId")));
                company.put("cName",
                        cursor.getString(cursor.getColumnIndex("cName")));
                list.add(company);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * 通过cid设置改公司有无新数据字段
     */
    public int setHasNewData(String cid, String hasNew, String key) {
        SQLiteDatabase db = getReadableDatabase();
        int affect = 0;
        ContentValues cvCourse = new ContentValues();
        cvCourse.put("cHasNew", hasNew);
        // Sets cHasNew on rows matching both key and cid, for any user; returns the number of rows
        // changed, 0 when none match.
        affect = db.update("t_company", cvCourse,
                "cKey= ? and cId= ?", new String[]{key, cid});
        return affect;
    }

    /**
     * 通过cid设置改公司状态字段
     */
    public int setState(String cid, String state) {
        SQLiteDatabase db = getReadableDatabase();
        int affect = 0;
        ContentValues cvCourse = new ContentValues();
        cvCourse.put("cState", state);
        // Matches on cid alone, so every key and user holding that company id gets the new cState.
        affect = db.update("t_company", cvCourse, "cId= ?",
                new String[]{cid});
        System.out.println(affect);
        return affect;
    }

    /**
     * 通过名称过滤公司
     */
    public Cursor getCompanyByName(String keyWord) {
        String str = "%";
        SQLiteDatabase db = getReadableDatabase();
        // Same per-character wildcard pattern as the card searches, applied to cName only.
        for (int i = 0; i < keyWord.length(); i++) {
            str = str
                    + keyWord.substring(i, i + 1) + "%";
        }
        Cursor cursor = db.query("t_company", new String[]{"_id", "cName",
                        "cHasNew", "cUpdateTime", "cId", "cState"}, "cName like ? ",
                new String[]{str}, null, null, null);
        return cursor;
    }

    /**
     * 根据cid查询公司名字
     *
     * @param cid
     * @return
     */
    public String getCompanyNameByCid(String cid, String key) {
        String name = "";
        SQLiteDatabase db = getReadableDatabase();
        // cKey is matched as a prefix, so key ab finds rows with cKey ab or abc. Returns the first
        // name, or an empty string.
        Cursor cursor = db.query("t_company", new String[]{"cName"},
                "cKey like ? and cId = ? ",
                new String[]{key + "%", cid}, null, null, null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("cName"));
        }
        cursor.close();
        return name;
    }

    /**
     * 获取本地登陆列表
     *
     * @return
     */
    public List<TCompany> getCompanyListByPhone(Context mContext, String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Keeps only companies whose cState is exactly 0. The moveToFirst and isAfterLast loop
        // also handles an empty result, since isAfterLast is true for a cursor with no rows.
        Cursor cursor = db.query("t_company", new String[]{"_id", "cName",
                        "cKey", "cState", "cId"}, "uPhone =?", new String[]{phone},
                null, null, null);
        List<TCompany> list = new ArrayList<TCompany>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if ("0".equals(cursor.getString(cursor.getColumnIndex("cState")))) {
                TCompany company = new TCompany();
                company.cid = (cursor.getString(cursor.getColumnIndex("cId")));
                company.cname = (cursor.getString(cursor
                        .getColumnIndex("cName")));
                company.key = (cursor.getString(cursor.getColumnIndex("cKey")));
                list.add(company);
            }

            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public ArrayList<HashMap<String, String>> getCompanyListMyPhoneIn(
            String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Lists the phone's companies in which a card with phone1 equal to that same phone exists,
        // running one t_card query per company.
        Cursor cursor = db.query("t_company", new String[]{"_id", "cName",
                        "cId", "cKey"}, "uPhone = ? ",
                new String[]{phone}, null, null, null);

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String cid = cursor
                    .getString(cursor.getColumnIndex(("cId")));
            Cursor c = db.query("t_card", new String[] { "id" },
                    "phone1 = ? and cId = ? "
                    , new String[] { phone,cid }, null, null, null);
            if(c.moveToFirst()){
                HashMap<String, String> company = new HashMap<String, String>();
                company.put("cId",
                        cursor.getString(cursor.getColumnIndex("cId")));
                company.put("cName",
                        cursor.getString(cursor.getColumnIndex("cName")));
                company.put("cKey", cursor.getString(cursor.getColumnIndex("cKey")));
                list.add(company);
            }
            c.close();
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * 根据cid查询公司名字
     *
     * @param cid
     * @return
     */
    public String getCompanyNameByID(String cid, String phone, String key) {
        String name = "";
        SQLiteDatabase db = getReadableDatabase();
        // Exact match on key, phone and cid, first row only; an empty string on a miss.
        Cursor cursor = db.query("t_company", new String[]{"cName"},
                "cKey = ? and uPhone = ? and cId = ? ", new String[]{key, phone, cid},
                null, null, null, "1");
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("cName"));
        }
        cursor.close();
        return name;
    }

    /**
     * 根据公司查询级别最高的名片id
     *
     * @param cid
     * @return
     */
    public String getCompanyID(String cid, String key) {
        String name = "";
        SQLiteDatabase db = getReadableDatabase();
        // ORDER BY and LIMIT are written into the selection text, so they follow the WHERE
        // condition in the built SQL. lv is cast to integer so 10 sorts after 9 instead of before
        // it as text; the id of the card with the smallest numeric lv is returned, or an empty
        // string.
        Cursor cursor = db
                .query("t_card", new String[]{"_id", "name", "id"},
                        "key = ? and cId= ? order by cast(lv as integer) limit 1",
                        new String[]{key, cid}, null, null, null);

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return name;
    }

    /**
     * 获取常用联系人
     *
     * @param ofrenKey
     * @return
     */
    public Cursor getOfrenCard(String ofrenKey) {
        SQLiteDatabase db = getReadableDatabase();
        // Cards whose isOften column equals the given value, in directory order; the caller closes
        // the cursor.
        Cursor cursor = db.query("t_card", null, "isOften= ?",
                new String[]{ofrenKey}, null, null, "cId , isDept , orderNum");
        return cursor;
    }

    /**
     * 获取常用联系人
     *
     * @param key
     * @param ofrenKey
     * @return
     */
    public Cursor getOfrenCardByname(String key, String ofrenKey) {
        String str = "%";
        SQLiteDatabase db = getReadableDatabase();
        // Same pattern building as getCardBynameInCID, restricted to cards whose isOften equals
        // ofrenKey.
        for (int i = 0; i < key.length(); i++) {
            str = str
                    + key.substring(i, i + 1) + "%";
        }
        String sstr = "%" + key + "%";
        Cursor cursor = db.query(
                "t_card",
                null,
                "isOften= ? and ( name like ? or pinyin like ? or t9code like ? or phone1 like ? or phone2 like ? or telephone2 like ? or telephone1 like ? or shortNum like ? ) ",
                new String[]{ofrenKey, str, str, str, sstr, sstr, sstr,
                        sstr, sstr}, null, null, "cId , isDept , orderNum");

        return cursor;
    }

    /**
     * 通过cid删除某个公司
     *
     * @param cid
     */
    public int delCompanyBycID(String cid, String phone, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // Deletes only the row matching key, cid and phone together and returns the count; that
        // company's cards go separately through delAllCardByCid.
        int affects = db
                .delete("t_company", "cKey = ? and cId = ? and uPhone = ? ", new String[]{key, cid, phone});
        return affects;
    }

    /**
     * 删除所有公司
     */
    public int delAllCompany() {
        SQLiteDatabase db = getReadableDatabase();
        // Removes every company for every user and returns how many rows went.
        int affects = db.delete("t_company", null, null);
        return affects;
    }

    /**
     * 删除所有名片
     */
    public int delAllCard() {
        SQLiteDatabase db = getReadableDatabase();
        int affects = db.delete("t_card", null, null);
        return affects;
    }

    /**
     * 删除所有公司名录不属于此用户的
     *
     * @param phone
     */
    public int delAllCompanyWithoutUser(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Keeps the given user's companies. Rows whose uPhone is NULL are kept too, because NULL
        // compared with != never counts as true in SQL.
        int affects = db.delete("t_company", "uPhone != ? ", new String[]{phone});
        return affects;
    }

    /**
     * 删除所有名片不属于此用户的
     *
     * @param phone
     */
    public int delAllCardWithoutUser(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // Same rule as delAllCompanyWithoutUser applied to cards, NULL uPhone rows included.
        int affects = db.delete("t_card", "uPhone != ? ", new String[]{phone});
        return affects;
    }

    /**
     * 通过cid删除某个公司名片
     *
     * @param cid
     */
    public int delAllCardByCid(String cid, String phone, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // Removes one user's cards for a company and key and returns the count.
        int affects = db
                .delete("t_card", "key = ? and cId = ? and uPhone = ? ", new String[]{key, cid, phone});
        return affects;
    }

    /**
     * 获取通知通告
     *
     * @param noticeID
     * @return
     */
    public Cursor getNoticeByID(String noticeID) {
        SQLiteDatabase db = getReadableDatabase();
        // Open cursor over notices with that id; the caller closes it.
        Cursor cursor = db.query("t_notice", null, "id= ?",
                new String[]{noticeID}, null, null, null);
        return cursor;
    }

    /**
     * 获取通知通告的最后一条
     *
     * @param cid
     * @return
     */
    public HashMap<String, String> getLastNotices(String cid) {
        HashMap<String, String> map = new HashMap<String, String>();
        SQLiteDatabase db = getReadableDatabase();
        // Newest notice of the company by createtime. On a miss the three keys are filled with
        // empty strings, so the map always carries title, content and updatetime.
        Cursor cursor = db.query("t_notice", null, "cId= ?",
                new String[]{cid}, null, null, "createtime desc ", "1");
        if (cursor.moveToFirst()) {
            map.put("title", cursor.getString(cursor.getColumnIndex("title")));
            map.put("content",
                    cursor.getString(cursor.getColumnIndex("content")));
            map.put("updatetime",
                    cursor.getString(cursor.getColumnIndex("updatetime")));

        } else {
            map.put("title", "");
            map.put("content", "");
            map.put("updatetime", "");
        }
        cursor.close();
        return map;
    }

    /**
     * 获取所有通知通告
     *
     * @param cid
     * @return
     */
    public Cursor getAllNotices(String cid, int numbers, String type) {
        SQLiteDatabase db = getReadableDatabase();
        // numbers becomes the SQL LIMIT text, so 10 gives at most ten rows, and in SQLite a
        // negative limit means no limit. Sorted by updatetime newest first, while getLastNotices
        // sorts by createtime.
        Cursor cursor = db.query("t_notice", null, "key= ? and cId= ?",
                new String[]{type, cid}, null, null, "updatetime desc ",
                numbers + "");
        return cursor;
    }

    /**
     * 设置公司人员数
     */
    public void saveCompanySum(String cId, String uPhone, String cKey, String sum) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvCourse = new ContentValues();
        cvCourse.put("sum", sum);
        // Writes sum as given onto the matching company row; when no row matches, nothing is
        // created.
        db.update("t_company", cvCourse, "cKey = ? and uPhone = ? and cId = ?",
                new String[]{cKey, uPhone, cId});
    }

    /**
     * 设置用户卡片id
     */
    public void saveCompanyCardId(String cId, String uPhone, String cKey, String cardId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvCourse = new ContentValues();
        cvCourse.put("cardId", cardId);
        // Writes cardId onto the matching company row; when no row matches, nothing is created.
        db.update("t_company", cvCourse, "cKey = ? and uPhone = ? and cId = ?",
                new String[]{cKey, uPhone, cId});
    }

    /**
     * 通过id设置改通知的未读状态
     */
    public int setNotice(String id) {
        SQLiteDatabase db = getReadableDatabase();
        int affect = 0;
        ContentValues cvCourse = new ContentValues();
        cvCourse.put("isRead", "0");
        // Writes isRead = "0" on the notice with that id and returns the number of rows changed.
        affect = db.update("t_notice", cvCourse, "id= ?",
                new String[]{id});
        return affect;
    }

    /**
     * 通过cid更改更新时间
     */
    @SuppressLint("SimpleDateFormat")
    public int updateComTime(String cid, String key) {
        SQLiteDatabase db = getReadableDatabase();
        int affect = 0;
        ContentValues cvCourse = new ContentValues();
        Date date = new Date();
        // Stamps cUpdateTime with the device's local time in the yyyy-MM-dd HH:mm:ss pattern; with
        // fixed-width fields such strings sort by time as plain text.
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String uptime = simple.format(date);
        cvCourse.put("cUpdateTime", uptime);
        affect = db.update("t_company", cvCourse, "cId= ? and cKey= ? ",
                new String[]{cid, key});
        return affect;
    }

    /**
     * 通过cid删除名片
     *
     * @param cid
     */
    public int delCardBycID(String cid, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // Unlike delAllCardByCid, this matches every user for the given key and cid.
        int affects = db.delete("t_card", "key= ? and cId= ?", new String[] {key, cid });
        return affects;
    }

    /**
     * 通过id获取名片 根据id 不一定是根部门id 也有可能是成员id
     *
     * @param cardID
     * @return
     */
    public Cursor getCardByID(String cardID, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // An id can match department and person cards alike; the cursor stays open for the caller.
        Cursor cursor = db.query("t_card", null, "key= ? and id= ?",
                new String[]{key, cardID}, null, null, "cId , isDept , orderNum");
        return cursor;

    }

    /**
     * 查询某个公司的部门名片
     *
     * @param cID
     */
    public void getRootCardByCid(String cID, String key) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("t_card", null, "key= ? and cId= ? and isDept = ?",
                new String[]{key, cID, "1"}, null, null, "lv");
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * 通过id获取名片名称 根据id 不一定是根部门id 也有可能是成员id
     *
     * @param cardID
     * @return
     */
    public String getpNameByID(String cardID, String key) {
        SQLiteDatabase db = getReadableDatabase();
        String name = "";
        // Returns the first matching card's name, or an empty string on a miss.
        Cursor cursor = db.query("t_card", null, "key= ? and id= ?",
                new String[]{key, cardID}, null, null, "cId , isDept , orderNum");
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;

    }

    /**
     * 按级别获取名片
     *
     * @param cid
     * @return
     */
    public Cursor getCardByLevel(String cid, String lv, String rv, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // Person cards strictly inside the given bounds, sorted by lv then orderNum: with lv 2 and
        // rv 9, a card with lv 3 and rv 4 qualifies, while the card with lv 2 itself does not.
        Cursor cursor = db
                .query("t_card",
                        null,
                        "key = ? and cId = ? and lv> ? and rv< ? and isDept = 0",
                        new String[]{key, cid, lv, rv}, null, null,
                        "lv , orderNum");
        return cursor;
    }

    /**
     * 获取所有人员名片
     *
     * @param phone
     * @return
     */
    public Cursor getAllPersonCard(String phone) {
        SQLiteDatabase db = getReadableDatabase();
        // All person cards of the user across companies, ordered by lv; the caller closes the
        // cursor.
        Cursor cursor = db.query("t_card", null, "isDept = 0 and uPhone = ? ", new String[]{phone},
                null, null, "lv");
        return cursor;
    }

    /**
     * 获取指定公司人数
     *
     * @param cid
     * @return
     */
    public int getPeopelCount(String cid, String phone, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // Counts person cards (isDept 0) for key, company and user through the cursor count.
        Cursor cursor = db
                .query("t_card", new String[]{"_id"},
                        "key= ? and cId= ? and isDept = 0 and uPhone= ? ",
                        new String[]{key, cid, phone}, null, null, null);
        int k = cursor.getCount();
        cursor.close();
        return k;
    }

    /**
     * 按名称搜索名片
     *
     * @param data
     * @param cid
     * @param lv
     * @param rv
     * @return
     */
    public Cursor getCardByName(String data, String cid, String lv, String rv, String phone, String key) {
        String str = "%";
        SQLiteDatabase db = getReadableDatabase();
        // Like getCardBynameInCID but within lv/rv bounds: name, pinyin and t9code use the
        // per-character pattern, the number and post columns the contiguous one, and the fourteen
        // arguments follow the placeholders one by one.
        for (int i = 0; i < data.length(); i++) {
            str = str
                    + data.substring(i, i + 1) + "%";
        }
        String sstr = "%" + data + "%";
        Cursor cursor = db
                .query("t_card",
                        null,
                        "key = ? and uPhone = ? and cId = ? and lv> ? and rv< ? and "
                                + "(name like ? or phone1 like ? or phone2 like ? or pinyin like ? or shortNum like ? or telephone1 like ? or t9code like ? or post like ? or telephone2 like ?)",
                        new String[]{key, phone, cid, lv, rv, str, sstr, sstr,
                                str, sstr, sstr, str, sstr, sstr},
                        null, null, "cId , isDept , orderNum");
        return cursor;
    }

    /**
     * 按key搜索名片
     *
     * @param data
     * @return
     */
    public Cursor getSearchCard(String data, String phone) {
        String str = "%";
        SQLiteDatabase db = getReadableDatabase();
        // Here name needs the key as one block while pinyin and t9code take the per-character
        // pattern; all of the user's cards, departments included, sorted by cId then isDept.
        for (int i = 0; i < data.length(); i++) {
            str = str
                    + data.substring(i, i + 1) + "%";
        }

        String sstr = "%" + data + "%";
        Cursor cursor = db
                .query("t_card",
                        null,
                        "uPhone = ? and (name like ? or pinyin like ? or t9code like ? or phone1 like ? or phone2 like ? or shortNum like ? or telephone1 like ? or post like ? or telephone2 like ? )",
                        new String[]{phone, sstr, str, str, sstr, sstr, sstr,
                                sstr, sstr, sstr}, null, null, "cId , isDept");
        return cursor;
    }

    /**
     * 通过parentId获取联系人
     *
     * @param pandentID
     * @return
     */
    public Cursor getCardByparentID(String pandentID, String phone, String key) {
        SQLiteDatabase db = getReadableDatabase();
        // Direct children of one parent id for the key and user, in directory order.
        Cursor cursor = db.query("t_card", null, "key= ? and uPhone= ? and parentId= ?",
                new String[]{key, phone, pandentID}, null, null,
                "cId , isDept , orderNum");
        return cursor;
    }

    /**
     * 获取有无此联系人 根据手机号
     *
     * @param phoneNum
     * @return
     */
    public Cursor getCardByphoneNum(String phoneNum) {
        SQLiteDatabase db = getReadableDatabase();
        // Exact match on any of five number columns, at most one row, with a reduced projection;
        // the caller closes the cursor.
        Cursor cursor = db.query(
                "t_card",
                new String[]{"name", "cyAcc", "id", "cId", "key", "post",
                        "phone1", "isDept"},
                "phone1 = ? or phone2 = ? or shortNum = ? or telephone1 = ? or telephone2 = ?",
                new String[]{phoneNum, phoneNum, phoneNum, phoneNum,
                        phoneNum}, null, null, null, "1");
        return cursor;
    }

    /**
     * 获取该号码是否是联系人
     *
     * @param phoneNum
     * @return
     */
    public Boolean getphoneNumIsCard(String phoneNum) {

        Boolean phoneNumIsCard = false;
        // Null, empty and the text null return false without running a query.
        if (phoneNum != null && !"".equals(phoneNum) && !"null".equals(phoneNum)) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db
                    .query("t_card", new String[] { "id" },
                            "phone1 = ? or phone2 = ? or shortNum = ? or telephone1 = ? or telephone2 = ?",
                            new String[] { phoneNum, phoneNum, phoneNum,
                                    phoneNum, phoneNum }, null, null, null, "1");
            if (cursor.moveToFirst()) {
                phoneNumIsCard = true;
            } else {
                phoneNumIsCard = false;
            }
            cursor.close();
        }
        return phoneNumIsCard;
    }

    /**
     * 获取名片id 根据手机号
     *
     * @param phoneNum
     * @return
     */
    public String getCardIDByphoneNum(String phoneNum) {
        SQLiteDatabase db = getReadableDatabase();
        // The local named cid holds a card id read from the id column; the first match on phone1
        // only is used, and a miss returns an empty string.
        String cid = "";
        Cursor cursor = db.query("t_card", new String[] { "id" },
                "phone1 = ? ", new String[] { phoneNum }, null, null, null);
        if (cursor.moveToFirst()) {
            cid = cursor.getString(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return cid;
    }

    /**
     * 获取名片id 和key 根据手机号
     *
     * @param phoneNum
     * @return
     */
    public HashMap<String, String> getCardIDAndKeyByphoneNum(String phoneNum) {
        SQLiteDatabase db = getReadableDatabase();
        // An empty map is returned when no card has that phone1.
        HashMap<String, String> card = new HashMap<String, String>();
        Cursor cursor = db.query("t_card", new String[]{"id", "key"},
                "phone1 = ? ", new String[]{phoneNum}, null, null, null);
        if (cursor.moveToFirst()) {
            card.put("id", cursor.getString(cursor.getColumnIndex("id")));
            card.put("key", cursor.getString(cursor.getColumnIndex("key")));
        }
        cursor.close();
        return card;
    }

    /**
     * 根据1个公司cID找到到我在这个公司的名片
     *
     * @param cId
     * @return
     */
    public Cursor getMyCard(String uphone, String cId, String key) {

        SQLiteDatabase db = getReadableDatabase();
        // The user's own card is the one in the company whose phone1 equals the user phone itself.
        Cursor cursor = db.query(
                "t_card",
                new String[]{"cId", "name", "post", "id", "gender",
                        "imagePath"},
                "key = ? and uPhone = ? and cId = ? and phone1 = ? ",
                new String[]{key, uphone, cId, uphone}, null, null, null);
        return cursor;
    }

    /**
     * 根据用户、公司和手机号码查询名片id
     *
     * @param phone
     * @param cId
     * @return
     */
    public String getCardIDByphoneNumAndCid(String uphone, String phone,
                                            String cId) {
        SQLiteDatabase db = getReadableDatabase();
        // The first card id for that user, company and phone1, or an empty string.
        String cid = "";
        Cursor cursor = db
                .query("t_card", new String[] { "id" },
                        "uPhone = ? and cId = ? and phone1 = ? ",
                        new String[] { uphone, cId, phone }, null, null, null);
        if (cursor.moveToFirst()) {
            cid = cursor.getString(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return cid;
    }

    /**
     * 按号码或姓名模糊查找名片
     *
     * @param phoneNum
     * @return
     */
    public Cursor findCards(String phoneNum, String uid) {
        SQLiteDatabase db = getReadableDatabase();
        // Columns are renamed to _id, display_name and data1, the same names copyphone reads from
        // the platform phone contacts, so a cursor from here offers those columns too. Name and
        // every number column use the contiguous pattern.
        String str = "uPhone = ? and (phone1 like ? or phone2 like ? or shortNum like ? or telephone1 like ? or telephone2 like ? or name like ? )";
        String sstr = "%" + phoneNum + "%";
        Cursor cursor = db.query("t_card", new String[] {
                        "id as _id", "name as display_name",
                        "phone1 as data1" }, str,
                new String[]{uid, sstr, sstr, sstr, sstr, sstr, sstr}, null, null, null);

        return cursor;
    }

    /**
     * 拷贝手机通讯录
     */
    public void copyphone(Context context) {
        // Rebuilds t_localphone from the platform's phone-number rows, so a contact with two
        // numbers becomes two rows sharing one phone_contactid. Reading those rows needs the
        // READ_CONTACTS permission.
        SQLiteDatabase db = getWritableDatabase();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        // The delete sits inside the transaction, so removing the old copy and adding the new rows
        // commit together; a null cursor from the provider commits an empty table.
        db.beginTransaction();
        db.delete("t_localphone", null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String phone_name = cursor
                        .getString(cursor.getColumnIndex("display_name"));
                if (phone_name != null) {
                    // Dashes and spaces are removed from the name before the pinyin conversions
                    // run.
                    phone_name = phone_name.replaceAll("-", "").replaceAll(" ",
                            "");
                } else {
                    phone_name = "";
                }

                // Each converter's output loses its dashes and becomes an empty string when null;
                // the two letter forms are then turned into digit strings by converEnToNumber for
                // the T9 columns.
                String phone_pinyinhead = ConverChineseCharToEn
                        .converterToAllFirstSpellsUppercase(phone_name);
                if (phone_pinyinhead != null) {
                    phone_pinyinhead = phone_pinyinhead.replaceAll("-", "");
                } else {
                    phone_pinyinhead = "";
                }

                String phone_pinyin = ConverChineseCharToEn
                        .converterToPingYingHeadUppercase(phone_name);
                if (phone_pinyin != null) {
                    phone_pinyin = phone_pinyin.replaceAll("-", "");
                } else {
                    phone_pinyin = "";
                }

                String phone_pinyinheadNum = ConverChineseCharToEn
                        .converEnToNumber(phone_pinyinhead);
                if (phone_pinyinheadNum != null) {
                    phone_pinyinheadNum = phone_pinyinheadNum.replaceAll("-",
                            "");
                } else {
                    phone_pinyinheadNum = "";
                }

                String phone_pinyinNum = ConverChineseCharToEn
                        .converEnToNumber(phone_pinyin);
                if (phone_pinyinNum != null) {
                    phone_pinyinNum = phone_pinyinNum.replaceAll("-", "");
                } else {
                    phone_pinyinNum = "";
                }

                String phone_num = cursor
                        .getString(cursor.getColumnIndex("data1"));
                // Spaces, then dashes, are stripped from the number, so 138-0000 0000 becomes
                // 13800000000 and contiguous searches can match typed digits.
                if (phone_num != null) {
                    phone_num = phone_num.replaceAll(" ", "").replaceAll("-",
                            "");
                } else {
                    phone_num = "";
                }

                ContentValues cv = new ContentValues();
                cv.put("phone_contactid",
                        cursor.getString(cursor.getColumnIndex("contact_id")));
                cv.put("phone_name", phone_name);
                cv.put("phone_num", phone_num);
                cv.put("phone_pinyin", phone_pinyin);
                cv.put("phone_pinyinhead", phone_pinyinhead);
                cv.put("phone_pinyinNum", phone_pinyinNum);
                cv.put("phone_pinyinheadNum", phone_pinyinheadNum);
                db.insert("t_localphone", null, cv);
                System.out.println(phone_pinyin);
            } while (cursor.moveToNext());
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        // The provider cursor is closed only after the transaction has ended.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 搜索
     */
    public Cursor getSearchLocalPhone(String searchKey) {
        SQLiteDatabase db = getReadableDatabase();
        // Contiguous match of the key against the name, both letter forms, both digit forms and
        // the number.
        String s = "%" + searchKey + "%";
        Cursor cursor = db
                .query("t_localphone",
                        null,
                        "phone_name like ? or phone_pinyinheadNum like ? or phone_pinyinhead like ? or phone_pinyinNum like ? or phone_pinyin like ? or phone_num like ? ",
                        new String[]{s, s, s, s, s, s}, null, null, null);
        return cursor;
    }

    /**
     * 搜索
     */
    public Cursor getSearchLocalPhoneByT9(String searchKey) {
        SQLiteDatabase db = getReadableDatabase();
        String s = "%" + searchKey + "%";
        // Three queries are stacked by MergeCursor in order: digit initials, full digit form, then
        // raw number. A contact matching two of them appears twice, and closing the merged cursor
        // closes all three.
        Cursor c1 = db.query("t_localphone", null,
                "phone_pinyinheadNum like ? ", new String[]{s}, null, null,
                null);
        Cursor c2 = db.query("t_localphone", null, "phone_pinyinNum like ? ",
                new String[]{s}, null, null, null);
        Cursor c3 = db.query("t_localphone", null, "phone_num like ? ",
                new String[]{s}, null, null, null);
        return new MergeCursor(new Cursor[]{c1, c2, c3});
    }

    /**
     * 获取拷贝到本地的通讯录
     *
     * @return
     */
    public Cursor getAllLocalPhone() {
        SQLiteDatabase db = getReadableDatabase();
        // Grouped by phone_contactid, so each contact appears once even with several numbers;
        // which number row stands for it follows SQLite's choice for non-aggregated columns.
        // Sorted by phone_pinyin ignoring case, then name.
        Cursor cursor = db.query("t_localphone", null, null, null,
                "phone_contactid", null, "phone_pinyin COLLATE NOCASE , phone_name");
        return cursor;
    }

    /**
     * 获取所有通话记录 按照通话类型
     */
    public Cursor getAllCallLogs(String callLogsKey) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = null;
        String[] selectionArg = null;
        // A non-empty key filters with type in (?), which binds the whole key as one value: 3
        // matches type 3, while 1,2 is compared as that single text and matches neither. Results
        // are grouped by number with a HAVING on max(date), newest date first.
        if (callLogsKey != null && !"".equals(callLogsKey)) {
            selection = "type in (?) ";
            selectionArg = new String[] { callLogsKey };
        }
        Cursor cursor = db.query("t_calllogs", null, selection, selectionArg,
                "number", " max( date ) ", "date desc ");
        return cursor;
    }

    /**
     * 删除一个记录
     */
    public void delCallLogByID(String ID) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes one copied call log row by its id.
        db.delete("t_calllogs", "id= ? ", new String[] { ID });
    }

    /**
     * 拷贝手机最后一条通话记录到本地数据库
     *
     * @param context
     */
    public void copyLastCallLogs(Context context) {
        // Copies only the newest platform call log entry, sorted by date descending, and appends
        // it; t_calllogs is not cleared here. CACHED_NAME's column is name, which is why the
        // cursor is read under that name.
        SQLiteDatabase db = getWritableDatabase();
        System.out.println("copyLastCallLogs");
        ContentResolver cr = context.getContentResolver();
        Uri uri = CallLog.Calls.CONTENT_URI;
        String[] projection = new String[]{CallLog.Calls._ID,
                CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};

        Cursor cursor = cr.query(uri, projection, null, null, "date desc");
        if (cursor != null && cursor.moveToFirst()) {

            ContentValues cv = new ContentValues();
            cv.put("id", cursor.getString(cursor.getColumnIndex("_id")));
            cv.put("date", cursor.getString(cursor.getColumnIndex("date")));
            cv.put("duration",
                    cursor.getString(cursor.getColumnIndex("duration")));
            cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
            cv.put("number", cursor.getString(cursor.getColumnIndex("number")));
            cv.put("type", cursor.getString(cursor.getColumnIndex("type")));
            db.insert("t_calllogs", null, cv);
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * 拷贝手机通话记录到本地数据库
     *
     * @param context
     */
    public void copyCallLogs(Context context) {
        // Replaces t_calllogs with at most the 1000 newest platform entries: i is raised before
        // each insert and the loop stops once i reaches 1000, right after the thousandth row.
        SQLiteDatabase db = getWritableDatabase();
        ContentResolver cr = context.getContentResolver();
        Uri uri = CallLog.Calls.CONTENT_URI;
        String[] projection = new String[]{CallLog.Calls._ID,
                CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        Cursor cursor = cr
                .query(uri, projection, null, null, "date desc ");
        // The delete is inside the transaction and setTransactionSuccessful runs only when the
        // provider returned a cursor; with a null cursor endTransaction rolls the delete back and
        // the previous copy remains.
        db.beginTransaction();
        db.delete("t_calllogs", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    i++;
                    ContentValues cv = new ContentValues();
                    cv.put("id", cursor.getString(cursor.getColumnIndex("_id")));
                    cv.put("date",
                            cursor.getString(cursor.getColumnIndex("date")));
                    cv.put("duration",
                            cursor.getString(cursor.getColumnIndex("duration")));
                    cv.put("name",
                            cursor.getString(cursor.getColumnIndex("name")));
                    cv.put("number",
                            cursor.getString(cursor.getColumnIndex("number")));
                    cv.put("type",
                            cursor.getString(cursor.getColumnIndex("type")));
                    db.insert("t_calllogs", null, cv);
                } while (cursor.moveToNext() && i < 1000);
            }
            db.setTransactionSuccessful();
            cursor.close();
        }
        db.endTransaction();
    }

    /**
     * 模糊搜索
     *
     * @param phoneNumber
     * @return
     */
    public List<TCard> findCardByPhoneNum(String phoneNumber, String uid) {
        SQLiteDatabase db = getReadableDatabase();
        // phoneNumber goes into LIKE as given, with no wildcards added, so callers wanting a
        // partial match pass their own % signs. The left join keeps cards whose company is not in
        // t_company, leaving cName null, and a cId stored in several t_company rows yields one
        // TCard per row.
        String rawSql = "Select a.key as key,a._id as _id,a.cId as cId, a.phone1 as phone1, a.name as name,a.parentName as parentName,a.post as post,b.cName as cName,a.shortNum as shortNum  from t_card a left join t_company b on a.cId = b.cId  where a.uPhone = ? and ( a.phone1 like ? or a.phone2 like ? or a.shortNum like ? or a.telephone1 like ? or a.telephone2 like ?)";
        String[] selectionArgs = new String[] { uid, phoneNumber, phoneNumber,
                phoneNumber, phoneNumber, phoneNumber };
        Cursor cursor = db.rawQuery(rawSql, selectionArgs);
        List<TCard> list = new ArrayList<TCard>();

        // 游标移到第一条记录准备
        cursor.moveToFirst();

        // For an empty result isAfterLast is true at once, so the loop ends immediately and an
        // empty list is returned.
        while (!cursor.isAfterLast()) {

            TCard c = new TCard();
            c.setCid(cursor.getString(cursor.getColumnIndex("cId")));

            c.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
            c.setShortNum(cursor.getString(cursor.getColumnIndex("shortNum")));

            c.setName(cursor.getString(cursor.getColumnIndex("name")));
            c.setPost(cursor.getString(cursor.getColumnIndex("post")));

            c.setParentName(cursor.getString(cursor.getColumnIndex("parentName")));
            c.setCompanyName(cursor.getString(cursor.getColumnIndex("cName")));
            c.setKey(cursor.getString(cursor.getColumnIndex("key")));
            list.add(c);
            cursor.moveToNext();
        }
        // 关闭游标，释放资源
        cursor.close();
        return list;

    }

}
