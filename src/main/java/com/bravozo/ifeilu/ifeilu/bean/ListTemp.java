/*
 * Two lists created empty: one of string maps and one of lists of such maps. Callers can add to
 * them at once without null checks.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListTemp {
	
	public List<List<HashMap<String, String>>> clist=new ArrayList<List<HashMap<String, String>>>();
	public List<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();

}
