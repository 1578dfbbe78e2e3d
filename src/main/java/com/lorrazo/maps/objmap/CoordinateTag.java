/*
 * Holds three integers and an optional note that are read from and written as a comma-separated
 * tag. of() returns a filled instance, or null when parse rejects the text.
 */
package com.lorrazo.maps.objmap;

import com.lorrazo.ba.app.DataUtils;

public class CoordinateTag {
	public String toString(){
		String nt = note;
		if(nt ==null) nt ="";
		return Integer.toString(first)+","+Integer.toString(second)+","+Integer.toString(third)+","+nt ;
	}
	public Integer first;
	public Integer second;
	public Integer third;
	public String note = null;
	// Parses "first,second,third[,note]"
	public boolean parse(String tag){
		if(tag==null) return false;
		tag=tag.trim();
		if(tag.length()==0) return false;
		// split drops trailing empty pieces, so the "1,2,3," that toString prints with no note
		// parses back with the note still null. Any pieces after the fourth are ignored.
		String[] tags = tag.split(",");
		if(tags.length<3) return false;
		first = DataUtils.toInt(tags[0]);
		second = DataUtils.toInt(tags[1]);
		third = DataUtils.toInt(tags[2]);
		if(tags.length>3) note = tags[3];
		return true;
	}
	public static CoordinateTag of(String tag){
		CoordinateTag t = new CoordinateTag();
		if(t.parse(tag)) return t;
		return null;
	}
}
