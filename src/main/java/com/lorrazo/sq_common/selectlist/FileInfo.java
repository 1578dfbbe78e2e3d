/*
 * Holds one file's attributes in a string-keyed map, so it can be filled from raw map data through
 * the copy constructor and read back through typed getters. Each getter converts the stored value
 * with DataUtils. When no type is stored, getType takes the type from the file name's extension.
 */
package com.lorrazo.sq_common.selectlist;

import com.lorrazo.ba.app.DataUtils;

import java.util.HashMap;
import java.util.Map;

/**文件信息
 *
 */
public class FileInfo extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	public FileInfo() {
		super();
	}
	public FileInfo(Map<String, Object> c) {
		super();
		putAll(c);
	}

	/**url地址
     */
	public String getUrl(){
		return DataUtils.toStr(this.get("url"));
	}
	public void setUrl(String url){
		this.put("url", url);
	}
	/**类型
     */
	public String getType() {
		String type = DataUtils.toStr(this.get("type"));
		// 如果类型为空，则从文件名中获取文件后缀名作为类型
		if (type == null || type.length()<=0) {
			// Takes the text after the last dot: "report.v2.pdf" gives "pdf", "notes" gives "",
			// and "archive." gives "".
			String name = getName();
			if (name.contains(".")) {// 根据文件名获取文件类型
				int pos = name.lastIndexOf(".");
				type = name.substring(pos + 1);
			} else {
				type = "";
			}
		}
		return type;
	}
	/**类型
     */
	public void setType(String type){
		this.put("type", type);
	}
	/**文件路径
     */
	public String getFile(){
		return DataUtils.toStr(this.get("file"));
	}
	public void setFile(String file){
		this.put("file", file);
	}
	/**文件名称
     */
	public String getName(){
		return DataUtils.toStr(this.get("name"));
	}
	/**文件名称
     */
	public void setName(String name){
		this.put("name", name);
	}
	/**文件大小
     */
	public int getSize(){
		return DataUtils.toInt(this.get("size"));
	}
	/**
	 * The size is stored as a float, and getSize reads it back through DataUtils.toInt.
	 */
	public void setSize(float size){
		this.put("size", size);
	}
	/**文件id
     */
	public int getId(){
		return DataUtils.toInt(this.get("id"));
	}
	/**
	 * 文件id
     */
	public void setId(int id){
		this.put("id", id);
	}

}
