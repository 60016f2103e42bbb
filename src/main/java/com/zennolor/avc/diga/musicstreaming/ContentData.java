/*
 * Holds one content entry's id, parent id, integer type and key, set once by the constructor and
 * read through getters, with no setters.
 */
package com.zennolor.avc.diga.musicstreaming;

import java.io.Serializable;

public class ContentData implements Serializable {

	private String id;
	private String parentId;
	private int type;
	private String key;
	
	public ContentData(final String id, final String parentId, final int type, final String key) {
		this.id = id;
		this.parentId = parentId;
		this.type = type;
		this.key = key;
	}
	
	public String getId() {
		return id;
	}
	
	public String getParentId() {
		return parentId;
	}
	
	public int getType() {
		return type;
	}
	
	public String getKey() {
		return key;
	}
	
}
