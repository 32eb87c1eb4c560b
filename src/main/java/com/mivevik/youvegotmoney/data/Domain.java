/*
 * Plain record of a site's address, key and notification count, with a brace-style toString.
 */
package com.mivevik.youvegotmoney.data;

public class Domain {
	public String key;
	public String name;
	public int notifications;
	
	@Override
	public String toString() {
		return "{key:" + key + ",name:"+name+",notifications:"+notifications+"}";
	}
}
