/*
 * Roster entry with user id, name, availability, group and counters. toString joins every field
 * except msgNum as "name:...; user:..." pairs.
 */
package com.bravozo.ifeilu.ifeilu.bean;

public class User {
  public String user;
  public String name;
  public String available;
  public String group;
  public String type;
  public int groupOrder;
  public int msgNum;
  
  @Override
  public String toString(){
	  return "name:"+name+"; user:"+user+"; available:"+available+"; "
	  		+ "group:"+group+"; type:"+type+"; groupOrder:"+groupOrder;
  }
}
