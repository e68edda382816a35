package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

/** 公告，对应表 t_notice */
public class TNotice {
	public String id;
	public String cid;
	public String title;
	public String content;
	public String createtime; // 毫秒
	public String updatetime; // 毫秒
	public String key;
	public String url; // 网页链接
	public String image; // 图片地址
	public String htmlcontent; // 网页内容

	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("cId", cid);
		values.put("title", title);
		values.put("content", content);
		values.put("createtime", createtime);
		values.put("updatetime", updatetime);
		values.put("key", key);
		values.put("url", url);
		values.put("image", image);
		values.put("htmlcontent", htmlcontent);
		return values;
	}

	/**
	 * id, title, createtime and updatetime (epoch milliseconds) must be present; content, url,
	 * image and htmlcontent may be missing. cid and routeKey come from the caller.
	 */
	public static TNotice fromJsonObject(String cid, JSONObject obj, String routeKey)
			throws Exception { // 从JSONObject 生成 TNotice
		TNotice tNotice = new TNotice();
		tNotice.id = obj.getString("id");
		tNotice.cid = cid;
		tNotice.title = obj.getString("title");
		tNotice.content = obj.optString("content");
		tNotice.createtime = obj.getString("createtime");
		tNotice.updatetime = obj.getString("updatetime");
		tNotice.key = routeKey;
		tNotice.url = obj.optString("url");
		tNotice.image = obj.optString("image");
		tNotice.htmlcontent = obj.optString("htmlcontent");
		return tNotice;
	}
}
