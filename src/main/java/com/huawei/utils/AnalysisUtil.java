/*
 * Builds a sorted list of enterprise contacts from the NetaddrBook.vcf vCard file in a given
 * directory. A contact is kept only if its X-LINETYPE is SIP, IP or AUTO and it has a name. The
 * type sets its call type, and ids are numbered from 5001. It also merges presence notifications
 * that arrive in several packets into a static map. That map is returned and emptied only when the
 * last packet arrives, so callers must feed the packets of one series in order.
 */
package com.huawei.utils;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import com.huawei.common.LogSDK;
import com.huawei.common.PersonalContact;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.ContactInfo;
import object.OnLineState;

public final class AnalysisUtil {

    private AnalysisUtil() {
        
    }

    /**
     * statusPresenceNtf status cache of all people .
     */
    private static Map<String, ContactInfo> statePresenceMap = new HashMap<String, ContactInfo>();

    /**
     * Get contact list.
     * 
     * @param pathInfo
     *            path
     * @return List<PersonalContact> contact list
     */
    public static synchronized List<PersonalContact> analysisNetAddrBook(String pathInfo) {
        LogSDK.d("enter analysisNetAddrBook.");
        List<PersonalContact> contactInfoList = new ArrayList<PersonalContact>();

        try {

            // Incremented before each use, so the first contact id handed out is "5001".
            int enterpriseIndex = 5000;
            VCardParser parse = new VCardParser();
            VDataBuilder builder = new VDataBuilder();
            String file = pathInfo + "/NetaddrBook.vcf";
            File f = new File(file);
            if (!f.exists()) {
                LogSDK.w("vCard file: " + file + " does not exist!!");
                LogSDK.i("analysisAddressBook leave.");
                return contactInfoList;
            }

            BufferedReader setReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"));
            // Sized from the file's byte length, which is never less than the number of UTF-8
            // characters it decodes to.
            char[] filecontent = new char[Long.valueOf(f.length()).intValue()];
            setReader.read(filecontent);
            setReader.close();
            String vcardString = String.valueOf(filecontent);

            // Carriage returns are removed so the parser sees lines that end in \n only.
            vcardString = vcardString.replace("\r", "");
            if (!parse.parse(vcardString, "UTF-8", builder)) {
                LogSDK.e("Could not parse vCard file: " + file);
                LogSDK.i("analysisAddressBook leave.");
                return contactInfoList;
            }

            List<VNode> pimContacts = builder.vNodeList;
            int memberCount = 0;
            String type = "";
            String tel = "";
            String[] currentTel = { "" };
            for (VNode contact : pimContacts) {
                // Reset for every vCard so a line type or number from the previous contact does
                // not carry over.
                type = "";
                tel = "";
                ArrayList<PropertyNode> props = contact.propList;
                for (PropertyNode prop : props) {
                    // the address property is not used
                    "ADR".equals(prop.propName);

                    // If a vCard has more than one X-LINETYPE, the last one wins.
                    if ("X-LINETYPE".equals(prop.propName)) {
                        type = prop.propValue;
                    }
                }

                PersonalContact contactInfo = new PersonalContact();
                // SIP and IP must match exactly, but AUTO ignores case: "auto" is kept while "sip"
                // is skipped, and a vCard with no X-LINETYPE keeps "" and is skipped.
                if (!type.equals("SIP") && !type.toUpperCase().equals("AUTO") 
                        && !type.equals("IP")) {
                    LogSDK.d("have one contact is not sip type or h323 type.");
                    continue;
                }
                
                // Call types: IP gives 3, AUTO gives 7 and SIP gives 6.
                if(type.equals("IP") ){
                    contactInfo.setCallType(3);
                } else if(type.toUpperCase().equals("AUTO")) {
                    contactInfo.setCallType(7);
                } else {
                    contactInfo.setCallType(6);
                }

                ContactStruct contactStruct = ContactStruct.constructContactFromVNode(contact,
                        1);

                List<ContactStruct.PhoneData> phoneDataList = contactStruct.phoneList;
                if (phoneDataList == null) {
                    LogSDK.d("one contact do not have phone num.");
                    continue;
                }

                boolean added = false;
                // A second pass over the same properties, now taking the numbers from TEL lines.
                for (PropertyNode prop : props) {
                    if ("TEL".equals(prop.propName) ) {
                        String[] strType = prop.paramMap_TYPE.toArray(new String[0]);
                        // A TEL with exactly two TYPE parameters is used only if they are WORK and
                        // VIDEO in either order; TYPE=WORK,VOICE is skipped. A TEL with any other
                        // number of TYPE parameters goes on with tel unchanged, which is "" or an
                        // earlier WORK/VIDEO number.
                        if (strType.length == 2) {
                            if (("WORK".equals(strType[0]) && "VIDEO".equals(strType[1]))
                                    || ("VIDEO".equals(strType[0]) && "WORK".equals(strType[1]))) {
                                tel = prop.propValue;
                            } else {
                                continue;
                            }
                        }
                        

                        if (contactStruct.name != null) {
                            contactInfo.setName(contactStruct.name.trim());
                            contactInfo.setNumberOne(tel.trim());
                        }

                        List<ContactStruct.ContactMethod> contactmethodList = contactStruct.contactmethodList;
                        if (contactmethodList != null) {
                            for (ContactStruct.ContactMethod contactMethod : contactmethodList) {
                                // set email
                                if (1 == contactMethod.kind) {
                                    if (contactMethod.data != null) {
                                        contactInfo.setEmail(contactMethod.data.trim());
                                    }
                                    continue;
                                }

                                if (contactMethod.data != null) {
                                    contactInfo.setAddress(contactMethod.data.trim());
                                }
                            }
                        }
                        
                        // Runs for every TEL that gets this far, even one later dropped for having
                        // no name. For example, a contact with two usable TELs gets id 5002 if it
                        // comes first, and the next contact gets 5003.
                        enterpriseIndex++;
                        contactInfo.setContactId(String.valueOf(enterpriseIndex));
                        contactInfo.setNamePinyin(HanYuPinYin
                                .toHanYuPinyin(contactInfo.getName()).toLowerCase());
                        String onlyChineseName = HanYuPinYin.selectIsoLateChinese(contactInfo
                                .getName());

                        String pinyin = HanYuPinYin.toHanYuPinyin(onlyChineseName);
                        contactInfo.setInnerChinaAndPinyin(pinyin);
                        contactInfo.setEnterprise(true);
                        // Checked only after an id has been used up, so a nameless contact still
                        // shifts the ids of later contacts.
                        if (contactInfo.getName() == null
                                || "".equals(contactInfo.getName().trim())) {
                            LogSDK.d("has one contact has no name.");
                            continue;
                        }
                        // Added at most once per contact; a later accepted TEL updates its number.
                        if (!added) {
                            contactInfoList.add(contactInfo);
                            added = true;
                        }
                    }
                }

                // Counts only vCards that passed the type and phone-list checks, nameless ones
                // included; parsing stops after the 1000th.
                memberCount++;
                if (memberCount >= 1000) {
                    LogSDK.i("contact has full.");
                    break;
                }
            }
            Collections.sort(contactInfoList, ContactComparator.getIns());
        } catch (Exception e) {
            LogSDK.e("analysisNetAddrBook error.");
        }
        LogSDK.d("leave analysisNetAddrBook.");
        return contactInfoList;
    }
    

    /**
     * statusPresenceNtf analysis the contact's state:online or offline.
     * 
     * @param onliseState
     *            online state
     * @return online list
     */
    public static Map<String, ContactInfo> analysisPresenceNtfInfo(OnLineState onliseState) {
        // Stays empty unless this is the last packet of a series.
        Map<String, ContactInfo> retStatePresenceMap = new HashMap<String, ContactInfo>();
        int errCode = onliseState.getErrCode();
        // An error packet returns an empty map and leaves the contacts cached from earlier packets
        // in place.
        if (errCode != 0) {
            LogSDK.e("The errorCode:" + errCode);
            return retStatePresenceMap;
        }
        int isLast = onliseState.getIsLastPack();
        int totalStatusNum = onliseState.getContactCount();
        if (totalStatusNum <= 0) {
            LogSDK.d("totalStatusNum:" + totalStatusNum);
            return retStatePresenceMap;
        }

        byte byState = 0;
        List<ContactInfo> contacts = onliseState.getContactInfos();
        // Reads contactCount entries by index, so the contact list must hold at least that many;
        // otherwise get throws and the method exits.
        for (int i = 0; i < totalStatusNum; i++) {
            ContactInfo contactInfo = contacts.get(i);

            try {
                byState = Byte.parseByte("" + contactInfo.getUcOnlineState());
            } catch (NumberFormatException e) {
                LogSDK.e("parseByte failed");
            }

            int callType = contactInfo.getUcProtocolType();
            String accountNumber = contactInfo.getContactName();
            // An account that contains "@" is replaced by the result of
            // StringUtil.findStringElement between "" and "@".
            if (accountNumber.contains("@")) {
                accountNumber = StringUtil.findStringElement(accountNumber, "", "@");
            }
            // The key joins the account and the protocol type, for example "1001" with type 2
            // gives "1001@2". The same account under two protocols is kept as two entries, and a
            // repeat of the same key in a later packet replaces the earlier one.
            accountNumber = accountNumber + '@' + callType;
            statePresenceMap.put(accountNumber, contactInfo);
        }
        // On the last packet, the whole series is copied out and the cache is cleared, so the next
        // series starts empty.
        if (isLast == 1) {
            retStatePresenceMap.putAll(statePresenceMap);
            statePresenceMap.clear();
        }
        return retStatePresenceMap;
    }

}
