/*
 * Holds one audio file's metadata from the media store scan, plus two UI flags: a play status
 * (STOP or PLAYING) and whether this is the ring already set. Only the name, path, status,
 * existing-song flag and sort key have accessors; the other metadata is set by the constructor and
 * never read back. The constructor always starts the existing-song flag at false.
 */
package com.daltedex.andes.ui.activity.customring;

public class CustomRingItem {
	/**
	 * CustomRingAdapter reads these: a STOP row is dimmed unless it is the existing song, and any
	 * other status is highlighted.
	 */
	public final static int STOP = 0;
    public final static int PLAYING = 1;
    
    private String mId;      //the id in database
    private String mName;	//single song name
    private int mDuration;	//duration
    private String mSinger;	//singer name
    private String mAlbum;	//album name 
    private String mYear;	//year
    private String mType;	//file type: mp3,wma...
    /**
     * Pre-formatted text such as "3.45M", or null when the media store has no size.
     */
    private String mSize;	//file size
    private String mPath;
    private int mStatus;
    private boolean mIsExistSong;
    /**
     * Holds the zero char until setSortKey is called.
     */
    private char mSortKey;
    
    public CustomRingItem(String id, String name, int duration, String singer, String album, String year, String type, String size, String path, int status) {
    	this.mId = id;
    	this.mName = name;
    	this.mDuration = duration;
    	this.mSinger = singer;
    	this.mAlbum = album;
    	this.mYear = year;
    	this.mType = type;
    	this.mSize = size;
    	this.mPath = path;
    	this.mStatus = status;
    	this.mIsExistSong = false;
    }
    
    public String getName() {
		return mName;
	}
    
    public String getPath() {
    	return mPath;
    }
    
    public void setStatus(int status) {
    	this.mStatus = status;
    }
    
    public int getStatus() {
    	return this.mStatus;
    }
    
    public boolean getIsExistSong() {
    	return mIsExistSong;
    }
    
    public void setIsExistSong(boolean isExistSong) {
    	this.mIsExistSong = isExistSong;
    }
   
    public void setSortKey(char key) {
    	this.mSortKey = key;
    }
    public char getSortKey() {
    	return this.mSortKey;
    }

}
