/*
 * Holds one project as read from the server's JSON and turns it into ContentValues for the local
 * database. fromJsonObject copies each field as a string, and start and end times of 11 characters
 * or fewer get "000" appended, so a seconds value becomes milliseconds.
 * toFixedContentValues4ifeilu writes the fields under matching keys, except that cid goes under
 * "cId".
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

public class TProject {
	public String boss;// ' 项目负责人',
	public String cid;
	public String createDate;// ' 创建时间',
	public String creator;// ' 创建者',
	public String endDate;// ' 项目结束时间',
	public String members;// ' 项目团队人员',
	public String name;// ' 项目名称',
	public String progress;// ' 项目进度',
	public String projectId;// ' 项目ID',
	public String startDate;// ' 项目开始时间',
	public String target;
	public String type;// ' 项目种类',
	public String visibility;
	
	/**
	 * Each getString throws when its key is missing, so an incomplete project fails the whole
	 * parse.
	 */
	public static TProject fromJsonObject(String uphone, JSONObject obj) throws Exception {
		TProject tProject = new TProject();
		tProject.boss = obj.getString("boss");
		tProject.cid = obj.getString("cid");
		tProject.type = obj.getString("type");
		tProject.createDate = obj.getString("createDate");
		tProject.creator = obj.getString("creator");
		tProject.endDate = obj.getString("endDate");
		// For example "1234567890" becomes "1234567890000". createDate gets no such padding and is
		// stored as received.
		if(tProject.endDate.length()<=11){
			tProject.endDate+="000";
		}
		tProject.name = obj.getString("name");
		tProject.progress = obj.getString("progress");
		tProject.projectId = obj.getString("projectId");
		tProject.startDate = obj.getString("startDate");
		if(tProject.startDate.length()<=11){
			tProject.startDate+="000";
		}
		tProject.target = obj.getString("target");
		tProject.visibility = obj.getString("visibility");
		tProject.members = obj.getString("members");
		return tProject;
	}

	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("boss", boss);
		values.put("cId", cid);
		values.put("type", type);
		values.put("createDate", createDate);
		values.put("creator", creator);
		values.put("endDate", endDate);
		values.put("members", members);
		values.put("name", name);
		values.put("progress", progress);
		values.put("projectId", projectId);
		values.put("startDate", startDate);
		values.put("target", target);
		values.put("visibility", visibility);
		return values;
	}
}
