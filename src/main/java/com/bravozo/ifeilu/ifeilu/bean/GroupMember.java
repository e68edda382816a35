/*
 * Group member contact record moved from a JSON object into ContentValues. fromJsonObject reads
 * fifteen keys with getString and throws on the first one that is absent.
 * toFixedContentValues4ifeilu writes the same fifteen fields under the JSON name with a
 * groupmember_ prefix, so "cellphone1" becomes "groupmember_cellphone1". The fields are private
 * and this class has no accessors, so these two methods are its only way in and out.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

public class GroupMember {


	/**
	 * The part after the prefix keeps the JSON key's case, so createTime becomes
	 * groupmember_createTime and is not lowercased as it is in the Group keys.
	 */
	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("groupmember_address", groupmember_address);
		values.put("groupmember_cellphone1", groupmember_cellphone1);
		values.put("groupmember_cellphone2", groupmember_cellphone2);
		values.put("groupmember_company", groupmember_company);
		values.put("groupmember_cornet", groupmember_cornet);
		values.put("groupmember_createTime", groupmember_createTime);
		values.put("groupmember_csoporttagId", groupmember_csoporttagId);
		values.put("groupmember_email", groupmember_email);
		values.put("groupmember_fax", groupmember_fax);
		values.put("groupmember_groupId", groupmember_groupId);
		values.put("groupmember_modifyTime", groupmember_modifyTime);
		values.put("groupmember_name", groupmember_name);
		values.put("groupmember_phone1", groupmember_phone1);
		values.put("groupmember_phone2", groupmember_phone2);
		values.put("groupmember_position", groupmember_position);
		return values;
	}

	/**
	 * The local variable is named group but holds a member. Values come back as text even when the
	 * JSON holds numbers.
	 */
	public static GroupMember fromJsonObject(JSONObject obj) throws Exception {
		GroupMember group = new GroupMember();
		group.groupmember_company = obj.getString("company");
		group.groupmember_phone1 = obj.getString("phone1");
		group.groupmember_phone2 = obj.getString("phone2");
		group.groupmember_email = obj.getString("email");
		group.groupmember_fax = obj.getString("fax");
		group.groupmember_groupId = obj.getString("groupId");
		group.groupmember_csoporttagId = obj.getString("csoporttagId");
		group.groupmember_cellphone1 = obj.getString("cellphone1");
		group.groupmember_cellphone2 = obj.getString("cellphone2");
		group.groupmember_cornet = obj.getString("cornet");
		group.groupmember_createTime = obj.getString("createTime");
		group.groupmember_modifyTime = obj.getString("modifyTime");
		group.groupmember_address = obj.getString("address");		
		group.groupmember_name = obj.getString("name");
		group.groupmember_position = obj.getString("position");
		return group;
	}	 

	
	/**
	 * Every field stays null until fromJsonObject fills it, and is written as a null value if it
	 * is never set.
	 */
	private String  groupmember_address ;
	private String  groupmember_cellphone1 ;
	private String  groupmember_cellphone2 ;
	private String  groupmember_company ;
	private String  groupmember_cornet ;
	private String  groupmember_createTime ;
	private String  groupmember_csoporttagId ;
	private String  groupmember_email ;
	private String  groupmember_fax ;
	private String  groupmember_groupId ;
	private String  groupmember_modifyTime ;
	private String  groupmember_name ;
	private String  groupmember_phone1 ;
	private String  groupmember_phone2 ;
	private String  groupmember_position ;
}
