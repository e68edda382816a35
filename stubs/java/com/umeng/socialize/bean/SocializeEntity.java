// Stand-in for the Umeng share SDK's share record (com.umeng.socialize.bean.SocializeEntity).
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
