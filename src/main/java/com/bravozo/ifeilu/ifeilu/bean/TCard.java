/*
 * Contact card built from a compact JSON object whose values sit under short keys, and written out
 * as ContentValues under full column names. fromJsonObject reads every key with optString, adds
 * the owner phone and key passed in by the caller, and forces the two flag fields to "1"/"0"
 * strings. toFixedContentValues4ifeilu copies every field except companyName into the values.
 * Apart from the getters and setters, that method is the only way the data leaves.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import android.content.ContentValues;

import org.json.JSONObject;

public class TCard {
	/**
	 * optString returns an empty string for an absent key instead of throwing, so a sparse object
	 * still yields a card with empty fields rather than nulls.
	 */
	public static TCard fromJsonObject(String phone, JSONObject jo,String key) throws Exception {
		TCard tCard = new TCard();
		tCard.setId(jo.optString("i"));
		tCard.setCid(jo.optString("j"));
		tCard.setEmail(jo.optString("m"));
		tCard.setFax(jo.optString("x"));
		tCard.setGender(jo.optString("g"));
		// Only the exact text "true" gives "1". A JSON boolean true also reads as "true" through
		// optString, while a missing key, "True" or "1" all give "0".
		String isDepttmp = jo.optString("d");
		if (isDepttmp.equals("true")) {
			tCard.setIsDept("1");
		} else {
			tCard.setIsDept("0");
		}
		// isOften is not taken from the JSON; every parsed card starts at "0".
		tCard.setIsOften("0");
		tCard.setLv(jo.optString("lv"));
		tCard.setName(jo.optString("k"));
		tCard.setNote(jo.optString("w"));
		tCard.setOrderNum(jo.optString("o"));
		tCard.setParentId(jo.optString("a"));
		tCard.setParentName(jo.optString("n"));
		tCard.setPhone1(jo.optString("p"));
		tCard.setPhone2(jo.optString("h"));
		tCard.setPinyin(jo.optString("y"));
		tCard.setPost(jo.optString("b"));
		tCard.setRv(jo.optString("rv"));
		tCard.setSecurity(jo.optString("security"));
		tCard.setShortNum(jo.optString("s"));
		tCard.setT9code(jo.optString("q"));
		tCard.setTelephone1(jo.optString("t"));
		tCard.setTelephone2(jo.optString("e"));
		tCard.setImagePath(jo.optString("imagePath"));
		// uphone and key come from the method arguments, not from the JSON, so the same JSON
		// parsed for two owners gives two different cards.
		tCard.setUphone(phone);
		tCard.setOpenfireState(jo.optString("f"));
		tCard.setaddress(jo.optString("r"));
		tCard.setKey(key);
		tCard.setcyAcc(jo.optString("v"));
		return tCard;
	}
	public String getaddress() {
		return address;
	}
	public void setaddress(String address) {
		this.address = address;
	}
    public String getcyAcc() {
		return cyAcc;
	}
	public void setcyAcc(String cyAcc) {
		this.cyAcc = cyAcc;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getOpenfireState() {
		return openfireState;
	}
	public void setOpenfireState(String openfireState) {
		this.openfireState = openfireState;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	/**
	 * companyName is neither set by fromJsonObject nor written by toFixedContentValues4ifeilu, so
	 * it holds only what a caller sets through this setter.
	 */
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getUphone() {
		return uphone;
	}

	public void setUphone(String uphone) {
		this.uphone = uphone;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getIsDept() {
		return isDept;
	}

	public void setIsDept(String isDept) {
		this.isDept = isDept;
	}

	public String getIsOften() {
		return isOften;
	}

	public void setIsOften(String isOften) {
		this.isOften = isOften;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public String getShortNum() {
		return shortNum;
	}

	public void setShortNum(String shortNum) {
		this.shortNum = shortNum;
	}

	public String getTelephone1() {
		return telephone1;
	}
	
	public void setTelephone1(String telephone1) {
		this.telephone1 = telephone1;
	}

	public String getTelephone2() {
		return telephone2;
	}
	
	public void setTelephone2(String telephone2) {
		this.telephone2 = telephone2;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getT9code() {
		return t9code;
	}

	public void setT9code(String t9code) {
		this.t9code = t9code;
	}

	public String getLv() {
		return lv;
	}

	public void setLv(String lv) {
		this.lv = lv;
	}
	public String getRv() {
		return rv;
	}
	public void setRv(String rv) {
		this.rv = rv;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	/**
	 * Three keys differ from their field names: cid goes to "cId", uphone to "uPhone" and address
	 * to "adr". A null field is stored as a null value under its key.
	 */
	public ContentValues toFixedContentValues4ifeilu() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("cId", cid);
		values.put("email", email);
		values.put("fax", fax);
		values.put("gender", gender);
		values.put("isDept", isDept);
		values.put("isOften", isOften);
		values.put("lv", lv);
		values.put("name", name);
		values.put("note", note);
		values.put("orderNum", orderNum);
		values.put("parentId", parentId);
		values.put("parentName", parentName);
		values.put("phone1", phone1);
		values.put("phone2", phone2);
		values.put("pinyin", pinyin);
		values.put("post", post);
		values.put("rv", rv);
		values.put("security", security);
		values.put("shortNum", shortNum);
		values.put("t9code", t9code);
		values.put("telephone1", telephone1);
		values.put("telephone2", telephone2);
		values.put("uPhone", uphone);
		values.put("imagePath", imagePath);
		values.put("openfireState", openfireState);
		values.put("key",key);
		values.put("cyAcc",cyAcc);
		values.put("adr",address);
		return values;
	}

	/**
	 * Every value is kept as a string, including the isDept and isOften flags, which hold "1" or
	 * "0" after parsing.
	 */
	private String id;
	private String cid;
	private String companyName;
	private String uphone;
	private String parentId;
	private String parentName;
	private String security;
	private String isDept;
	private String isOften;
	private String name;
	private String pinyin;
	private String gender;
	private String post;
	private String phone1;
	private String phone2;
	private String shortNum;
	private String telephone1;
	private String telephone2;
	private String fax;
	private String email;
	private String note;
	private String t9code;
	private String lv;
	private String rv;
	private String orderNum;
	private String openfireState;
	private String imagePath;
	private String key;
	private String cyAcc;
	private String address;
}
