/*
 * Turns a browse-result XML string into a list of ContentsData entries by walking pull-parser
 * events in one pass. A container or item start tag opens a new entry in currentData. The child
 * tags that follow (title, date, album, artist, albumArtURI, res, class) fill in that entry. The
 * matching end tag appends it to the result list. Callers get null when the input cannot be set up
 * or reading fails, and the entries finished so far when the XML is malformed.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import android.util.Xml;

import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has only static members, and the private constructor stops instances from being made.
 */
public class BrowseResultsXmlPaser {
    
    private static final String TAG_NAME_CONTAINER = "container";
    private static final String TAG_NAME_ITEM = "item";
    private static final String ATTRIBUTE_NAME_ID = "id";
    private static final String ATTRIBUTE_NAME_PARENT_ID = "parentID";
    private static final String TAG_NAME_DATE = "date";
    private static final String TAG_NAME_ALBUM = "album";
    private static final String TAG_NAME_ARTIST = "artist";
    private static final String TAG_NAME_ALBUM_ART_URI = "albumArtURI";
    private static final String ATTRIBUTE_NAME_PROFILEID = "profileID";
    private static final String TAG_NAME_TITLE = "title";
    private static final String TAG_NAME_CLASS = "class";
    private static final String ELEMENT_CLASS_AUDIO = "object.item.audioItem";
    private static final String TAG_NAME_RES = "res";
    private static final String ATTRIBUTE_NAME_PROTOCOL_INFO = "protocolInfo";
    private static final String ATTRIBUTE_NAME_DURATION = "duration";
    private static final String ATTRIBUTE_NAME_SIZE = "size";
    private static final String ATTRIBUTE_BITRATE = "bitrate";
    private static final String ATTRIBUTE_RESOLUTION = "resolution";
    /**
     * The profileID attribute is looked up under this namespace first and then under
     * NAME_SPACE_DLNA2, so it is found whether or not the document's namespace URI ends with a
     * slash.
     */
    private static final String NAME_SPACE_DLNA = "urn:schemas-dlna-org:metadata-1-0/";
    private static final String NAME_SPACE_DLNA2 = "urn:schemas-dlna-org:metadata-1-0";
    
    private static final String TAG = "BrowseResultsXmlPaser";

    private BrowseResultsXmlPaser() {
    }
    
    /**
     * Parse table data of selected parent contents
     * @param xmlData
     *      Browsing results
     * @return
     *      Array list of contents data
     */
    public static ArrayList<ContentsData> parse(String xmlData) {
        // Entries are added in document order, one for each closed container or item element.
        ArrayList<ContentsData> contentsDataList = new ArrayList<ContentsData>();
        // Child tags always write into the entry opened most recently, because tags are matched by
        // name alone and not by how deeply they are nested.
        ContentsData currentData = null;
        
        // Instantiating the Constructer Related of XML data
        XmlPullParser parser = Xml.newPullParser();
        try {
            // A failure here returns null rather than an empty list, so callers can tell bad input
            // apart from a result with no entries.
            parser.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            MyLog.e(false, TAG, "Parse Error:" + xmlData);
            return null;
        }
        try {
            // Parse data
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // Tag names are compared without regard to case, so "Title" and "TITLE" are
                    // treated alike.
                    case XmlPullParser.START_TAG: {
                        // Extraction of event type
                        String tagName = parser.getName();
                        MyLog.d(false, TAG, "tagName[" + tagName + "]");
                        // Extracted data by each tag of components
                        if (tagName.equalsIgnoreCase(TAG_NAME_CONTAINER)) {
                            // Create a new container
                            currentData = new ContentsData(ContentsData.CONTENTS_TYPE_CONTAINER);
                            currentData.setId(parser.getAttributeValue(null, ATTRIBUTE_NAME_ID));
                            currentData.setParentId(parser.getAttributeValue(null, ATTRIBUTE_NAME_PARENT_ID));
                            MyLog.d(false, TAG, "CONTAINER");
                            MyLog.d(false, TAG, "ID : " + currentData.getId());
                            MyLog.d(false, TAG, "PARENT ID : " + currentData.getParentId());
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_ITEM)) {
                            currentData = new ContentsData(ContentsData.CONTENTS_TYPE_ITEM);
                            currentData.setId(parser.getAttributeValue(null, ATTRIBUTE_NAME_ID));
                            currentData.setParentId(parser.getAttributeValue(null, ATTRIBUTE_NAME_PARENT_ID));
                            MyLog.d(false, TAG, "ITEM");
                            MyLog.d(false, TAG, "ID : " + currentData.getId());
                            MyLog.d(false, TAG, "PARENT ID : " + currentData.getParentId());
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_TITLE)) {
                            // nextText() reads up to and including the matching end tag, so that
                            // end tag never reaches the END_TAG case below.
                            currentData.setTitle(parser.nextText());
                            MyLog.d(false, TAG, "TITLE : " + currentData.getTitle());
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_DATE)) {
                            // date format "2009-08-27T10:50:08.06" is converted to "2009-08-27 10:50:08.06"
                            String dateStr = parser.nextText();
                            if (dateStr != null) {
                                // Every "T" in the string is replaced, not only the date/time
                                // separator.
                                dateStr = dateStr.replaceAll("T", " ");
                            }
                            currentData.setDate(dateStr);
                            MyLog.d(false, TAG, "DATE : " + currentData.getDate());
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_ALBUM)) {
                            String str = parser.nextText();
                            if (str != null) {
                                currentData.setAlbum(str);
                                MyLog.d(false, TAG, "ALBUM : " + currentData.getAlbum());
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_ARTIST)) {
                            String str = parser.nextText();
                            if (str != null) {
                                // Only the first artist tag of an entry is stored; any later ones
                                // are only logged.
                                if (currentData.getArtist() == null) {
                                    // When none is set to the artist
                                    currentData.setArtist(str);
                                }
                                MyLog.d(false, TAG, "ARTIST : " + str);
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_ALBUM_ART_URI)) {
                            String profileId = parser.getAttributeValue(NAME_SPACE_DLNA, ATTRIBUTE_NAME_PROFILEID);
                            if (profileId == null) {
                                profileId = parser.getAttributeValue(NAME_SPACE_DLNA2, ATTRIBUTE_NAME_PROFILEID);
                            }
                            String albumArtUri = parser.nextText();
                            // A URI is used only when both the profile and the text are present.
                            if ((profileId != null) && (albumArtUri != null)) {
                                if (currentData.getAlbumArtURI() == null) {
                                    // The first URI is accepted only with a TN or SM profile. Once
                                    // one is set, only an SM profile can replace it. For example,
                                    // JPEG_TN followed by PNG_SM ends as the PNG_SM URI, while
                                    // JPEG_SM followed by JPEG_TN keeps the JPEG_SM URI. A first
                                    // URI with any other profile leaves the field null, so a later
                                    // TN can still set it.
                                    if (profileId.equals("JPEG_TN")
                                            || profileId.equals("JPEG_SM")
                                            || profileId.equals("PNG_TN")
                                            || profileId.equals("PNG_SM")) {
                                        currentData.setAlbumArtURI(albumArtUri);
                                    }
                                } else {
                                    if (profileId.equals("JPEG_SM")
                                            || profileId.equals("PNG_SM")) {
                                        currentData.setAlbumArtURI(albumArtUri);
                                    }
                                }
                                MyLog.d(false, TAG, "profileID : " + profileId);
                                MyLog.d(false, TAG, "albumArtURI : " + albumArtUri);
                            } else {
                                if (profileId == null) {
                                    MyLog.d(false, TAG, "profileID : null");
                                } else {
                                    MyLog.d(false, TAG, "profileID : " + profileId);
                                }
                                if (albumArtUri == null) {
                                    MyLog.d(false, TAG, "albumArtURI : null");
                                } else {
                                    MyLog.d(false, TAG, "albumArtURI : " + albumArtUri);
                                }
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_RES)) {
                            // Create a new Resource data
                            ContentsItemResData resData = new ContentsItemResData();
                            // Listing acquired by each attribute
                            //《DURATION》
                            resData.setDuration(parser.getAttributeValue(null, ATTRIBUTE_NAME_DURATION));
                            //《SIZE》
                            resData.setContentSize(parser.getAttributeValue(null, ATTRIBUTE_NAME_SIZE));
                            //《bitrate》
                            resData.setBitrate(parser.getAttributeValue(null, ATTRIBUTE_BITRATE));
                            //《resolution》
                            resData.setResolution(parser.getAttributeValue(null, ATTRIBUTE_RESOLUTION));
                            //《PROTOCOL INFO》
                            resData.setProtocolInfo(parser.getAttributeValue(null, ATTRIBUTE_NAME_PROTOCOL_INFO));
                            //《CONTENT URL》
                            resData.setContentUri(parser.nextText());
                            
                            currentData.addResData(resData);
                            
                            MyLog.d(false, TAG, "PROTOCOL INFO : " + resData.getProtocolInfo());
                            MyLog.d(false, TAG, "MIME TYPE : " + resData.getMimeType());
                            MyLog.d(false, TAG, "DURATION : " + resData.getDuration());
                            MyLog.d(false, TAG, "SIZE : " + resData.getContentSize());
                            MyLog.d(false, TAG, "CONTENT URL : " + resData.getContentUri());
                        } else if (tagName.equalsIgnoreCase(TAG_NAME_CLASS)) {
                            // Matches as a case-insensitive prefix, so
                            // "object.item.audioItem.musicTrack" counts as audio. Any other class
                            // leaves mContentsClass unchanged at its int default of 0.
                            if (parser.nextText().toUpperCase().startsWith(ELEMENT_CLASS_AUDIO.toUpperCase())) {
                                currentData.setContentsClass(ContentsData.CONTENTS_CLASS_AUDIO);
                                MyLog.d(false, TAG, "CLASS : AUDIO_CLASS");
                            }
                        }
                        break;
                    }
                    
                    case XmlPullParser.END_TAG: {
                        // This branch runs for every end tag not already consumed by nextText(),
                        // but only container and item end tags act on it.
                        String tagName = parser.getName();
                        // Stored after analysis of data of the tag
                        if ((tagName.equalsIgnoreCase(TAG_NAME_CONTAINER))
                                || (tagName.equalsIgnoreCase(TAG_NAME_ITEM))) {
                            // Stored components date to list
                            contentsDataList.add(currentData);
                        }
                        break;
                    }
                }
                // Advances to the next event. Any XML error raised here leaves the loop through
                // the catch below.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Keep the contents parsed so far
            MyLog.e(false, TAG, "XmlPullParserException text is empty?" + e);
            // Malformed XML partway through returns only the entries completed before the error,
            // never null.
            return contentsDataList;
        } catch (IOException e) {
            MyLog.e(false, TAG, "IOException");
            // A read failure discards everything parsed so far and returns null.
            return null;
        }

        // An input with no container or item elements returns an empty list.
        return contentsDataList;
    }
    
}
