/*
 * Restores contacts from a vCard file in stages that share this singleton's lists. getList reads
 * the file as UTF-8 and cuts it into one text block per card, ending at each END:VCARD line. parse
 * turns one block into a ContactInfo and appends it to contactList, while appending its FN value
 * to FNList at the same index. getSame pairs FNList positions with raw ids whose display name is
 * equal, as "index-->rawId" strings, and createContactEntry updates those contacts through
 * VcfHelper and inserts the rest. getList clears all three lists, so it must run before the parse
 * calls whose results the later steps index into.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestoreContactHandler {
    public static final String BEGIN_VCARD_STRING = "BEGIN:VCARD";
    public static final String END_VCARD_STRING = "END:VCARD";
    /**
     * The one instance returned by getInstance; its lists persist between calls, so each restore
     * reuses them and relies on getList to clear them.
     */
    private static RestoreContactHandler instance_ = new RestoreContactHandler();

    public static RestoreContactHandler getInstance(){
        return instance_;
    }

    /**
     * Reverse lookup from vCard TYPE labels to the numeric codes stored on each parsed item.
     */
    private TypeHashMap typeHashMap = new TypeHashMap();
    /**
     * One raw card text per entry, each ending in END:VCARD plus a newline; it is public and
     * getList returns it directly, so callers holding it see later clears.
     */
    public List<String> vcardItemList = new ArrayList<String>();
    /**
     * Kept parallel to FNList: parse appends to both, so position i in each refers to the same
     * card, and getSame and createContactEntry depend on that.
     */
    private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
    /**
     * Holds null for a card without a UTF-8 FN line; getSame skips those positions.
     */
    private List<String> FNList = new ArrayList<String>();

    //set path ,Read and cut the vcf and return the vcard list for each contact
    public List<String> getList(String filePath){
        StringBuffer sb = new StringBuffer();
        // Cleared here and nowhere else, so every parse call after this adds to the same run.
        vcardItemList.clear();
        contactList.clear();
        FNList.clear();
        BufferedReader reader = null;
        try {
            // A missing or unreadable file goes to the IOException handler, and the list comes
            // back with the cards completed before the failure, or empty if there were none.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"UTF-8"));
            String str = "";
            while (true) {
                str = reader.readLine();
                if (str != null){
                    sb.append(str).append("\n");
                    // A card closes only on a line that is exactly END:VCARD; text after the last
                    // such line never reaches the list.
                    if (str.equals("END:VCARD")){
                        vcardItemList.add(sb.toString());
                        // Deleting up to length minus one keeps the trailing newline, so each
                        // later card text starts with an empty line, which parse skips.
                        sb.delete(0, sb.length() - 1);
                    }
                } else {
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(reader);
        }
        return vcardItemList;
    }

    //get every contactInfo's Unique identification, by the unique id to Judgment and exclusive
    // the unique UID is normalized name (FN) but to use all the contact information provided here still not provided UID
    public List<String> getSame(HashMap<Integer, String> rawId_DName_map, List<String> fNList){
        // Builds "i-->rawId" strings, for example "0-->42" when the first parsed card's FN equals
        // the display name stored under raw id 42.
        List<String> name_idList = new ArrayList<String>();
        HashMap<Integer, Integer> id_name_map = new HashMap<Integer, Integer>();
        // Every map entry is checked for each FN, so one FN matching two raw ids yields two
        // strings for the same index, and no match yields none.
        for (int i = 0; i < fNList.size(); i++)
        {
            Set<Map.Entry<Integer,String>> set = rawId_DName_map.entrySet();
            Iterator<Map.Entry<Integer,String>> it = set.iterator();
            while (it.hasNext()){
                Map.Entry entry = (Map.Entry)it.next();
                // Cards with no FN never match and are left for insertion.
                if(fNList.get(i) != null ){
                    if(entry.getValue().equals(fNList.get(i))){
                        int k = Integer.parseInt(entry.getKey().toString());  //rawId
                        id_name_map.put(k, i);
                        name_idList.add(i+"-->"+k);
                    }
                }
            }
        }

        return name_idList;
    }

    /**
     * Splits the parsed contacts into updates and inserts using the strings from getSame; their
     * indices must refer to this same contactList.
     */
    public void createContactEntry(List<ContactInfo> contactList,List<String> name_idList,Context context){
        VcfHelper dbhelper = new VcfHelper(context);

        List<ContactInfo> updatecontactList = new ArrayList<ContactInfo>();
        List<Integer> raw_idList = new ArrayList<Integer>();

        // This is the same list object as contactList, not a copy, so removing entries below also
        // removes them from the caller's list, such as the one from getContactList.
        List<ContactInfo> insertcontactList = contactList;

        // Each string is split at -->, so "3-->17" puts contactList entry 3 into the update list
        // and 17 at the same position in raw_idList, keeping the two lists paired.
        for (String name_id:name_idList){
            System.out.println("要更新的列表 "+ name_id);
            int nameStr_location = name_id.indexOf("-->");
            String location = name_id.substring(0, nameStr_location);
            String id = name_id.substring(nameStr_location + 3, name_id.length());
            updatecontactList.add(contactList.get(Integer.parseInt(location)));
            raw_idList.add(Integer.parseInt(id));
        }
        ContactInfo nullcontact = null;
        // Runs after the index loop because removal shifts positions; resolving the indices
        // afterwards would pick the wrong contacts.
        for(ContactInfo upcontact:updatecontactList){
            for(int i = 0; i < insertcontactList.size(); i++){
                // Matching is by reference, so only the exact object taken from the list is
                // dropped; setting the slot to null and then removing the first null takes out
                // that slot, provided the list held no earlier null.
                if(upcontact == insertcontactList.get(i)){
                    insertcontactList.set(i,nullcontact);
                    insertcontactList.remove(nullcontact);
                }
            }
        }

        // Update receives both lists together, with the contact at position n paired with the raw
        // id at position n.
        if (updatecontactList.size() > 0)
        {
            dbhelper.Update(updatecontactList, raw_idList);
            System.out.println("update");
        }

        //insert the remaining new contacts

        if (insertcontactList.size() > 0){
            System.out.println("Insert");
            // Only contacts without a name match remain here; if every card matched, nothing is
            // inserted.
            dbhelper.Insert(insertcontactList);
            System.out.println("恢复成功");
        }
    }

    /**
     * Lines are routed by whether they contain UTF-8 and whether they contain TYPE, and then by
     * the property name before the first ';' or ':'.
     */
    public void parse(String vcardItem){
        // CRLF endings are normalised first, so splitting on the newline yields lines without a
        // stray carriage return.
        String[] strlist = vcardItem.replaceAll("\r\n", "\n").split("\n");
        int strlistNumber = strlist.length;
        String FN_Value = null;
        String NickName = null;
        // Gender stays O when the card has no GENDER line.
        String Gender = "O";
        String note = null;

        //这里理清这些属性的片段
        ContactInfo.StructuredName structureName = new ContactInfo.StructuredName();
        ContactInfo.Organization org = new ContactInfo.Organization();
        List<ContactInfo.Website> urlList = new ArrayList<ContactInfo.Website>();
        List<ContactInfo.StructuredPostal> adrList = new ArrayList<ContactInfo.StructuredPostal>();
        List<ContactInfo.PhoneInfo> telList = new ArrayList<ContactInfo.PhoneInfo>();
        List<ContactInfo.EmailInfo> emailList = new ArrayList<ContactInfo.EmailInfo>();
        List<ContactInfo.Event> dataList = new ArrayList<ContactInfo.Event>();
        List<ContactInfo.Im> imList = new ArrayList<ContactInfo.Im>();
        List<ContactInfo.Relation> relationList = new ArrayList<ContactInfo.Relation>();
        List<ContactInfo.SipAddress> sipAddressList = new ArrayList<ContactInfo.SipAddress>();

        for(int i = 0; i < strlistNumber; ++i){
            String str = strlist[i];
            System.out.println(str);
            // Lines without a colon, such as the leading blank line left by getList, carry no
            // value and are skipped.
            if(str.equals("") || str == null||str.length() <= 0||str.indexOf(":") ==-1){
                continue;
            }
            else if(str.indexOf("UTF-8") == -1){
                if (str.indexOf("TYPE") == -1)
                {
                    String strName = str.substring(0, str.indexOf(":"));
                    String strValue = str.substring(str.indexOf(":")+1, str.length());

                    if (strName.equals("VERSION")){
                        continue;
                    } else if (strName.equals("BDAY")){
                        ContactInfo.Event event = new ContactInfo.Event();
                        // typeHashMap gives its empty no-match result for unknown labels, and then
                        // the literal code is used; BIRTHDAY is in the event table as 3, so both
                        // paths give 3.
                        event.type = typeHashMap.getType("event", "BIRTHDAY") != "" ? typeHashMap.getType("event", "BIRTHDAY") : "3";
                        event.startDate = strValue;
                        dataList.add(event);
                    } else if (strName.equals("SORT-STRING") || strName.equals("X-PHONETIC-FIRST-NAME")){
                        continue;
                    } else if (strName.equals("XMPP")){
                        // Drops everything up to the first colon of the value, so xmpp:ann@host
                        // becomes ann@host, which is stored as a SIP address.
                        if (strValue.indexOf(":") != -1){
                            strValue = strValue.substring(strValue.indexOf(":")+1, strValue.length());
                        }
                        ContactInfo.SipAddress sip = new ContactInfo.SipAddress();
                        sip.sipAddress = strValue;
                        sipAddressList.add(sip);
                    } else if (strName.equals("GENDER")){
                        Gender = strValue;
                    }
                } else {
                    String strName = str.substring(0, str.indexOf(";"));
                    // The offset of TYPE plus 5 skips the characters TYPE=, so TEL;TYPE=CELL:123
                    // gives name TEL, type CELL and value 123; CELL is absent from the phone
                    // table, so the code falls back to 7, while TYPE=HOME would give 1.
                    String strType = str.substring(str.indexOf("TYPE")+5, str.indexOf(":"));
                    String strValue = str.substring(str.indexOf(":")+1, str.length());
                    if(strName.equals("URL")){
                        ContactInfo.Website url = new ContactInfo.Website();
                        url.type = typeHashMap.getType("url",strType) != ""? typeHashMap.getType("url",strType) : "7";
                        url.url = strValue;
                        urlList.add(url);
                    } else if (strName.equals("TEL")){
                        ContactInfo.PhoneInfo phone = new ContactInfo.PhoneInfo();
                        phone.type = typeHashMap.getType("tel", strType) != "" ? typeHashMap.getType("tel", strType) : "7";
                        phone.number = strValue;
                        telList.add(phone);
                    } else if (strName.equals("EMAIL")){
                        ContactInfo.EmailInfo email = new ContactInfo.EmailInfo();
                        email.type = typeHashMap.getType("email", strType) != "" ? typeHashMap.getType("email", strType) : "3";
                        email.email = strValue;
                        emailList.add(email);
                    } else if (strName.equals("X-DATE")){
                        ContactInfo.Event event = new ContactInfo.Event();
                        event.type = typeHashMap.getType("event", strType) != "" ? typeHashMap.getType("event", strType) : "2";
                        event.startDate = strValue;
                        dataList.add(event);
                    } else if (strName.equals("X-RELATED")){
                        ContactInfo.Relation relation = new ContactInfo.Relation();
                        relation.type = typeHashMap.getType("relation", strType) != "" ? typeHashMap.getType("relation", strType) : "6";
                        relation.name = strValue;
                        relationList.add(relation);
                    } else if(strName.contains("X-")){
                        ContactInfo.Im im = new ContactInfo.Im();
                        im.type = typeHashMap.getType("im", strType) != "" ? typeHashMap.getType("im", strType) : "-1" ;
                        im.imAdress = strValue;
                        imList.add(im);
                    }
                }
            }else if(str.indexOf("UTF-8") != -1){
                if (str.indexOf("TYPE") == -1)
                {
                    // The name ends at the first semicolon, so FN;CHARSET=UTF-8:Ann gives FN with
                    // value Ann.
                    String strName = str.substring(0, str.indexOf(";"));
                    String valueStr = str.substring(str.indexOf(":")+1, str.length());
                    if (strName.equals("NICKNAME")){
                        NickName = valueStr;
                    } else if (strName.equals("FN")){
                        FN_Value = valueStr;
                        structureName.displayName = valueStr;
                    } else if (strName.equals("N")){
                        // Components fill slots 0 to 4 by position, and missing ones stay null;
                        // N:Lee;Ann sets giveName to Lee and familyName to Ann only.
                        String[] nameStr = valueStr.split(";");
                        String[] structureNameStr = new String[6];
                        for (int k = 0; k < nameStr.length && k < structureNameStr.length; k++){
                            structureNameStr[k] = nameStr[k];
                        }
                        structureName.giveName = structureNameStr[0];
                        structureName.familyName = structureNameStr[1];
                        structureName.prefix = structureNameStr[2];
                        structureName.middleName = structureNameStr[3];
                        structureName.suffix = structureNameStr[4];
                    } else if (strName.equals("NOTE")){
                        if(!"".equals(valueStr)){
                            note = valueStr;
                        }
                    } else if (strName.equals("ORG")){
                        // ORG always writes all three fields, so ORG:Acme;Sales sets title to
                        // null; a TITLE value survives only if its line comes after ORG.
                        String[] nameStr = valueStr.split(";");
                        String[] orgStr = new String[3];
                        for (int k=0; k < nameStr.length && k < orgStr.length; k++){
                            orgStr[k] = nameStr[k];
                        }
                        org.company = orgStr[0];
                        org.department = orgStr[1];
                        org.title = orgStr[2];
                    } else if (strName.equals("TITLE")){
                        org.title = valueStr;
                    }
                }
                else if(str.indexOf("TYPE")!= -1) {
                    // Removing the charset parameter first keeps it out of the type slice, so
                    // ADR;TYPE=HOME;CHARSET=UTF-8:... gives type HOME, code 1.
                    str = str.replace(";CHARSET=UTF-8", "");
                    String strName = str.substring(0, str.indexOf(";"));
                    String strType = str.substring(str.indexOf("TYPE")+5, str.indexOf(":"));
                    String strValue = str.substring(str.indexOf(":") + 1,str.length());
                    if(strName.equals("ADR")){
                        ContactInfo.StructuredPostal postal = new ContactInfo.StructuredPostal();
                        postal.type = typeHashMap.getType("adr",strType) != "" ? typeHashMap.getType("adr",strType) : "3";
                        // Splitting on ';' drops trailing empty parts, so missing trailing
                        // components stay null; the whole raw value is kept as the formatted
                        // address.
                        String[] nameStr = strValue.split(";");
                        String[] postalStr = new String[7];
                        for (int k = 0; k < nameStr.length && k < postalStr.length; k++){
                            postalStr[k] = nameStr[k];
                        }
                        postal.neighborhood = postalStr[0];
                        postal.pobox = postalStr[1];
                        postal.street = postalStr[2];
                        postal.city = postalStr[3];
                        postal.region = postalStr[4];
                        postal.postCode = postalStr[5];
                        postal.country = postalStr[6];
                        postal.formattedAddress = strValue;
                        adrList.add(postal);
                    } else if (strName.equals("X-RELATED")){
                        ContactInfo.Relation relation = new ContactInfo.Relation();
                        relation.type = strType;
                        relation.type = typeHashMap.getType("relation", strType) != "" ? typeHashMap.getType("relation", strType) : "6";
                        relation.name = strValue;
                        relationList.add(relation);
                    }
                }else{
                    System.out.println("这是剩余的不可识别的字符串"+str);
                }

            }
        }
        // The contact is built even if every line was skipped, so each parse call that returns
        // normally adds exactly one entry to both lists.
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setFN_Value(FN_Value);
        contactInfo.setGender(Gender);
        contactInfo.setNickname(NickName);
        contactInfo.setNote(note);
        contactInfo.setStructuredName(structureName);
        contactInfo.setWebsiteList(urlList);
        contactInfo.setPhoneList(telList);
        contactInfo.setEmailList(emailList);
        contactInfo.setSipaddressList(sipAddressList);
        contactInfo.setEventList(dataList);
        contactInfo.setImList(imList);
        contactInfo.setOrganization(org);
        contactInfo.setPostalAddressList(adrList);
        contactInfo.setRelationList(relationList);
        FNList.add(FN_Value);
        contactList.add(contactInfo);
    }

    /**
     * Returns the live list, not a copy; the next getList call clears it.
     */
    public List<String> getFNlist(){
        return FNList;
    }

    /**
     * Live list; passing it to createContactEntry removes the matched contacts from it.
     */
    public List<ContactInfo> getContactList(){
        return contactList;
    }

    /**
     * Counts non-overlapping occurrences by cutting the string after each match and recursing.
     * stringNumbers("a;b;c", ";") returns 2, and each call counts only its own string.
     */
    public static int stringNumbers(String str, String str1){
        // str1 must be non-empty, because an empty one is found at index 0, the substring never
        // gets shorter, and the recursion does not end.
        if(str.indexOf(str1) == -1){
            return 0;
        }else{
            if(str.indexOf(str1) != -1){
                return 1 + stringNumbers(str.substring(str.indexOf(str1) + str1.length()), str1);
            }
        }
        return 0;
    }
}
