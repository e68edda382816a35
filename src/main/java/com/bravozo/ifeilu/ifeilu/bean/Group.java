/*
 * Group record copied from a JSON object into ContentValues. fromJsonObject reads six keys with
 * getString, so any absent key throws, and stores them through the setters.
 * toFixedContentValues4ifeilu writes the same six fields under group_-prefixed keys. The two sides
 * use different names, for example JSON "groupId" lands in "group_id" and "modifyTime" in
 * "group_modifytime", so a change to one side needs the matching change on the other.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * 群
 * 群名称：group_name
 * 当前组创建者：group_creator
 * 当前组创建时间:group_createtime
 * 当前组最新修改时间：group_modifytime
 * 当前组可见性：group_visible
 */
public class Group{


	public String getId() {
		return group_id;
	}

	public void setId(String group_id) {
		this.group_id = group_id;
	}

	public String getGroupName() {
		return group_name;
	}

	public void setGroupName(String group_name) {
		this.group_name = group_name;
	}

	public String getGroupCreator() {
		return group_creator;
	}

	public void setGroupCreator(String group_creator) {
		this.group_creator = group_creator;
	}

	public String getGroupCreateTime() {
		return group_createtime;
	}

	public void setGroupCreateTime(String group_createtime) {
		this.group_createtime = group_createtime;
	}

	public String getGroupModifyTime() {
		return group_modifytime;
	}

	public void setGroupModifyTime(String group_modifytime) {
		this.group_modifytime = group_modifytime;
	}
	
	public String getGroupVisible() {
		return group_visible;
	}

	public void setGroupVisible(String group_visible) {
		this.group_visible = group_visible;
	}
	
	/**
	 * Each key matches its field name exactly. A field that was never set is written as a null
	 * value under its key.
	 */
	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		
		values.put("group_createtime", group_createtime);
		values.put("group_creator", group_creator);
		values.put("group_id", group_id);    
		values.put("group_modifytime", group_modifytime);    
		values.put("group_name", group_name);    
		values.put("group_visible", group_visible);    
		return values;
	}
	
	/**
	 * All six values are read as text, so a numeric createTime or visible flag arrives in its
	 * string form.
	 */
	public static Group fromJsonObject(JSONObject obj) throws Exception {
		Group group = new Group();
		group.setId(obj.getString("groupId"));
		group.setGroupVisible(obj.getString("visible"));
		group.setGroupName(obj.getString("name"));
		group.setGroupModifyTime(obj.getString("modifyTime"));
		group.setGroupCreator(obj.getString("creator"));
		group.setGroupCreateTime(obj.getString("createTime"));
		return group;
	}	 
	
	private String group_id;
	private String group_name;
	private String group_creator;
	private String group_createtime;
	private String group_modifytime;
	private String group_visible;
}
