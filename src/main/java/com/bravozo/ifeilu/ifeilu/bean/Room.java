/*
 * Chat room entry with owner, JID, name, info and a message count.
 */
package com.bravozo.ifeilu.ifeilu.bean;

public class Room {
  public String user;
  public String JID;
  public String name;
  public String info;
  
  public int msgNum;
}
