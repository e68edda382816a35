/*
 * Holds one contact's data as read from the contacts provider, in the shape BackContactHandler
 * later turns into a vCard. Repeatable items (phones, emails, addresses, events, relations,
 * websites, IM and SIP entries) are lists of small nested classes with public fields. Name and
 * organization are single nested objects. Every list and nested object starts non-null and empty,
 * and setters store the passed reference while getters return the live one.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import java.util.ArrayList;
import java.util.List;

/***
 * 联系人信息
 */
public class ContactInfo {
	private String nickName;
	private String FN_Value;
	
    private String position;
    private String note;

    private String gender;
    
    /**
     * Mirrors the provider's structured-name columns. Every field, including the two style fields,
     * is a string and may be null.
     */
    public static class StructuredName {
    	public String giveName;
    	public String familyName;
    	public String middleName;
    	public String prefix;
    	public String suffix;
    	public String displayName;
    	public String fullNameStyle;
    	
    	public String phoneticGivenName;
    	public String phoneticMiddleName;
    	public String phoneticFamilyName;
    	public String phoneticNameStyle;
    }
    
    public static class SipAddress {
    	/**
    	 * Only sipAddress is filled when reading in BackContactHandler; type stays null.
    	 */
    	public String sipAddress;
    	public String type;
    }
    
    /***
     * 公司信息
     *
     */
    public static class Organization {
    	/**
    	 * BackContactHandler stores empty strings rather than null in all three fields.
    	 */
    	public String company;
    	public String department;
    	public String title;
    }
    
    public static class Relation {
    	/**
    	 * Holds the label resolved from the provider's relation type code, or "CUSTOM".
    	 */
    	public String type;
    	public String name;
    }
    
    public static class StructuredPostal {
    	public String type;
    	public String street;
    	public String pobox;
    	public String neighborhood;
    	public String city;
    	public String region;
    	public String postCode;
    	public String country;
    	/**
    	 * Copied independently of the separate parts, so nothing checks that it matches them.
    	 */
    	public String formattedAddress;
    }
    
    public static class Website {
    	public String type;
    	public String url;
    }
    
    public static class Event {
    	public String type;
    	public String startDate;
    }
    
    
    public static class Im {
    	/**
    	 * BackContactHandler puts the protocol's label into type and leaves this int at 0.
    	 */
    	public int protocol;
    	public String imAdress;
    	public String type;
    }
    
    public static class PhoneInfo {
    	
    	public String type;
    	public String number;
    }
    
    public static class EmailInfo {
    	
    	public String type;
    	public String email;
    	/**
    	 * BackContactHandler fills only type and email here.
    	 */
    	public String diaplayName;
    	
    }
    
    /***
     * 姓名
     */
    private StructuredName structuredName = new StructuredName();
    
    /***
     * 公司信息
     */
    private Organization organization = new Organization();
    
    /***
     * 电话号码
     */
    private List<PhoneInfo> phoneList = new ArrayList<PhoneInfo>();
    
    /***
     * 电子邮件地址
     */
    private List<EmailInfo> emailList = new ArrayList<EmailInfo>();
    
    /***
     * 地址信息
     */
    private List<StructuredPostal> postalList = new ArrayList<StructuredPostal>();
    
    /***
     * 联系人的聊天软件地址
     */
    private List<Im> ImList = new ArrayList<Im>();
    
    /***
     * 联系人关系
     */
    private List<Relation> relationList = new ArrayList<Relation>();
    
    /***
     * 联系人的事件，如生日
     */
    private List<Event> eventList = new ArrayList<Event>();
    
    /**
     * Like the other lists, these start empty, so loops over them run zero times for a contact
     * without such rows.
     */
    private List<Website> websiteList = new ArrayList<Website>();
    
    private List<SipAddress> sipAddressList = new ArrayList<SipAddress>();
    
    
    /**
     * Set only by the one-argument constructor from the aggregate contact's display name. It is
     * separate from structuredName.displayName, which comes from the name data row.
     */
    private String displayName;

    public ContactInfo() {

    }

    public ContactInfo(String displayName) {
        this.displayName = displayName;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Setters that return this allow chained calls; setGender, setStructuredName and
     * setOrganization return nothing.
     */
    public ContactInfo setNickname(String nickname) {
        this.nickName = nickname;
        return this;
    }

    public String getPosition() {
        return position;
    }

    public ContactInfo setPosition(String position) {
        this.position = position;
        return this;
    }

    public String getNote() {
        return note;
    }

    public ContactInfo setNote(String note) {
        this.note = note;
        return this;
    }

    public String getFN_Value() {
        return FN_Value;
    }

    public ContactInfo setFN_Value(String value) {
        this.FN_Value = value;
        return this;
    }
    
    public void setGender(String gender) {
    	this.gender = gender;
    }

    public String getGender() {
    	return this.gender;
    }

    public StructuredName getStructuredName() {
    	return structuredName;
    }
    
    /**
     * Must not be given null if this instance goes to backupContacts, which reads the name fields
     * without a check.
     */
    public void setStructuredName(StructuredName structuredName) {
    	this.structuredName = structuredName;
    }
    
	public Organization getOrganization() {
		return organization;
	}

	/**
	 * The same non-null rule holds here, since backupContacts reads the three organization fields
	 * directly.
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public List<StructuredPostal> getPostalAddressList() {
		return postalList;
	}

	public ContactInfo setPostalAddressList(List<StructuredPostal> postalList) {
		this.postalList = postalList;
		return this;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this contact.
	 */
	public List<Im> getImList() {
		return ImList;
	}

	public ContactInfo setImList(List<Im> imList) {
		ImList = imList;
		return this;
	}

	public List<Relation> getRelatonList() {
		return relationList;
	}

	public ContactInfo setRelationList(List<Relation> relationList) {
		this.relationList = relationList;
		return this;
	}

	public List<Event> getEventList() {
		return eventList;
	}


	public ContactInfo setEventList(List<Event> eventList) {
		this.eventList = eventList;
		return this;
	}

	public List<Website> getWebsiteList() {
		return websiteList;
	}

	public ContactInfo setWebsiteList(List<Website> websiteList) {
		this.websiteList = websiteList;
		return this;
	}

	public List<SipAddress> getSipAddressList() {
		return sipAddressList;
	}

	public ContactInfo setSipaddressList(List<SipAddress> sipaddressList) {
		this.sipAddressList = sipaddressList;
		return this;
	}

	public List<PhoneInfo> getPhoneList() {
		return phoneList;
	}

	public ContactInfo setPhoneList(List<PhoneInfo> phoneList) {
		this.phoneList = phoneList;
		return this;
	}

	public List<EmailInfo> getEmailList() {
		return emailList;
	}

	public ContactInfo setEmailList(List<EmailInfo> emailList) {
		this.emailList = emailList;
		return this;
	}
    
    
}
