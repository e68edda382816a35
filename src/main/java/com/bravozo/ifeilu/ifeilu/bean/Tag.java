/*
 * Tag record read from a JSON object and written as ContentValues. fromJsonObject reads its keys
 * with getString, and toFixedContentValues4ifeilu writes the fields with a tag_ prefix. It
 * lowercases markedName and markDate to tag_markedname and tag_markdate but keeps the capital D of
 * tag_updateDate.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

public class Tag {


	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();	
		values.put("tag_id", id);
		values.put("tag_content", content);
		values.put("tag_phone", phone);
		values.put("tag_marked", marked);  
		values.put("tag_markedname", markedName);          
		values.put("tag_markdate", markDate);    
		values.put("tag_updateDate", updateDate);       
		return values;
	}
	
	/**
	 * Any absent key throws JSONException before a Tag is returned.
	 */
	public static Tag fromJsonObject(JSONObject obj) throws Exception {
		Tag tag = new Tag();
		tag.id = obj.getString("id");
		tag.content = obj.getString("content");
		tag.phone= obj.getString("phone");
		tag.marked= obj.getString("marked");
		tag.markedName= obj.getString("markedName");
		tag.markDate= obj.getString("markDate");
		tag.markDate= obj.getString("markDate");
		tag.updateDate= obj.getString("updateDate");
		return tag;
	}	 
	
	public String id;
	public String content;
	public String phone;
	public String marked;
	public String markedName;
	public String markDate;
	public String updateDate;
}
