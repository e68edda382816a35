/*
 * Holds one colleague post parsed from a JSON object and converts it to ContentValues.
 * fromJsonObject copies seven string keys, reading "createDate" into creatDate.
 * toFixedContentValues4ifeilu writes them back with cid under "cId" and the date padded to
 * millisecond length.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

public class ColleaguesTalk {
	public String cid;
	public String name;
	public String phone;
	public String id;
	public String content;
	public String parentId;
	public String creatDate;

	/**
	 * getString throws on the first absent key, so a partial object produces no instance; numeric
	 * JSON values come back in their text form.
	 */
	public static ColleaguesTalk fromJsonObject(String phone, JSONObject obj)
			throws Exception {
		ColleaguesTalk tColleaguesTalk = new ColleaguesTalk();
		tColleaguesTalk.cid = obj.getString("cid");
		tColleaguesTalk.name = obj.getString("name");
		tColleaguesTalk.phone = obj.getString("phone");
		tColleaguesTalk.id = obj.getString("id");
		tColleaguesTalk.content = obj.getString("content");
		tColleaguesTalk.parentId = obj.getString("parentId");
		tColleaguesTalk.creatDate = obj.getString("createDate");
		return tColleaguesTalk;
	}

	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("cId", cid);
		// pad second-based timestamps to milliseconds
		if (creatDate.length() < 13) {
		creatDate  +=  "000";	
		}
		values.put("createDate", creatDate);	
		values.put("id", id);
		values.put("phone", phone);
		values.put("name", name);
		values.put("parentId", parentId);
		return values;
	}
}
