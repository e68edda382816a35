/*
 * Holds one contact's data as public fields, plus one small holder class for each kind of repeated
 * entry such as phones, addresses and IM handles. Callers fill it through the add methods. Each
 * one creates its list on first use and appends one entry, so every list stays null until
 * something is added, and readers must check for null. Most add methods trim their main value, and
 * addPhone also strips it down to digits and reformats it. setPosition depends on call order
 * because it edits whichever organization was added last. isIgnorable reads only a few fields to
 * decide whether the contact has content worth keeping.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactStruct {
	private static final String LOG_TAG = "ContactStruct";
	public static final int NAME_ORDER_TYPE_ENGLISH = 0;
	public static final int NAME_ORDER_TYPE_JAPANESE = 1;

	/**
	 * Null until addStructuredName is called; both overloads leave it non-null afterwards.
	 */
	public StructuredName structuredName;

	public static class StructuredName {
		public String displayName;
		public String familyName; // 姓
		public String middleName; // 中间名
		public String giveName; // 名
		public String prefix;
		public String suffix;
		public String phoneticFamilyName;
		public String phoneticMiddleName;
		public String phoneticGivenName;
		public String fullNameStyle;
		public String phoneticNameStyle;
	}

	public String phoneticName; // 拼写
	public String nickName; // 昵称
	/**
	 * Like every list below, this stays null until its add method first runs, and then only grows;
	 * no method here removes entries.
	 */
	public List<NickNameData> nicknameList;
	public List<PhoneData> phoneList;
	public List<ContactMethod> contactmethodList;
	public List<AddressData> addressList;
	public List<OrganizationData> organizationList;
	public List<SipAddressData> sipaddressList;
	public List<IMData> imList;
	public List<AnniversaryData> anniversaryList;
	public List<URLData> urlList;
	public List<Relation> relationList;

	public String note; // 备注

	public String birthday;

	public Map<String, List<String>> extensionMap;

	// hold photo
	public byte[] photoBytes;
	public String photoType;
	public String title; // 职位

	public static class PhoneData { // phone
		public String type; // 类型
		public String data; // 手机号码
		public String label; // 标签
		public boolean isPrimary;
	}

	public static class ContactMethod {
		public String type; // 类型
		public String data; // 联系方式
		public String label; // 标签
		public boolean isPrimary;
	}

	public static class NickNameData {
		public String type;
		public String name;
		public String label;
		public boolean isPrimary;
	}

	public static class AddressData { // 地址
		public String type;
		public String formattedAddress; // 完整地址
		public String street;
		public String pobox; // 邮政信箱
		public String neighborhood; // 附近
		public String city;
		public String region;
		public String postCode; // 邮政编码
		public String country; // 国家
		public String label; // 标签
		public boolean isPrimary;
	}

	public static class OrganizationData { // 公司
		/**
		 * addOrganization never sets this, so organizations built in this class keep the default
		 * 0.
		 */
		public int type;
		public String companyName; // 公司名称
		public String department;
		public String positionName; // 职位
		public boolean isPrimary; // 主公司
	}

	public static class IMData { // 即时通讯
		public String type;
		public String data;
		public String label;
		public boolean isParimary;
	}

	public static class SipAddressData { // 地址
		public String type;
		public String data;
		public String label;
		public boolean isPrimary;
	}

	public static class URLData {
		public String type;
		public String data;
		public String label;
		public boolean isPrimary;
	}

	public static class AnniversaryData {
		public String type;
		public String data;
		public String label;
		public boolean isParimary;
	}

	public static class Relation {
		public String type;
		public String data;
		public String label;
		public boolean isPrimary;
	}

	/**
	 * Stores every argument unchanged, nulls included; unlike the phone or address methods,
	 * nothing is trimmed.
	 */
	public void addnickName(String type, String nname, String label, boolean isPrimary) {
		if (nicknameList == null) {
			nicknameList = new ArrayList<NickNameData>();
		}
		final NickNameData nickName = new NickNameData();
		nickName.type = type;
		nickName.name = nname;
		nickName.label = label;
		nickName.isPrimary = isPrimary;
		nicknameList.add(nickName);
	}

	/**
	 * A null argument installs an empty StructuredName whose fields are all null, unlike the
	 * field-by-field overload, which substitutes empty strings.
	 */
	public void addStructuredName(StructuredName sn) {
		this.structuredName = sn == null ? new StructuredName() : sn;
	}

	/**
	 * Creates the name holder if needed, then overwrites all eleven of its fields and turns each
	 * null argument into an empty string, so a second call replaces every part rather than merging
	 * with the first.
	 */
	public void addStructuredName(String displayName, String familyName,
			String fullNameStyle, String giveName, String middleName,
			String phoneticFamilyName, String phoneticGivenName,
			String phonicMiddleName, String phoneticNameStyle, String prefix,
			String suffix) {
		if (this.structuredName == null) {
			this.structuredName = new StructuredName();
		}
		this.structuredName.displayName = displayName == null ? "" : displayName;
		this.structuredName.familyName = familyName == null ? "" : familyName;
		this.structuredName.fullNameStyle = fullNameStyle == null ? ""
				: fullNameStyle;
		this.structuredName.giveName = giveName == null ? "" : giveName;
		this.structuredName.middleName = middleName == null ? "" : middleName;
		this.structuredName.phoneticFamilyName = phoneticFamilyName == null ? ""
				: phoneticFamilyName;
		this.structuredName.phoneticGivenName = phoneticGivenName == null ? ""
				: phoneticGivenName;
		this.structuredName.phoneticMiddleName = phonicMiddleName == null ? ""
				: phonicMiddleName;
		this.structuredName.phoneticNameStyle = phoneticNameStyle == null ? ""
				: phoneticNameStyle;
		this.structuredName.prefix = prefix == null ? "" : prefix;
		this.structuredName.suffix = suffix == null ? "" : suffix;
	}

	public void addSipAddress(String type, String sip, String label, boolean isPrimary) {
		if (sipaddressList == null) {
			sipaddressList = new ArrayList<SipAddressData>();
		}
		final SipAddressData sipAddress = new SipAddressData();
		sipAddress.type = type;
		final StringBuilder tmpBuilder = new StringBuilder();
		// trim fails on null, so a null sip throws NullPointerException before the entry is added;
		// the loop then copies each character unchanged, so data equals the trimmed text.
		String tmpPhoneNumber = sip.trim();
		final int size = tmpPhoneNumber.length();
		for (int i = 0; i < size; i++) {
			final char ch = tmpPhoneNumber.charAt(i);
			tmpBuilder.append(ch);

		}
		sipAddress.data = tmpBuilder.toString();
		sipAddress.label = label;
		sipAddress.isPrimary = isPrimary;
		sipaddressList.add(sipAddress);
	}

	public void addRelation(String type, String relation, String label, boolean isPrimary) {
		if (relationList == null) {
			relationList = new ArrayList<Relation>();
		}
		final Relation rel = new Relation();
		rel.type = type;
		final StringBuilder builder = new StringBuilder();
		// As in addSipAddress, the value is only trimmed, so "  Anna " is stored as "Anna", and a
		// null relation throws NullPointerException.
		String tmpRelation = relation.trim();
		final int size = tmpRelation.length();
		for (int i = 0; i < size; i++) {
			final char ch = tmpRelation.charAt(i);
			builder.append(ch);
		}
		rel.data = builder.toString();
		rel.label = label;
		rel.isPrimary = isPrimary;
		relationList.add(rel);
	}

	public void addIM(String type, String im, String label, boolean isPrimary) {
		if (imList == null) {
			imList = new ArrayList<IMData>();
		}
		final IMData imData = new IMData();
		imData.type = type;
		final StringBuilder tmpBuilder = new StringBuilder();
		// The handle is stored trimmed, with no check of its format against the type.
		String tmpIM = im.trim();
		final int size = tmpIM.length();
		for (int i = 0; i < size; i++) {
			final char ch = tmpIM.charAt(i);
			tmpBuilder.append(ch);
		}
		imData.data = tmpBuilder.toString();
		imData.label = label;
		imData.isParimary = isPrimary;
		imList.add(imData);
	}

	public void addAnniversary(String type, String anniversary, String label, boolean isPrimary) {
		if (anniversaryList == null) {
			anniversaryList = new ArrayList<AnniversaryData>();
		}
		final AnniversaryData anniversaryData = new AnniversaryData();
		anniversaryData.type = type;
		final StringBuilder tmpBuilder = new StringBuilder();
		// The date text is stored trimmed but otherwise as given; its format is never checked or
		// parsed.
		String tmpAnniversary = anniversary.trim();
		final int size = tmpAnniversary.length();
		for (int i = 0; i < size; i++) {
			final char ch = tmpAnniversary.charAt(i);
			tmpBuilder.append(ch);
		}
		anniversaryData.data = tmpBuilder.toString();
		anniversaryData.label = label;
		anniversaryData.isParimary = isPrimary;
		anniversaryList.add(anniversaryData);
	}

	public void addAddress(String type, String formattedAddress, String street,
			String pobox, String neghbohood, String city, String region,
			String postCode, String country, String label, boolean isPrimary) {
		if (addressList == null) {
			addressList = new ArrayList<AddressData>();
		}
		final AddressData addressData = new AddressData();
		addressData.type = type;
		final StringBuilder tmpBuilder = new StringBuilder();
		// Only the formatted address is trimmed, and a null one throws NullPointerException; the
		// separate parts and the label are stored untrimmed, with null replaced by an empty
		// string.
		String tmpAddress = formattedAddress.trim();
		final int size = tmpAddress.length();
		for (int i = 0; i < size; i++) {
			final char ch = tmpAddress.charAt(i);
			tmpBuilder.append(ch);
		}
		addressData.formattedAddress = tmpBuilder.toString();
		addressData.street = street != null ? street : "";
		addressData.pobox = pobox == null ? "" : pobox;
		addressData.neighborhood = neghbohood == null ? "" : neghbohood;
		addressData.city = city == null ? "" : city;
		addressData.region = region == null ? "" : region;
		addressData.postCode = postCode == null ? "" : postCode;
		addressData.country = country == null ? "" : country;
		addressData.label = label == null ? "" : label;
		addressData.isPrimary = isPrimary;
		addressList.add(addressData);
	}

	public void addURI(String type, String url, String label, boolean isPrimary) {
		if (urlList == null) {
			urlList = new ArrayList<URLData>();
		}
		final URLData uriData = new URLData();
		uriData.type = type;
		final StringBuilder tmpBuilder = new StringBuilder();
		// The URL is trimmed only; it is not validated or normalized.
		String tmpURI = url.trim();
		final int size = tmpURI.length();
		for (int i = 0; i < size; i++) {
			final char ch = tmpURI.charAt(i);
			tmpBuilder.append(ch);
		}
		uriData.data = tmpBuilder.toString();
		uriData.label = label;
		uriData.isPrimary = isPrimary;
		urlList.add(uriData);
	}

	public void addPhone(String type, String phoneNumber, String label,
			boolean isPrimary) {
		if (phoneList == null) {
			phoneList = new ArrayList<PhoneData>();
		}
		final PhoneData phoneData = new PhoneData();
		phoneData.type = type;
		final StringBuilder tmpBuilder = new StringBuilder();
		// Keeps only ASCII digits, plus a '+' that is the first character of the trimmed text. For
		// example, " +1 (555) 123-4567" becomes "+15551234567", while in "12+34" the plus is
		// dropped to give "1234". Letters, commas and other separators are discarded too.
		String tmpPhoneNumber = phoneNumber.trim();
		final int size = tmpPhoneNumber.length();
		for (int i = 0; i < size; i++) {
			char ch = tmpPhoneNumber.charAt(i);
			// keep digits and a leading '+'
			if (('0' <= ch && ch <= '9') || (i == 0 && ch == '+')) {	
				tmpBuilder.append(ch);
			}

		}
		// The stored value is whatever PhoneNumberUtils.formatNumber returns for the cleaned
		// digits, not the bare digit string, so comparisons against raw digits must strip it
		// again.
		phoneData.data = PhoneNumberUtils.formatNumber(tmpBuilder.toString());
		phoneData.label = label;
		phoneData.isPrimary = isPrimary;
		phoneList.add(phoneData);
	}

	/**
	 * Stores data exactly as passed, with no trimming and no null substitution.
	 */
	public void addContactmethod(String type, String data, String label, boolean isPrimary) {
		if (contactmethodList == null) {
			contactmethodList = new ArrayList<ContactMethod>();
		}
		ContactMethod method = new ContactMethod();
		method.type = type;
		method.data = data;
		method.label = label;
		method.isPrimary = isPrimary;
		contactmethodList.add(method);
	}

	public void addOrganization(String companyName, String department, String positionName, boolean isPrimary) {
		if (organizationList == null) {
			organizationList = new ArrayList<OrganizationData>();
		}
		final OrganizationData org = new OrganizationData();
		org.companyName = companyName;
		org.department = department;
		org.positionName = positionName;
		org.isPrimary = isPrimary;
		organizationList.add(org);
	}

	/**
	 * Writes the position into the most recently added organization, so it must follow the
	 * matching addOrganization call. If there is none, it first adds a non-primary organization
	 * with an empty company and department.
	 */
	public void setPosition(String positionValue) {
		if (organizationList == null) {
			organizationList = new ArrayList<OrganizationData>();
		}
		final int size = organizationList.size();
		OrganizationData lastOrg;
		if (size == 0) {
			this.addOrganization("", "", null, false);
			// The list was empty, so the placeholder just added sits at index 0.
			lastOrg = organizationList.get(0);
		} else {
			lastOrg = organizationList.get(size - 1);
		}

		lastOrg.positionName = positionValue;
	}

	/**
	 * 检测联系人是否可忽略
	 */
	public boolean isIgnorable() {
		// True only when nickName and phoneticName are null or empty and neither the phone list
		// nor the contact-method list has an entry. structuredName, addresses, organizations, note
		// and the other lists are not consulted, so a contact holding only a name or an address
		// still counts as ignorable.
		return TextUtils.isEmpty(nickName)
				&& TextUtils.isEmpty(phoneticName)
				&& (phoneList == null || phoneList.size() == 0)
				&& (contactmethodList == null || contactmethodList.size() == 0);
	}
}
