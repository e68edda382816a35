/*
 * Reads every contact from the Android contacts provider into ContactInfo objects, then writes
 * them as vCard text to one file on external storage. getContactInfo walks the contacts cursor
 * from queryContact. For each contact it runs a second query over that contact's data rows and
 * sorts each row by MIME type into typed fields and lists. backupContacts turns each ContactInfo
 * into a ContactStruct, renders it with BackComposer and appends it to a file named after the
 * current user. Type codes for phones, emails, addresses and similar rows become labels through
 * the shared TypeHashMap, and a null lookup falls back to "CUSTOM"; the list from getContactInfo
 * is what backupContacts expects.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BackContactHandler {
	
	/**
	 * Maps numeric provider type codes to label strings per category, such as "tel" or "adr". It
	 * is shared by every row read in getContactInfo.
	 */
	private TypeHashMap typeHashMap;
	
	/**
	 * Created eagerly and returned by getInstance. The public constructor still allows separate
	 * instances, each with its own TypeHashMap.
	 */
	private static BackContactHandler instance_ = new BackContactHandler();
	
	public BackContactHandler() {
		typeHashMap = new TypeHashMap();
	}
	
	public static BackContactHandler getInstance() {
		return instance_;
	}
	
	/**
	 * 查询联系人
	 * @param activity
	 * @param projection
	 * @return 查询结果的光标
	 */
	public Cursor queryContact(Activity activity, String[] projection) {
		
		// A null selection matches every contact, and rows come back ordered by the primary sort
		// key, so the backup keeps that order. The caller owns the returned cursor and must close
		// it.
		Cursor phones = activity.getContentResolver()
				.query(Contacts.CONTENT_URI, projection,
						null, null, Contacts.SORT_KEY_PRIMARY);
		return phones;
	}

	/**
	 * 获取用户联系人信息
	 * @param activity
	 * @return 联系人信息列表
	 */
	public List<ContactInfo> getContactInfo(Activity activity) {
		
		List<ContactInfo> backinfoList = new ArrayList<ContactInfo>();
		
		// A null projection requests all columns, so both _ID and DISPLAY_NAME are available
		// below.
		Cursor cursor = queryContact(activity, null);
		
		// With no contacts the loop is skipped and an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				String contactIdString = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				// Starts from the ContactInfo defaults: empty lists and blank name and
				// organization objects. A contact with no data rows is still added and can be
				// written by backupContacts without null checks.
				ContactInfo contactInfo = new ContactInfo(displayName);
		// One extra query per contact. The contact id is concatenated into the selection, so every
		// data row of every raw contact behind this aggregate contact comes back.
		Cursor contactCursor = activity.getContentResolver().query(RawContactsEntity.CONTENT_URI,
				null, RawContactsEntity.CONTACT_ID+"="+ contactIdString, null, null);
				if (contactCursor.moveToFirst()) {
					
					List<ContactInfo.Im> imList = new ArrayList<ContactInfo.Im>();
					List<ContactInfo.SipAddress> sipAddressList = new ArrayList<ContactInfo.SipAddress>();
					List<ContactInfo.Website> webSiteList = new ArrayList<ContactInfo.Website>();
					List<ContactInfo.Event> eventList = new ArrayList<ContactInfo.Event>();
					List<ContactInfo.Relation> relationList = new ArrayList<ContactInfo.Relation>();
					List<ContactInfo.PhoneInfo> phoneInfoList = new ArrayList<ContactInfo.PhoneInfo>();
					List<ContactInfo.EmailInfo> emailInfoList = new ArrayList<ContactInfo.EmailInfo>();
					List<ContactInfo.StructuredPostal> postalList = new ArrayList<ContactInfo.StructuredPostal>();
					// These two objects are shared by all rows of this contact. If several name or
					// organization rows exist, each overwrites the fields, so the last row read
					// wins.
					ContactInfo.StructuredName structuredName = new ContactInfo.StructuredName();
					ContactInfo.Organization organization = new ContactInfo.Organization();
					do {
						//获取MimeKey
						String mimeKey = contactCursor.getString(contactCursor.getColumnIndex(RawContacts.Entity.MIMETYPE));
						if (mimeKey.equals(Im.CONTENT_ITEM_TYPE)) {
							ContactInfo.Im im = new ContactInfo.Im();
							int imProtocol = contactCursor.getInt(contactCursor.getColumnIndex(Im.PROTOCOL));
							im.imAdress = contactCursor.getString(contactCursor.getColumnIndex(Im.DATA));
							im.type = typeHashMap.getTypeString("im", imProtocol);
							// An IM protocol code with no label in the map gives null, which is
							// stored as "CUSTOM". The website, phone, email, event, relation and
							// address branches use the same fallback.
							im.type = (im.type == null || im.type == "") ? "CUSTOM" : im.type;
							imList.add(im);
						} else if (mimeKey.equals(Nickname.CONTENT_ITEM_TYPE)) {
							
							String nickName = contactCursor.getString(contactCursor.getColumnIndex(Nickname.NAME));
							// A null nickname leaves any earlier value in place, while a later
							// non-null row replaces it.
							if (nickName != null) {
								contactInfo.setNickname(nickName);
							}
							
						} else if (mimeKey.equals(SipAddress.CONTENT_ITEM_TYPE)) {
							ContactInfo.SipAddress sipAddress = new ContactInfo.SipAddress();
							sipAddress.sipAddress = contactCursor.getString(contactCursor.getColumnIndex(SipAddress.SIP_ADDRESS));
							sipAddressList.add(sipAddress);
						} else if (mimeKey.equals(StructuredName.CONTENT_ITEM_TYPE)) {
							//联系人姓名信息
							structuredName.displayName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.DISPLAY_NAME));
							structuredName.giveName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.GIVEN_NAME));
							structuredName.familyName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.FAMILY_NAME));
							structuredName.prefix = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.PREFIX));
							structuredName.middleName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
							structuredName.suffix = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.SUFFIX));
							structuredName.fullNameStyle = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.FULL_NAME_STYLE));
							structuredName.phoneticGivenName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
							structuredName.phoneticMiddleName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
							structuredName.phoneticFamilyName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
							structuredName.phoneticNameStyle = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.PHONETIC_NAME_STYLE));
							// Replaces the blank default name object; a contact without a name row
							// keeps the default.
							contactInfo.setStructuredName(structuredName);
							
						} else if (mimeKey.equals(Website.CONTENT_ITEM_TYPE)) {
							ContactInfo.Website webSite = new ContactInfo.Website();
							int websiteType = contactCursor.getInt(contactCursor.getColumnIndex(Website.TYPE));
							webSite.url = contactCursor.getString(contactCursor.getColumnIndex(Website.URL));
							webSite.type = typeHashMap.getTypeString("url", websiteType);
							webSite.type =  (webSite.type == null || webSite.type == "") ? "CUSTOM" : webSite.type;
							webSiteList.add(webSite);
						} else if (mimeKey.equals(Phone.CONTENT_ITEM_TYPE)) {
							//电话号码信息
							ContactInfo.PhoneInfo phoneinfo = new ContactInfo.PhoneInfo();
							int phoneType = contactCursor.getInt(contactCursor.getColumnIndex(Phone.TYPE));
							phoneinfo.number = contactCursor.getString(contactCursor.getColumnIndex(Phone.NUMBER));
							// The label comes from the "tel" table of the map. The number is
							// stored exactly as the provider returns it, with no reformatting.
							phoneinfo.type = typeHashMap.getTypeString("tel", phoneType);
							phoneinfo.type =  (phoneinfo.type == null || phoneinfo.type == "") ? "CUSTOM" : phoneinfo.type;
							phoneInfoList.add(phoneinfo);
						} else if (mimeKey.equals(Email.CONTENT_ITEM_TYPE)) {
							ContactInfo.EmailInfo email = new ContactInfo.EmailInfo();
							System.out.println("email----" + email);
							//电子邮件信息
							int emailType = contactCursor.getInt(contactCursor.getColumnIndex(Email.TYPE));
							email.email = contactCursor.getString(contactCursor.getColumnIndex(Email.DATA));
							email.type = typeHashMap.getTypeString("email", emailType);
							email.type =  (email.type == null || email.type == "") ? "CUSTOM" : email.type;
							emailInfoList.add(email);
						} else if (mimeKey.equals(Event.CONTENT_ITEM_TYPE)) {
							
							ContactInfo.Event event = new ContactInfo.Event();
							int eventType = contactCursor.getInt(contactCursor.getColumnIndex(Event.TYPE));
							// The start date stays the provider's raw string; nothing here parses
							// it.
							event.startDate = contactCursor.getString(contactCursor.getColumnIndex(Event.START_DATE));
							event.type = typeHashMap.getTypeString("event", eventType);
							event.type =  (event.type == null || event.type == "") ? "CUSTOM" : event.type;
							eventList.add(event);
						} else if (mimeKey.equals(Organization.CONTENT_ITEM_TYPE)) {
							//公司信息
							
							organization.company = contactCursor.getString(contactCursor.getColumnIndex(Organization.COMPANY));
							// Null, empty and the literal text "null" all become an empty string,
							// so company and title are never null afterwards. For example, a
							// stored "null" becomes "".
							organization.company = (organization.company == null || "null".equals(organization.company) || "".equals(organization.company)) ? "" : organization.company;
							organization.title = contactCursor.getString(contactCursor.getColumnIndex(Organization.TITLE));
							organization.title = (organization.title == null || "".equals(organization.title) || "null".equals(organization.title)) ? "" : organization.title;
							
							organization.department = contactCursor.getString(contactCursor.getColumnIndex(Organization.DEPARTMENT));
							// Department only gets the null-to-empty step.
							organization.department = (organization.department == null || organization.department == "") ? "" : organization.department;
							contactInfo.setOrganization(organization);
						} else if (mimeKey.equals(Relation.CONTENT_ITEM_TYPE)) {
							ContactInfo.Relation relation = new ContactInfo.Relation();
							int relationType = contactCursor.getInt(contactCursor.getColumnIndex(Relation.TYPE));
							relation.name = contactCursor.getString(contactCursor.getColumnIndex(Relation.NAME));
							relation.type = typeHashMap.getTypeString("relation", relationType);
							relation.type = relation.type != null ? relation.type : "CUSTOM";
							relationList.add(relation);
						} else if (mimeKey.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
							//地址信息
							ContactInfo.StructuredPostal postal = new ContactInfo.StructuredPostal();
							int type = contactCursor.getInt(contactCursor.getColumnIndex(StructuredPostal.TYPE));
							postal.formattedAddress = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
							postal.street = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.STREET));
							postal.pobox = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.POBOX));
							postal.neighborhood = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
							postal.city = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.CITY));
							postal.region = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.REGION));
							postal.postCode = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.POSTCODE));
							postal.country = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.COUNTRY));
							// Address labels come from the "adr" table. Each address part is
							// copied separately alongside the formatted address, and any of them
							// may be null.
							postal.type = typeHashMap.getTypeString("adr", type);
							postal.type = (postal.type == null || postal.type == "") ? "CUSTOM" : postal.type;
							postalList.add(postal);
						} else if (mimeKey.equals(Note.CONTENT_ITEM_TYPE)) {
							//备注信息
							String note = contactCursor.getString(contactCursor.getColumnIndex(Note.NOTE));
							// A later note row replaces an earlier one, so only the last note is
							// kept.
							contactInfo.setNote(note);
						}
					} while (contactCursor.moveToNext());
					
					//联系人信息
					contactInfo.setEventList(eventList);
					contactInfo.setImList(imList);
					contactInfo.setPostalAddressList(postalList);
					contactInfo.setRelationList(relationList);
					contactInfo.setSipaddressList(sipAddressList);
					contactInfo.setWebsiteList(webSiteList);
					contactInfo.setEmailList(emailInfoList);
					contactInfo.setPhoneList(phoneInfoList);
				}
				// Closed once per contact, so at most one data cursor is open at any time.
				contactCursor.close();
				backinfoList.add(contactInfo);
			
			} while (cursor.moveToNext());
		}
		
		// The list holds only values copied out of the cursors, so it stays usable after this
		// close.
		cursor.close();
		return backinfoList;
	}
	
	/***
	 *  将联系人信息转换为vcf格式并写入文件用于备份
	 * @param activity
	 * @param contactInfoList
	 * @return whether the whole file was written
	 */
	public boolean backupContacts(Activity activity, List<ContactInfo> contactInfoList) {
		
		OutputStreamWriter osw = null;
		try {
			// Writes to the root of external storage, named with the current user plus ".vcf".
			// FileOutputStream without the append flag truncates an existing file, so each backup
			// replaces the previous one for that user.
			File filename = new File(Environment.getExternalStorageDirectory(), IfeiluPreference.getInstance(activity).getCurrentUser()+".vcf");
			osw = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
			for (ContactInfo contactInfo: contactInfoList) {
				// A fresh ContactStruct per contact keeps data from one vCard out of the next.
				ContactStruct contact = new ContactStruct();
				//创建实体对象(联系人)
				contact.nickName = contactInfo.getNickName();
				
				// A null or empty note is passed on as null, so that contact gets no note.
				if (contactInfo.getNote() != null && !"".equals(contactInfo.getNote())) {
					contact.note = contactInfo.getNote();
				} else {
					contact.note = null;
				}
				
				//创建VCard实体
				BackComposer composerVcard = new BackComposer();
				
				//联系人电话号码
				for (ContactInfo.PhoneInfo phoneinfo :contactInfo.getPhoneList()) {
					// Every add call below passes an empty string in the third position, except
					// emails, which pass null there.
					contact.addPhone(phoneinfo.type, phoneinfo.number, "", true);
				}
				
				for (ContactInfo.StructuredPostal postal : contactInfo.getPostalAddressList()) {
					//联系人地址
					contact.addAddress(postal.type, postal.formattedAddress, postal.street, postal.pobox, postal.neighborhood, postal.city,
							postal.region, postal.postCode, postal.country, "", true);
				}
				
				for (ContactInfo.Event event: contactInfo.getEventList()) {
					//联系人生日
					contact.addAnniversary(event.type, event.startDate, "", true);
				}
				
				// When the list came from getContactInfo, organization and name are non-null here.
				// ContactInfo starts with blank objects, and the handler only ever replaces them
				// with new non-null ones.
				ContactInfo.Organization organization = contactInfo.getOrganization();
				contact.addOrganization(organization.company, organization.department, organization.title, true);
				
				for (ContactInfo.Relation relation: contactInfo.getRelatonList()) {
					//关系
					contact.addRelation(relation.type, relation.name, "", true);
				}
				
				for (ContactInfo.Website webSite : contactInfo.getWebsiteList()) {
					contact.addURI(webSite.type, webSite.url, "", true);
				}
				
				for (ContactInfo.Im im: contactInfo.getImList()) {
					contact.addIM(im.type, im.imAdress, "", true);
				}
				
				ContactInfo.StructuredName structuredNme = contactInfo.getStructuredName();
				contact.addStructuredName(structuredNme.displayName, structuredNme.familyName, structuredNme.fullNameStyle,
						structuredNme.giveName, structuredNme.middleName, structuredNme.phoneticFamilyName, structuredNme.phoneticGivenName,
						structuredNme.phoneticMiddleName, structuredNme.phoneticNameStyle, structuredNme.prefix, structuredNme.suffix);
				
				for (ContactInfo.SipAddress sipaddress: contactInfo.getSipAddressList()) {
					// getContactInfo never fills the SIP type, so for lists built there it is null
					// here.
					contact.addSipAddress(sipaddress.type, sipaddress.sipAddress, "", true);
				}
				
				for (ContactInfo.EmailInfo emailInfo : contactInfo.getEmailList()) {
					//联系人Email地址
					System.out.println("email+++++" + emailInfo.email);
					contact.addContactmethod(emailInfo.type, emailInfo.email, null, true);
				}
				
				String vcardString = composerVcard.createVCard(contact, 2);
				//写入文件
				osw.write(vcardString);
				// A newline separates consecutive vCards. Flushing after each contact pushes every
				// finished card to the file even if a later one fails.
				osw.write("\n");
				osw.flush();
			}
			// true is returned only when every contact was written and the writer closed.
			osw.close();
			return true;
			
		}
		catch (UnsupportedEncodingException ex) {
			
			// Any failure, from the encoding name to a runtime error inside a composer call, is
			// printed and leads to returning false. Cards already flushed remain in the file.
			ex.printStackTrace();
		}catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on both success and failure, so the writer is handed to closeQuietly even when
			// the loop throws. After a normal close this is a second close call.
			FileUtil.closeQuietly(osw);
		}
		return false;
	}
}
