/*
 * Builds the text of a single vCard, version 2.1 or 3.0, from one ContactStruct and returns it as
 * a String. createVCard picks the line ending from the version, writes the BEGIN and VERSION
 * lines, then calls one append helper per non-null field or list, and closes with END. Every
 * helper writes into the shared mResult builder and ends lines with mNewline, so both fields must
 * be set before any helper runs. Most list helpers group entries with equal data and join their
 * types, so a value that appears twice becomes one property line carrying both types.
 */
package com.bravozo.ifeilu.ifeilu.util.backVcf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.AddressData;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.AnniversaryData;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.ContactMethod;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.IMData;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.OrganizationData;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.PhoneData;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.Relation;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.SipAddressData;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.StructuredName;
import com.bravozo.ifeilu.ifeilu.util.backVcf.ContactStruct.URLData;

public class BackComposer {
    /**
     * Version codes accepted by createVCard; any other int makes it throw before anything is
     * written.
     */
    public static final int VERSION_VCARD21_INT = 1;
    public static final int VERSION_VCARD30_INT = 2;

    /**
     * Reset at the start of each createVCard call and appended to by every helper, so one instance
     * must not build two cards at once.
     */
    private StringBuilder mResult;
    /**
     * Line ending for the current card, set by createVCard before the first append and reused by
     * every helper.
     */
    private String mNewline;

    /**
     * Emits properties in a fixed order (nickname, name, note, title, URLs, organizations,
     * addresses, phones, contact methods, anniversaries, relations, SIP, IM). Null lists are
     * skipped, and empty or blank single strings are skipped through isNull. Throws only for an
     * unknown vcardtype.
     */
    public String createVCard(ContactStruct contact, int vcardtype)
            throws Exception {
        mResult = new StringBuilder();
        if(contact.nickName!=null && !contact.nickName.trim().equals(""))
        	;
            
        // vCard 2.1 output uses CRLF and 3.0 uses a bare LF. The version check sits here because
        // every later append depends on mNewline being set.
        if( vcardtype == VERSION_VCARD21_INT ){         
          mNewline = "\r\n";
        }else if( vcardtype == VERSION_VCARD30_INT ){
          mNewline = "\n";
        }else{
          throw new Exception(" version not match VERSION_VCARD21 or VERSION_VCARD30.");		  
        }
        mResult.append("BEGIN:VCARD").append(mNewline);  
        
        if( vcardtype == VERSION_VCARD21_INT ){         
          mResult.append("VERSION:2.1").append(mNewline);
        }else{
          mResult.append("VERSION:3.0").append(mNewline);
        }
        
        // The nickname is written as given, without folding, so embedded newlines are not
        // continued.
        if (!isNull(contact.nickName))
        	mResult.append("NICKNAME;").append("CHARSET=UTF-8:")
    		.append(contact.nickName).append(mNewline);
        
        if (contact.structuredName != null)
        	appendNameStr(contact.structuredName);
        
        // The note and title go through foldingString, so a multi-line value becomes one logical
        // property with continuation lines.
        if (!isNull(contact.note))
        	mResult.append("NOTE;").append("CHARSET=UTF-8:")
            .append(foldingString(contact.note, vcardtype)).append(mNewline);
        
        if (!isNull(contact.title))
        	mResult.append("TITLE;").append("CHARSET=UTF-8:")
    		.append(foldingString(contact.title, vcardtype)).append(mNewline);
        
        if (contact.urlList != null)
                 appendUrlStr(contact.urlList, vcardtype);
        
        if (contact.organizationList != null)
                 appendOrgStr(contact.organizationList, vcardtype);
        
        if (contact.addressList != null)
                 appendAddressStr(contact.addressList, vcardtype);
        
        if (contact.phoneList != null)
                 appendPhoneStr(contact.phoneList, vcardtype);
        
        if (contact.contactmethodList != null)
                 appendContactMethodStr(contact.contactmethodList, vcardtype);
        
        if (contact.anniversaryList != null)
                 appendAnniversaryStr(contact.anniversaryList, vcardtype);
       
        if (contact.relationList != null)
                 appendRelationStr(contact.relationList, vcardtype);
        
        if (contact.sipaddressList != null)
                 appendSipAddressStr(contact.sipaddressList, vcardtype);
        
        if (contact.imList != null)
                 appendIMStr(contact.imList, vcardtype);
       
        mResult.append("END:VCARD").append(mNewline);
        return mResult.toString();
  }

    /**
     * Writes FN and SORT-STRING from displayName and builds N from five parts joined by
     * semicolons. StringBuilder writes a null part as the text null.
     */
    private void appendNameStr(StructuredName structuredName) {
        mResult.append("FN;").append("CHARSET=UTF-8:")
        .append(structuredName.displayName).append(mNewline);
        mResult.append("N;").append("CHARSET=UTF-8:")
        .append(structuredName.giveName).append(";").append(structuredName.familyName).append(";")
        .append(structuredName.prefix).append(";").append(structuredName.middleName)
        .append(";").append(structuredName.suffix).append(mNewline);
        mResult.append("SORT-STRING;").append("CHARSET=UTF-8:")
        .append(structuredName.displayName).append(mNewline);
        mResult.append("X-PHONETIC-FIRST-NAME:")
        .append(structuredName.phoneticFamilyName).append(mNewline);
        
    }

    /**
     * Groups URLs by address. For example, two entries with data u and types HOME and WORK give
     * URL;HOME;WORK:u in 2.1 and URL;TYPE=HOME,WORK:u in 3.0.
     */
    private void appendUrlStr(List<URLData> urlList, int versiontype) {
    	HashMap<String, String> numMap = new HashMap<String, String>();
        String Splitter = null;

        // The separator used to join merged types: 2.1 lists types as separate semicolon
        // parameters, while 3.0 puts them comma-separated in one TYPE value.
        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";

        for(URLData uri:urlList) {
        	if(!isNull(uri.data)) {
	             String category = new StringBuilder().append(uri.type).toString();
	             // In 3.0, a type that already holds several semicolon-separated values, such as
	             // WORK;PREF, becomes WORK,PREF so it fits inside TYPE=.
	             if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
	               category=category.replace(";", ",");
                
	             if(numMap.containsKey(uri.data))
	                 category = new StringBuilder().append(numMap.get(uri.data)).append(Splitter).append(category).toString();
	             numMap.put(uri.data, category);
        	}
        }
		    
        // HashMap iteration order decides the order of the URL lines, so output order need not
        // follow the input list.
        Iterator<Entry<String,String>> iterator = numMap.entrySet().iterator();
        while(iterator.hasNext()) {
        	Map.Entry<String,String> entry=iterator.next();
        	if( versiontype == VERSION_VCARD21_INT )
              mResult.append("URL;");
        	else 	
              mResult.append("URL;TYPE=");
            mResult.append(entry.getValue()).append(":")
      	    .append(entry.getKey()).append(mNewline);
        }  	
	}

    
    /**
     * Writes an ORG line (company;department) followed by a TITLE line for each organization, in
     * list order. There is no de-duplication, and both versions produce the same text.
     */
    private void appendOrgStr(List<OrganizationData> organizationList,int versiontype) {
       for(OrganizationData organization:organizationList) {
         if( versiontype == VERSION_VCARD21_INT )
           mResult.append("ORG;");
         else
           mResult.append("ORG;");
		 mResult.append("CHARSET=UTF-8:")
		   .append(organization.companyName).append(";").append(organization.department).append(mNewline);
		 mResult.append("TITLE;").append("CHARSET=UTF-8:")
		   .append(organization.positionName).append(mNewline);		   
	   }	
	}

    /**
     * Groups addresses by their composed value, not by formattedAddress. formattedAddress only
     * decides whether an entry is included and is never written out.
     */
    private void appendAddressStr(List<AddressData> addressList,int versiontype) {
    	HashMap<String, String> numMap = new HashMap<String, String>();
        String Splitter = null;

        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
        
        for(AddressData address:addressList) {
        	if(!isNull(address.formattedAddress)) {
        	  // type is used directly, so in 3.0 a null type throws NullPointerException at
        	  // indexOf.
        	  String category = address.type;

              if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
                category=category.replace(";", ",");
        	  
        	  // Seven parts joined by semicolons form both the map key and the ADR value, so two
        	  // entries match only if every part is equal.
        	  String addressdata = new StringBuilder().append(address.neighborhood).append(";")
        	  .append(address.pobox).append(";").append(address.street)
        	  .append(";").append(address.city).append(";").append(address.region)
        	  .append(";").append(address.postCode).append(";").append(address.country).toString();

        	  // the map is keyed by the composed address, so merge types on that key
        	  if(numMap.containsKey(addressdata))
        		  category = new StringBuilder().append(numMap.get(addressdata)).append(Splitter).append(category).toString();

              System.out.println(addressdata);
  		    			  
        	  numMap.put(addressdata, category);
        	}
        }	    
		    
        Iterator<Entry<String,String>> iterator = numMap.entrySet().iterator();
        
        while(iterator.hasNext()) {
    	  Map.Entry<String, String> entry = iterator.next();
    	  if( versiontype == VERSION_VCARD21_INT )
            mResult.append("ADR;");
    	  else
            mResult.append("ADR;TYPE=");
          // The merged type list comes before CHARSET; in 3.0, for example, this gives
          // ADR;TYPE=HOME,WORK;CHARSET=UTF-8:parts.
          mResult.append(entry.getValue()).append(";").append("CHARSET=UTF-8:").append(entry.getKey()).append(mNewline);
        }
	}

    /**
     * Groups phone numbers by their exact string. In 3.0, entries (555, HOME) and (555, CELL)
     * become TEL;TYPE=HOME,CELL:555. Numbers that differ only in spacing stay separate.
     */
    private void appendPhoneStr(List<PhoneData> phoneList,int versiontype) {
    	HashMap<String, String> numMap = new HashMap<String, String>();
        String Splitter = null;

        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
          
        for( PhoneData phone:phoneList ) {
    	    if (!isNull(phone.data)){
               // As in the address helper, a null type throws in 3.0 because indexOf is called on
               // it directly.
               String category = phone.type;
               if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
                 category=category.replace(";", ",");
    		
		    if(numMap.containsKey(phone.data))
		      category = new StringBuilder().append(numMap.get(phone.data)).append(Splitter).append(category).toString();
		    
		      numMap.put(phone.data, category);
    	    }
       }

       Iterator<Entry<String,String>> iterator = numMap.entrySet().iterator();
       while(iterator.hasNext()) {
         Map.Entry<String,String> entry = iterator.next();
         if( versiontype == VERSION_VCARD21_INT )
           mResult.append("TEL;");
         else
           mResult.append("TEL;TYPE=");
         mResult.append(entry.getValue()).append(":").append(entry.getKey()).append(mNewline);
        }
	}

    /**
     * Writes contact methods as EMAIL lines, grouped by data like the other helpers. Unlike the
     * others, a type with semicolons is not rewritten to commas for 3.0.
     */
    private void appendContactMethodStr(List<ContactMethod> contactMList,int versiontype) {
    	HashMap<String, String> emailMap = new HashMap<String, String>();
        String Splitter = null;
        
        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
        
        for( ContactMethod contactMethod:contactMList ) {
    	    // The type is read before the blank check, but it is only used when data is non-blank.
    	    String mailType = contactMethod.type;
    		    
        	if(!isNull(contactMethod.data)) {
        		if(emailMap.containsKey(contactMethod.data))
        			mailType = new StringBuilder().append(emailMap.get(contactMethod.data)).append(Splitter).append(mailType).toString();
        		emailMap.put(contactMethod.data, mailType);
        	}
       }
        
       Iterator<Entry<String,String>> iterator = emailMap.entrySet().iterator();

       while(iterator.hasNext()) {
         Map.Entry<String,String> entry=iterator.next();
         if( versiontype == VERSION_VCARD21_INT )
           mResult.append("EMAIL;");
         else
           mResult.append("EMAIL;TYPE=");
         mResult.append(entry.getValue()).append(":")
      	   .append(entry.getKey()).append(mNewline);
        }
	}

    
    /**
     * Entries are de-duplicated by address, but the merged type string is never written. Each
     * distinct address becomes the line XMPP:SIP:address in both versions.
     */
    private void appendSipAddressStr(List<SipAddressData> sipaddressList,int versiontype) {
    	HashMap<String,String> numMap = new HashMap<String,String>();
        String Splitter = null;
        
        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
        
       
       for(SipAddressData sipaddress:sipaddressList) {
    	   if(!isNull(sipaddress.data)) {
	   	     String category = new StringBuilder().append(sipaddress.type).toString();
	   	     if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
	   	       category=category.replace(";", ",");
	   	         
	   	     if(numMap.containsKey(sipaddress.data))
	   	       category = new StringBuilder().append(numMap.get(sipaddress.data)).append(Splitter).append(category).toString();
	   
	   	       numMap.put(sipaddress.data, category);
   	       }
       }
       
       Iterator<Entry<String, String>> iterator = numMap.entrySet().iterator();
       while(iterator.hasNext()) {
    	   Map.Entry<String,String > entry = iterator.next();
    	   if( versiontype == VERSION_VCARD21_INT )
             mResult.append("XMPP:");
    	   else
    	     mResult.append("XMPP:");
           mResult.append("SIP").append(":")
      	   .append(entry.getKey()).append(mNewline);
        }
	}

    /**
     * Types are merged per date as elsewhere. A date whose whole merged type is exactly BIRTHDAY
     * becomes a BDAY line. Any other value, including a merge such as BIRTHDAY;OTHER, goes to
     * X-DATE.
     */
    private void appendAnniversaryStr(List<AnniversaryData> anniversaryList,int versiontype) {
    	HashMap<String,String> numMap = new HashMap<String,String>();
        String Splitter = null;
        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
        
        
        for(AnniversaryData anniversary:anniversaryList) {
    	    if(!isNull(anniversary.data)) {
	            String category = new StringBuilder().append(anniversary.type).toString();

                if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
                  category=category.replace(";", ",");
		
                if(numMap.containsKey(anniversary.data))
                  category = new StringBuilder().append(numMap.get(anniversary.data)).append(Splitter).append(category).toString();
		
	            numMap.put(anniversary.data, category);
    	    }
       }

       Iterator<Entry<String,String>> iterator = numMap.entrySet().iterator();
       while(iterator.hasNext()) {
    	   Map.Entry<String,String> entry=iterator.next();
    	   // equals compares the exact, case-sensitive string, so birthday in lower case also
    	   // falls through to X-DATE.
    	   if(entry.getValue().equals("BIRTHDAY")) {
             mResult.append("BDAY:").append(entry.getKey()).append(mNewline);
    	   }else {	   
             if( versiontype == VERSION_VCARD21_INT )
               mResult.append("X-DATE;");
             else
               mResult.append("X-DATE;TYPE=");
             mResult.append(entry.getValue()).append(":")
      	       .append(entry.getKey()).append(mNewline);
    	   }
       }
	}
    
    /**
     * Writes one line per distinct IM handle, repeating the merged type both as part of the
     * property name and as TYPE. For example, type AIM and handle h give X-IM;AIM;TYPE=AIM:h in
     * 2.1 and X-AIM;TYPE=AIM:h in 3.0.
     */
    private void appendIMStr(List<IMData> imList,int versiontype) {
    	HashMap<String,String> numMap = new HashMap<String,String>();
        String Splitter = null;

        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
        
        for(IMData imdata : imList) {
        	if(!isNull(imdata.data)) {
	           String category = new StringBuilder().append(imdata.type).toString();

               if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
                 category=category.replace(";", ",");

               if(numMap.containsKey(imdata.data))
                 category = new StringBuilder().append(numMap.get(imdata.data)).append(Splitter).append(category).toString();
    		
                 numMap.put(imdata.data, category);
        	}
        }
        Iterator<Entry<String, String>> iterator = numMap.entrySet().iterator();
        while(iterator.hasNext()) {
        	Map.Entry<String,String> entry=iterator.next();
        	// In 3.0, the X- prefix is joined straight to the type value, so the type text becomes
        	// the property name.
        	if( versiontype == VERSION_VCARD21_INT )
              mResult.append("X-IM;");
        	else
        	  mResult.append("X-");
        	
              mResult.append(entry.getValue()).append(";").append("TYPE=")
              .append(entry.getValue()).append(":").append(entry.getKey()).append(mNewline);
        }
	   }
    
    /**
     * Groups related people by name and writes X-RELATED with the merged types and a UTF-8
     * charset. For example, a 3.0 entry gives X-RELATED;TYPE=SPOUSE;CHARSET=UTF-8:name.
     */
    private void appendRelationStr(List<Relation> relationList,int versiontype) {
    	HashMap<String,String> numMap = new HashMap<String,String>();
        String Splitter = null;

        if( VERSION_VCARD21_INT == versiontype )
          Splitter = ";";
        else	
          Splitter = ",";
     
        for(Relation relation : relationList) {
        	if(!isNull(relation.data)) {
	           String category = new StringBuilder().append(relation.type).toString();

               if(versiontype == VERSION_VCARD30_INT && category.indexOf(";")!=-1)
                 category=category.replace(";", ",");

               if(numMap.containsKey(relation.data))
                 category = new StringBuilder().append(numMap.get(relation.data)).append(Splitter).append(category).toString();
    		
                 numMap.put(relation.data, category);
        	}
        }
        
        Iterator<Entry<String,String>> iterator = numMap.entrySet().iterator();
        while(iterator.hasNext()) {
          Map.Entry<String,String> entry=iterator.next();
          if( versiontype == VERSION_VCARD21_INT )
            mResult.append("X-RELATED;");
          else
            mResult.append("X-RELATED;TYPE=");
          mResult.append(entry.getValue()).append(";").append("CHARSET=UTF-8:")
          .append(entry.getKey()).append(mNewline);

        }
	}
    
    /**
     * Turns a multi-line value into continuation lines by placing a space after each inner line
     * break. For example, a\r\nb\n in 2.1 loses its trailing break, becomes a\nb, then a\r\n b; in
     * 3.0 it becomes a\n b. Only one trailing break is removed. Any other version returns null,
     * but createVCard only passes the two accepted values.
     */
    private String foldingString(String str,int versiontype) {
        if(str.endsWith("\r\n"))
        	str = str.substring(0, str.length() - 2);
        else if(str.endsWith("\n"))
        	str = str.substring(0, str.length() - 1);

        // Normalising CRLF to LF first keeps the next replace from producing a doubled CR when the
        // input already used CRLF.
        str = str.replaceAll("\r\n", "\n");
        if( versiontype == VERSION_VCARD21_INT )
        	str = str.replaceAll("\n", "\r\n ");
        else
		if( versiontype == VERSION_VCARD30_INT )
		    str = str.replaceAll("\n", "\n ");
        else
        	str = null;
        return str;
   	}
    
    /**
     * Treats null, empty and whitespace-only strings as absent, so a field holding only spaces
     * produces no property line.
     */
    private boolean isNull(String str) {
    	return (str==null || str.trim().equals(""));
    }

}
