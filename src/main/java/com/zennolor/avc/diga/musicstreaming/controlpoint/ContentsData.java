package com.zennolor.avc.diga.musicstreaming.controlpoint;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Class for storing data of all contents
 */
public class ContentsData {
    
    //== Enum definitions.
    /** 
     * Definition of contents data type enum 
     */
    public static final int  CONTENTS_TYPE_CONTAINER = 0;
    /** 
     * Definition of contents data type enum 
     */
    public static final int  CONTENTS_TYPE_ITEM      = 1;
    /** 
     * Class of contents tag 
     */
    public static final int	 CONTENTS_CLASS_VIDEO	      = 0;
    /** 
     * Class of contents tag 
     */
    public static final int	 CONTENTS_CLASS_AUDIO	      = 1;
    /** 
     * Class of contents tag 
     */
    public static final int	 CONTENTS_CLASS_IMAGE	      = 2;
    /** 
     * seek type enums 
     */
    public static final int SEEK_TYPE_NOT_SEEK                   = 0;
    /** 
     * seek type enums 
     */
    public static final int SEEK_TYPE_BYTE_RANGE_SEEK           = 1;
    /** 
     * seek type enums 
     */
    public static final int SEEK_TYPE_TIME_BASE_SEEK             = 2;
    /** 
     * seek type enums 
     */
    public static final int SEEK_TYPE_BYTE_AND_TIME_SEEK         = 3;
   /** 
     * Definition of medias type 
     */
    public final static int MEDIA_TYPE_NONE	= -1;
    /** 
     * Definition of medias type 
     */
    public final static int MEDIA_TYPE_VIDEO= 0;
    /** 
     * Definition of medias type 
     */
    public final static int MEDIA_TYPE_AUDIO= 1;
    /** 
     * Definition of medias type 
     */
    public final static int MEDIA_TYPE_IMAGE= 2;

    //== Fields

    /** 
     * Type of contents data 
     */
    private int mContentsType;
    
    /**
     * The constructor never sets this, so it starts at 0, which equals CONTENTS_CLASS_VIDEO. The
     * parser only ever sets CONTENTS_CLASS_AUDIO.
     */
    private int	mContentsClass;

    /** 
     * Content key(ID) 
     */
    private String mId;
    /** 
     * Key of parent content 
     */
    private String mParentId;
    /** 
     * Content title 
     */
    private String mTitle;
    /** 
     * Acquired from res tag of xml 
     */
    private ArrayList<ContentsItemResData> mResData;
    /** 
     * Album name 
     */
    private String mAlbum;
    /** 
     * Artist name 
     */
    private String mArtist;
    /** 
     * Thumbnail URL 
     */
    private String mAlbumArtURI;
    /** 
     * Update ID 
     */
    private String mUpdateId;
    /** 
     * Content update date/time 
     */
    private String mDate;
    /** 
     * Image data of thumbnail 
     */
    private Bitmap mThumbnail;
    /** 
     * Image data of sub icons 
     */
    private Bitmap mSubIcon;

    // == Public methods

    private ContentsData() {
        // None.
    }
    
    /**
     * type is stored unchecked. The resource list is created here, so getResData never returns
     * null for objects built this way.
     */
    public ContentsData(int type) {
    	mContentsType = type;
    	mResData = new ArrayList<ContentsItemResData>();
    }
    
    /**
     * Get content type
     * @return    Content type
     */
    public int getContentsType(){
    	return 	mContentsType;
    }
    
    /**
     * Returns if the content type is container
     *
     * @return    true            if the content type is container
     */
    public boolean isContainer(){
        // Any type other than CONTENTS_TYPE_CONTAINER, including values outside the defined
        // constants, counts as not a container.
        return (mContentsType==CONTENTS_TYPE_CONTAINER);
    }

    /**
     * Returns if the object class is audio
     *
     * @return    true            if the object class is audio
     */
    public boolean isObjectClassAudio(){
    	// Returns false until setContentsClass stores CONTENTS_CLASS_AUDIO, because the default
    	// class is 0.
    	return (mContentsClass == CONTENTS_CLASS_AUDIO);
    }
    
    public int getContentsClass()
    {
    	return mContentsClass;
    }
    
    /**
     * Stored unchecked; any int is accepted.
     */
    public void setContentsClass(int contentsClass)
    {
    	mContentsClass = contentsClass;
    }

    /**
     * Get ID
     * @return  ID
     */
    public String getId() {
        return mId;
    }
    /**
     * Set ID
     * @param   id      ID
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Get parent ID
     * @return  Parent ID
     */
    public String getParentId() {
        return mParentId;
    }
    /**
     * Set parent ID
     * @param   parentId    Parent ID
     */
    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    /**
     * Get title of contents
     * @return  Title of contents
     */
    public String getTitle() {
        return mTitle;
    }
    /**
     * Set title of contents
     * @param   title   Title of contents
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Get time of contents update
     * @return  Time on content update
     */
    public String getDate() {
        return mDate;
    }
    /**
     * Set time of contents update
     * @param   date    Time on content update
     */
    public void setDate(String date) {
        mDate = date;
    }

    /**
     * Get number of container update
     * @return    Number of container update
     */
    public String getUpdateId() {
        return mUpdateId;
    }
    /**
     * Set number of container update
     * @param   updateId    Number of container update
     */
    public void setUpdateId(String updateId) {
        mUpdateId = updateId;
    }

    /**
     * Get thumbnail image of folder icon
     * @return    Thumbnail image of folder icon
     */
    public Bitmap getThumbnail() {
        return mThumbnail;
    }
    /**
     * Set thumbnail image of folder icon
     * @param   thumbnail    Thumbnail image of folder icon
     */
    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = thumbnail;
    }

    /**
     * Get sub icon of folder
     * @return  Sub icon of folder
     */
    public Bitmap getSubIcon() {
        return mSubIcon;
    }
    /**
     * Set sub icon of folder
     * @param   subIcon     Sub icon
     */
    public void setSubIcon(Bitmap subIcon) {
        mSubIcon = subIcon;
    }

    /**
     * Set album name
     * @param   album    Album name
     */
    public void setAlbum(String album) {
        mAlbum = album;
    }
    /**
     * Get album name
     * @return    Album name
     */
    public String getAlbum() {
        return mAlbum;
    }

    /**
     * Set artist name
     * @param   artist    Artist name
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }
    /**
     * Get artist name
     * @return    Artist name
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * Set URL of thumbnail
     * @param   albumArtURI    URL of thumbnail
     */
    public void setAlbumArtURI(String albumArtURI) {
        mAlbumArtURI = albumArtURI;
    }

    /**
     * Get URL of thumbnail
     * @return    URL of thumbnail
     */
    public String getAlbumArtURI() {
        return mAlbumArtURI;
    }

    /**
     * Add resource information
     * @param   res      contents item resource data
     */
    public void addResData(ContentsItemResData res) {
    	mResData.add(res);
    }
    /**
     * Remove resource information
     * @param   idx      index of the resource data
     */
    public void removeResData(int idx) {
    	// Later resources shift down one index. An index outside 0..size-1 throws
    	// IndexOutOfBoundsException.
    	mResData.remove(idx);
    }

    /**
     * Get resource information
     * @return    ContentItemResData      contents item resource data
     */
    public ArrayList<ContentsItemResData> getResData() {
        // Returns the internal list itself, so changes made through it change this object.
        return mResData;
    }
    
    /**
     * Get resource information
     * @return    ContentItemResData      contents item resource data
     */
    public ContentsItemResData getOneResData(int idx) {
        // Returns null only when the list is empty. With resources present, an out-of-range idx
        // throws IndexOutOfBoundsException instead.
        return mResData.isEmpty() ? null : mResData.get(idx);
    }
}
