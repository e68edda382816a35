/*
 * Company entry built from a JSON object plus the caller's phone number and flattened into
 * key/value form. fromJsonObject fills most fields from the JSON, sets the new-message and state
 * flags to "0" and stamps cupdateTime with the current time. toFixedContentValues4ifeilu and
 * toFixedMapValues4ifeilu produce the same eleven keys with the same values, one as ContentValues
 * and one as a HashMap.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class TCompany {
	public String cid; // 公司ID
	public String cname; // 公司名称
	public String chasNew; // 公司是否有新消息(0:无,1:有)
	public String clogoPath;// 公司logo路径
	public String cstate; // 公司查询结果(0:展开 1:收起 2:无查询结果)
	public String cupdateTime; // 公司更新时间
	public String uphone; // 所注册的电话号码
	public String key;
	public String imageUpdate;
	public String accountManagerName;
	public String accountManagerPhone;

	/**
	 * Some keys differ from their field names in case or wording, for example key goes to "cKey"
	 * and imageUpdate to "imageUpdateTime".
	 */
	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("cId", cid);
		values.put("uPhone", uphone);
		values.put("cName", cname);
		values.put("cState", cstate);
		values.put("imageUpdateTime", imageUpdate);
		values.put("cLogoPath", clogoPath);
		values.put("cHasNew", chasNew);
		values.put("cUpdateTime", cupdateTime);
		values.put("cKey", key);
		values.put("accountManagerName", accountManagerName);
		values.put("accountManagerPhone", accountManagerPhone);
		// A null logo path ends up stored as an empty string rather than null.
		if (clogoPath == "" || clogoPath == null) {
			values.put("cLogoPath", "");
		}
		return values;
	}

	/**
	 * Mirrors toFixedContentValues4ifeilu key for key, so a new field has to be added to both
	 * methods.
	 */
	public HashMap<String, String> toFixedMapValues4ifeilu() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cId", cid);
		values.put("uPhone", uphone);
		values.put("cName", cname);
		values.put("cState", cstate);
		values.put("imageUpdateTime", imageUpdate);
		values.put("cLogoPath", clogoPath);
		values.put("cHasNew", chasNew);
		values.put("cUpdateTime", cupdateTime);
		values.put("cKey", key);
		values.put("accountManagerName", accountManagerName);
		values.put("accountManagerPhone", accountManagerPhone);
		if (clogoPath == "" || clogoPath == null) {
			values.put("cLogoPath", "");
		}
		return values;
	}

	/**
	 * phone is stored as uphone, routeKey feeds key and imagename feeds clogoPath. getString
	 * throws if any of the seven JSON keys is absent.
	 */
	@SuppressLint("SimpleDateFormat")
	public static TCompany fromJsonObject(String phone, JSONObject obj)
			throws Exception { // 从JSONObject 生成 TCompany
		TCompany tCompany = new TCompany();
		tCompany.cid = obj.getString("cid");
		tCompany.cname = obj.getString("name");
		tCompany.chasNew = "0";
		tCompany.cstate = "0";
		tCompany.clogoPath = obj.getString("imagename");
		tCompany.imageUpdate = obj.getString("imageUpdatetime");
		// cupdateTime is the time of this parse, not a server value. It uses the pattern
		// yyyy-MM-dd HH:mm:ss in the default locale and time zone, which is what the lint
		// suppression above covers.
		Date date = new Date();
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String accessTime = s.format(date);
		tCompany.cupdateTime = accessTime;
		tCompany.uphone = phone;
		tCompany.key = obj.getString("routeKey");
		tCompany.accountManagerName = obj.getString("accountManagerName");
		tCompany.accountManagerPhone = obj.getString("accountManagerPhone");
		return tCompany;
	}
}
