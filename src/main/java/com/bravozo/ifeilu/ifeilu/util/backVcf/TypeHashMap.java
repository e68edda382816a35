/*
 * Holds fixed tables, one per contact field category, that pair integer codes with vCard TYPE
 * labels; the static initializer fills them once. A category word such as tel, email or adr
 * selects a table. getType scans it for an exactly equal label and returns that entry's code as a
 * string, getTypeString scans the other way from code to label, and getHashMap hands back the
 * table itself. Both scans return an empty string when nothing matches, and an unlisted category
 * word selects a fresh empty map with the same result.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TypeHashMap {
    private final static HashSet<String> nickNameType = new HashSet<String>(
            Arrays.asList(new String[]{
                "DEFAULT","OTHER_NAME","MAIDEN_NAME","MAINDEN_NAME","SHORT_NAME","INITIALS"
            })
    );
    /**
     * The code-to-label tables are static, so every TypeHashMap instance reads and exposes the
     * same maps.
     */
    private final static HashMap<Integer,String> nickNameTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> phoneType = new HashSet<String>(
            Arrays.asList(new String[]{
                "PREF", "WORK", "HOME", "VOICE", "FAX", "MSG", "MOBILE", "OTHER", "CALLBACK", "COMPANY", "MAIN",
                "RADIO", "TELEX", "TTY", "TDD", "CELL", "PAGER", "MODEM","CAR", "ISDN", "VIDEO", "ASSISTANT", "MMS"
            })
    );
    private final static HashMap<Integer,String> phoneTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> emailType = new HashSet<String>(
            Arrays.asList(new String[]{
                "HOME", "WORK", "OTHER", "MOBILE"
            })
    );
    private final static HashMap<Integer,String> emailTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> posatalType = new HashSet<String>(
            Arrays.asList(new String[]{
                "HOME", "OTHER", "WORK"
            })
    );
    private final static HashMap<Integer,String> postalTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> imType = new HashSet<String>(
            Arrays.asList(new String[]{
                "CUSTOM", "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE_TALK", "ICQ", "JABBER", "NETMEETING"
            })
    );
    private final static HashMap<Integer,String> imTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> relationType = new HashSet<String>(
            Arrays.asList(new String[]{
                "ASSISTANT", "BROTHER", "CHILD", "DOMESTIC_PARTNER", "FATHER", "FRIEND", "MANAGER", "MOTHER",
                "PARENT", "PARTNER", "REFERRED_BY", "RELATIVE", "SISTER", "SPOUSE"
            })
    );
    private final static HashMap<Integer,String> relationTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> eventType = new HashSet<String>(
            Arrays.asList(new String[]{
                "BIRTHDAY","ANNIVERSARY","OTHER"
            })
    );
    private final static HashMap<Integer,String> eventTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> webSiteTypr = new HashSet<String>(
            Arrays.asList(new String[]{
                "HOMEPAGE","BLOG","PROFILE","HOME","WORK","FTP","OTHER"
            })
    );
    private final static HashMap<Integer,String> webSiteTypeMap = new HashMap<Integer,String>();

    private final static HashSet<String> sipaddressType = new HashSet<String>(
            Arrays.asList(new String[]{
                "HOME","WORK","OTHER"
            })
    );
    private final static HashMap<Integer,String> sipaddressTypeMap = new HashMap<Integer,String>();

    static {
        // Insertion order has no effect because every lookup scans all entries; labels are
        // distinct within each table, so a label matches at most one code.
        nickNameTypeMap.put(1,"DEFAULT");
        nickNameTypeMap.put(5,"INITIALS");
        nickNameTypeMap.put(3,"MAIDEN_NAME");
        nickNameTypeMap.put(2,"OTHER_NAME");
        nickNameTypeMap.put(4,"SHORT_NAME");

        phoneTypeMap.put(1,"HOME");
        phoneTypeMap.put(2,"MOBILE");
        phoneTypeMap.put(3,"WORK");
        // Composite labels match only that exact comma-joined text in that order, so a parsed type
        // of FAX,WORK finds 4 but WORK,FAX finds nothing.
        phoneTypeMap.put(4,"FAX,WORK");
        phoneTypeMap.put(5,"FAX");
        phoneTypeMap.put(6,"PAGER");
        phoneTypeMap.put(7,"OTHER");
        phoneTypeMap.put(8,"CALLBACK");
        phoneTypeMap.put(9,"CAR");
        phoneTypeMap.put(10,"COMPANY,MAIN");
        phoneTypeMap.put(11,"ISDN");
        phoneTypeMap.put(12,"MAIN");
        phoneTypeMap.put(13,"OTHER,FAX");
        phoneTypeMap.put(14,"RADIO");
        phoneTypeMap.put(15,"TELEX");
        phoneTypeMap.put(16,"TTY,TTD");
        phoneTypeMap.put(17,"WROK,MOBILE");
        phoneTypeMap.put(18,"WORK,PAGER");
        phoneTypeMap.put(20,"MMS");
        phoneTypeMap.put(19,"ASSISTANT");

        emailTypeMap.put(1, "HOME");
        emailTypeMap.put(2, "WORK");
        emailTypeMap.put(4, "MOBILE");
        emailTypeMap.put(3, "OTHER");

        postalTypeMap.put(1,"HOME");
        postalTypeMap.put(2,"WORK");
        postalTypeMap.put(3,"OTHER");

        // IM codes start at -1, which parse also uses as its fallback for unknown IM labels.
        imTypeMap.put(-1,"IMCUSTOM");
        imTypeMap.put(0, "AIM");
        imTypeMap.put(1, "MSN");
        imTypeMap.put(2, "YAHOO");
        imTypeMap.put(3, "SKYPE");
        imTypeMap.put(4, "QQ");
        imTypeMap.put(5, "GOOGLETALK");
        imTypeMap.put(6, "ICQ");
        imTypeMap.put(7, "JABBER");
        imTypeMap.put(8,"NETMEETING");

        relationTypeMap.put(1, "ASSISTANT");
        relationTypeMap.put(2, "BROTHER");
        relationTypeMap.put(3, "CHILD");
        relationTypeMap.put(4, "DOMESTIC_PARTNER");
        relationTypeMap.put(5, "FATHER");
        relationTypeMap.put(6, "FRIEND");
        relationTypeMap.put(7, "MANAGER");
        relationTypeMap.put(8, "MOTHER");
        relationTypeMap.put(9, "PARENT");
        relationTypeMap.put(10, "PARTNER");
        relationTypeMap.put(11, "REFERRED");
        relationTypeMap.put(12, "RELATIVE");
        relationTypeMap.put(13, "SISTER");
        relationTypeMap.put(14, "SPOUSE");

        eventTypeMap.put(1,"ANNIVERSARY");
        eventTypeMap.put(3,"BIRTHDAY");
        eventTypeMap.put(2, "OTHER");

        webSiteTypeMap.put(2,"BLOG");
        // Code 6 holds the label TYPE, so a website line whose parsed type is literally TYPE maps
        // to 6.
        webSiteTypeMap.put(6,"TYPE");
        webSiteTypeMap.put(4,"HOME");
        webSiteTypeMap.put(1,"HOMEPAGE");
        webSiteTypeMap.put(7,"OTHER");
        webSiteTypeMap.put(3,"PROFILE");
        webSiteTypeMap.put(5,"WORK");

        sipaddressTypeMap.put(1,"HOME");
        sipaddressTypeMap.put(2,"WORK");
        sipaddressTypeMap.put(3,"OTHER");


    }

    /**
     * getType("tel", "FAX") scans phoneTypeMap, finds code 5 and returns "5"; getType("tel",
     * "CELL") returns an empty string, which parse replaces with a default code.
     */
    public String getType(String mapType, String type){
        String typeKey = null;

        // Starting from an empty map means a category word not listed below gives an empty result
        // rather than an exception.
        HashMap map = new HashMap();

        if (mapType.equals("url")){
            map = Map_ValueGetKey(this.webSiteTypeMap);
        } else if (mapType.equals("tel")){
            map = Map_ValueGetKey(this.phoneTypeMap);
        } else if (mapType.equals("email")){
            map = Map_ValueGetKey(this.emailTypeMap);
        } else if (mapType.equals("event")){
            map = Map_ValueGetKey(this.eventTypeMap);
        } else if (mapType.equals("im")){
            map = Map_ValueGetKey(this.imTypeMap);
        } else if (mapType.equals("sip")){
            map = Map_ValueGetKey(this.sipaddressTypeMap);
        } else if (mapType.equals("adr")){
            map = Map_ValueGetKey(this.postalTypeMap);
        } else if (mapType.equals("relation")){
            map = Map_ValueGetKey(this.relationTypeMap);
        } else if (mapType.equals("nickname")){
            map = Map_ValueGetKey(this.nickNameTypeMap);
        }
        typeKey = getKey(map, type);
        return typeKey;
    }

    /**
     * Returns the static table itself, since Map_ValueGetKey passes its argument through; a caller
     * that edits the result changes lookups for every instance.
     */
    public HashMap getHashMap(String mapType){
        HashMap map = new HashMap();
        if (mapType.equals("url")){
            map = Map_ValueGetKey(this.webSiteTypeMap);
        } else if (mapType.equals("tel")){
            map = Map_ValueGetKey(this.phoneTypeMap);
        } else if (mapType.equals("email")){
            map = Map_ValueGetKey(this.emailTypeMap);
        } else if (mapType.equals("event")){
            map = Map_ValueGetKey(this.eventTypeMap);
        } else if (mapType.equals("im")){
            map = Map_ValueGetKey(this.imTypeMap);
        } else if (mapType.equals("sip")){
            map = Map_ValueGetKey(this.sipaddressTypeMap);
        } else if (mapType.equals("adr")){
            map = Map_ValueGetKey(this.postalTypeMap);
        } else if (mapType.equals("relation")){
            map = Map_ValueGetKey(this.relationTypeMap);
        } else if (mapType.equals("nickname")){
            map = Map_ValueGetKey(this.nickNameTypeMap);
        }
        return map;
    }

    /**
     * getTypeString("im", -1) returns IMCUSTOM, and a code absent from the table, such as 21 for
     * tel, returns an empty string.
     */
    public String getTypeString(String mapType, int key){
        String typeValue = null;
        HashMap map = new HashMap();
        if (mapType.equals("url")){
            map = Map_ValueGetKey(this.webSiteTypeMap);
        } else if (mapType.equals("tel")){
            map = Map_ValueGetKey(this.phoneTypeMap);
        } else if (mapType.equals("email")){
            map = Map_ValueGetKey(this.emailTypeMap);
        } else if (mapType.equals("event")){
            map = Map_ValueGetKey(this.eventTypeMap);
        } else if (mapType.equals("im")){
            map = Map_ValueGetKey(this.imTypeMap);
        } else if (mapType.equals("sip")){
            map = Map_ValueGetKey(this.sipaddressTypeMap);
        } else if (mapType.equals("adr")){
            map = Map_ValueGetKey(this.postalTypeMap);
        } else if (mapType.equals("relation")){
            map = Map_ValueGetKey(this.relationTypeMap);
        } else if (mapType.equals("nickname")){
            map = Map_ValueGetKey(this.nickNameTypeMap);
        }
        typeValue = getValue(map,key);
        return typeValue;

    }

    /**
     * Returns the same map object it receives; no key and value swap is made.
     */
    public HashMap Map_ValueGetKey(HashMap map) {
        return map;
    }

    public String getKey(HashMap map, String value){
        // Stays empty when no entry holds this value; if several did, the last one in HashMap
        // iteration order would win.
        String key = "";
        Set set = map.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry) it.next();
            // Labels compare with equals, so case and spacing must match exactly: home does not
            // match HOME.
            if(entry.getValue().equals(value)){
                key = entry.getKey().toString();

            }
        }
        return key;
    }

    public String getValue(HashMap map,int key){
        String values = "";
        Set set = map.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry) it.next();
            // The int key is boxed to Integer, so equals compares it numerically with the Integer
            // keys of the tables.
            if(entry.getKey().equals(key)){
                values = entry.getValue().toString();
            }
        }
        return values;
    }
}
