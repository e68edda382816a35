/*
 * Holds one post or reply as read from the server's JSON and turns it into ContentValues for the
 * local database. fromJsonObject copies the fields as strings. The JSON "nickname" becomes name,
 * and the JSON "name" becomes phone.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

public class TDynamic {

	public String cid;
	public String name;
	public String phone;
	public String projectId;
	public String id;
	public String content;
	public String parentId;
	public String creatDate;
	public String modificationDate;

	/**
	 * getString throws when a key is missing, so one incomplete object stops the parse.
	 */
	public static TDynamic fromJsonObject(String uphone, JSONObject obj) throws Exception {
		TDynamic tProject = new TDynamic();
		tProject.cid = obj.getString("cid");
		tProject.name = obj.getString("nickname");
		tProject.phone = obj.getString("name");
		tProject.projectId = obj.getString("projectId");
		tProject.id = obj.getString("id");
		tProject.content = obj.getString("content");
		tProject.parentId = obj.getString("parentId");
		tProject.creatDate = obj.getString("createDate");
		tProject.modificationDate = obj.getString("modificationDate");
		return tProject;
	}

	public ContentValues toFixedContentValues4ifeilu(Context context) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("cId", cid);
		// 秒级时间戳补齐为毫秒
		if (creatDate.length() < 13) {
			creatDate = creatDate + "000";
		}
		values.put("createDate", creatDate);
		values.put("id", id);
		values.put("modificationDate", modificationDate);
		values.put("name", name);
		values.put("phone", phone);
		values.put("parentId", parentId);
		values.put("projectId", projectId);
		return values;
	}
}
