/*
 * Holds one browse entry: its name, ID, parent ID, item flag, artist, album, art, date, path and a
 * list of BrowseResData. Every field is set through the constructor, and only the list can be
 * replaced afterwards, through setResData. Because the class is Serializable, every BrowseResData
 * in a non-empty list must be serializable too for an instance to be written out.
 */
package com.zennolor.avc.diga.musicstreaming;

import java.io.Serializable;
import java.util.ArrayList;

public class BrowseData implements Serializable {
	private String name;		// Title
	private String id;			// Browse ID.

	// Additional information.
	private String parentId;	// Parent ID
	/**
	 * BrowseAdapter shows its row image only when this is false.
	 */
	private Boolean itemFlag;		// true: item, false: container
	private String artist;
	private String album;		// Album
	private String art;
	
	private String date;
	private String path;
	private ArrayList<BrowseResData> resData;
	
	public BrowseData(String name,
							String id,
							String parentId,
							Boolean itemFlag,
							String artist,
							String album,
							String art,
							String date,
							String path,
							ArrayList<BrowseResData> resData) {
		this.name = name;
		this.id = id;
		this.parentId = parentId;
		this.itemFlag = itemFlag;
		this.artist = artist;
		this.album = album;
		this.art = art;
		this.date = date;
		this.path = path;
		this.resData = resData;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public Boolean getItemFlag() {
		return itemFlag;
	}
	
	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getArt() {
		return art;
	}

	public String getDate() {
		return date;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it affect this object.
	 */
	public ArrayList<BrowseResData> getResData() {
		return resData;
	}

	public void setResData(ArrayList<BrowseResData> resData) {
		this.resData = resData;
	}

}
