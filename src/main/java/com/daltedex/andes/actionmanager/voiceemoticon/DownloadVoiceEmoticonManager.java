/*
 * Keeps a process-wide catalogue of downloadable voice emoticons stored in one local download
 * directory. A remote version.json and info.json are parsed into lists of string-keyed maps, and
 * each entry is tagged with a status showing whether its .wma or .wav file is on disk. The normal
 * flow is updateVersionFile, which downloads version.json; needUpdateData, which reads the version
 * and info URL; updateDataFile, which fetches info.json; and updateData, which rebuilds every
 * list. Downloaded entries are copied into separate lists, ordered by the id order saved in
 * groupSort.json or singleSort.json, or else by file modification time. The getters hand out the
 * shared field lists themselves.
 */
package com.daltedex.andes.actionmanager.voiceemoticon;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose constructor reads the version, info and sort files from disk, so the first
 * getInst call does that I/O.
 */
public class DownloadVoiceEmoticonManager {
	private static DownloadVoiceEmoticonManager instance;
	/**
	 * Icon entries followed by text entries, in JSON order; updateData sets it to an empty list
	 * when no version is known.
	 */
	private List<Map<String, Object> > mVoiceEmoticonData;
	private List<Map<String, Object> > mIconVoiceEmoticonData;
	/**
	 * Copies of the downloaded icon entries with status "D", ordered oldest file first.
	 */
	private List<Map<String, Object> > mDownloadedIconVoiceEmoticonData;
	private List<Map<String, Object> > mTextVoiceEmoticonData;
	private List<Map<String, Object> > mDownloadedTextVoiceEmoticonData;
	private List<Map<String, Object> > mGroupVoiceEmoticonData;
	/**
	 * Bare file names of the audio files in the top-level download directory; ICON and TEXT
	 * statuses are decided against this set, so it must be filled before parsing.
	 */
	private Set<String> mDownloadedEmoticonNameSet;
	private String mInfoUrl;
	/**
	 * "-1" means no version.json has been read; updateData treats it as having no catalogue at
	 * all.
	 */
	private String mEmoticonVersion;
	/**
	 * Each sort file holds a JSON object whose "sort_list" array stores entry ids in display
	 * order.
	 */
	public static String GROUP_SORT_FILE="groupSort.json";
	public static String SINGLE_SORT_FILE="singleSort.json";
	private List<String> mSingleIdSorteList;
	private List<String> mGroupIdSortList;

	private List<Map<String, Object> > mDownloadedGroupVoiceEmoticonData;
	/**
	 * Downloaded icon and text copies merged, then reordered by mSingleIdSorteList.
	 */
	private List<Map<String, Object> > mDownloadEmoticonData;

	/**
	 * Values stored under each entry's "type" key; parsing in this class assigns only the last
	 * four.
	 */
	public static enum VoiceEmoticonItemType {
		TITLE,
		SEPARATOR,
		ICON_VOICE_EMOTICON,
		TEXT_VOICE_EMOTICON,
		GROUP_VOICE_EMOTICON,
		GROUP_ITEM_VOICE_EMOTICON;
	}
	/**
	 * Selects which JSON list is being parsed; GROUP_ITEM marks entries read from a group's own
	 * item file.
	 */
	public static enum VoiceEmoticonType {
		ICON,
		TEXT,
		GROUP,
		GROUP_ITEM
	}

	/**
	 * Pairs a file name with its modification time so entries can be sorted by time and then
	 * mapped back by name.
	 */
	private class MyFile{
		private String mFileName;
		private long mLastModifed;
		public MyFile(String fileName, long lastModifed) {
			mFileName = fileName;
			mLastModifed = lastModifed;
		}
		public long getLastModifed() {
			return mLastModifed;
		}
		public String getFileName() {
			return mFileName;
		}
	}
	// orders files from oldest to newest modification time
	private class MyFileComparator implements Comparator<MyFile>{

		@Override
		public int compare(MyFile f1, MyFile f2) {
			// Equal times return 0, and Collections.sort is stable, so entries with the same time
			// keep their earlier relative order.
			return f1.getLastModifed() < f2.mLastModifed?-1:(f1.getLastModifed() == f2.mLastModifed?0:1);
		}
	}

	/**
	 * Synchronized so concurrent first calls build only one instance, and init runs under the
	 * class lock.
	 */
	public synchronized static DownloadVoiceEmoticonManager getInst()
	{
		if (instance == null)
		{
			instance = new DownloadVoiceEmoticonManager();
		}
		return instance;
	}

	private DownloadVoiceEmoticonManager() {
		init();
	}

	/**
	 * Order matters: both sort lists must exist before updateData, because
	 * generateVoiceEmoticonData and the group ordering read them. needUpdateData must load the
	 * version first, or updateData sees "-1" and builds empty lists.
	 */
	private void init(){
		mEmoticonVersion = "-1";
		StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		getSortedSingleEmoticonInfo();
		getSortedGroupEmoticonInfo();
		// The boolean result is ignored; the call loads mEmoticonVersion and mInfoUrl from any
		// existing version.json.
		needUpdateData();
		updateData();
	}

	/**
	 * Downloads into tmp.json and swaps it in only on success, so a failed download leaves the
	 * previous version.json in place. Once the swap is done, info.json is fetched again whether or
	 * not the version changed.
	 */
	public void updateVersionFile() {
		File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		String tmpFileName = emoticonDir.getAbsolutePath()+File.separator+"tmp.json";
		File file = new File(tmpFileName);
		// Removes any leftover temporary file before the download writes to the same path.
		if (file.exists()) {
			file.delete();
		}
		String url = AliyunUtil.getTargetEmoticonBucket()+"version.json";
		if(AliyunUtil.downloadFile(url, tmpFileName)){
			String versionJsonFilePath = emoticonDir.getAbsoluteFile()+File.separator+"version.json";
			File versionJsonFile = new File(versionJsonFilePath);
			File tmpFile = new File(tmpFileName);
			if (versionJsonFile.exists()) {
				versionJsonFile.delete();
			}
			tmpFile.renameTo(versionJsonFile);
			needUpdateData();
			updateDataFile();
		}
	}

	/**
	 * Uses the mInfoUrl set by the preceding needUpdateData call, with the same temp-then-rename
	 * scheme, and then rebuilds all lists from the new info.json.
	 */
	private void updateDataFile(){
		File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		String tmpFileName = emoticonDir.getAbsolutePath()+File.separator+"tmp.json";
		if(AliyunUtil.downloadFile(mInfoUrl, tmpFileName)){
			String infoJsonFilePath = emoticonDir.getAbsoluteFile()+File.separator+"info.json";
			File infoJsonFile = new File(infoJsonFilePath);
			File tmpFile = new File(tmpFileName);
			if (infoJsonFile.exists()) {
				infoJsonFile.delete();
			}
			tmpFile.renameTo(infoJsonFile);
			updateData();
		}
	}

	/**
	 * Returns true when version.json is missing, resetting the version to "-1", or when its
	 * version differs from the one held in memory, which it then adopts. For example, held "-1"
	 * and file "5" gives true and stores "5"; a second call gives false. A file that cannot be
	 * read or lacks either key also gives false.
	 */
	public boolean needUpdateData(){
		boolean result = true;
		File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		File versionJsonFile = new File(emoticonDir+"/version.json");
		if (!versionJsonFile.exists()) {
			mEmoticonVersion = "-1";
		}else{
			try {
				String content = FileUtils.readStringFromFile(versionJsonFile);
				JSONObject jsonObject= new JSONObject(content);
				String emoticonVersion = jsonObject.getString("version");
				mInfoUrl = jsonObject.getString("info_url");
				if (!emoticonVersion.equals(mEmoticonVersion)) {
					mEmoticonVersion = emoticonVersion;
				}else{
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	/**
	 * In the "-1" case only the combined and group lists are replaced and info.json is deleted;
	 * the other lists keep their previous values.
	 */
	public void updateData(){
		File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		File infoJsonFile = new File(emoticonDir.getAbsoluteFile()+"/info.json");

		JSONArray iconVoiceEmotionArray = null;
		JSONArray textVoiceEmotionArray = null;
		JSONArray groupVoiceEmotionArray = null;
		if (mEmoticonVersion.equals("-1")) {

			mVoiceEmoticonData = new ArrayList<Map<String,Object> >();
			mGroupVoiceEmoticonData = new ArrayList<Map<String,Object> >();

			if (infoJsonFile.exists()) {
				infoJsonFile.delete();
			}
		}else{
			// A known version without info.json yields empty lists rather than stale ones.
			if(! infoJsonFile.exists()){
				iconVoiceEmotionArray = new JSONArray();
				textVoiceEmotionArray = new JSONArray();
				groupVoiceEmotionArray = new JSONArray();
			}else{
				try {
					String content = FileUtils.readStringFromFile(infoJsonFile);
					JSONObject jsonObject= new JSONObject(content);
					iconVoiceEmotionArray = jsonObject.getJSONArray("icon_voice_emoticon_list");
					textVoiceEmotionArray = jsonObject.getJSONArray("text_voice_emoticon_list");
					groupVoiceEmotionArray = jsonObject.getJSONArray("group_voice_emoticon_list");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// This must come before the ICON and TEXT parsing, which reads this set to choose each
			// status.
			mDownloadedEmoticonNameSet = hasDownloadedPieces();
			mIconVoiceEmoticonData = getVoiceEmoticonDataFromJson(iconVoiceEmotionArray, VoiceEmoticonType.ICON);
			mTextVoiceEmoticonData = getVoiceEmoticonDataFromJson(textVoiceEmotionArray, VoiceEmoticonType.TEXT);
			mGroupVoiceEmoticonData = getVoiceEmoticonDataFromJson(groupVoiceEmotionArray, VoiceEmoticonType.GROUP);
			// Passing false keeps JSON order here; only the downloaded merge is reordered by saved
			// ids.
			mVoiceEmoticonData = generateVoiceEmoticonData(mIconVoiceEmoticonData, mTextVoiceEmoticonData, false);
			//store downloaded data
			mDownloadedIconVoiceEmoticonData = getDownloadedVoiceEmoticonData(VoiceEmoticonType.ICON);
			sortDownloadedEmoticonData(mDownloadedIconVoiceEmoticonData);
			mDownloadedTextVoiceEmoticonData = getDownloadedVoiceEmoticonData(VoiceEmoticonType.TEXT);
			sortDownloadedEmoticonData(mDownloadedTextVoiceEmoticonData);
			// Not sorted here because getDownloadedVoiceEmoticonData already orders group copies
			// by time and saved ids.
			mDownloadedGroupVoiceEmoticonData = getDownloadedVoiceEmoticonData(VoiceEmoticonType.GROUP);
			//combine downloaded icon and text data
			mDownloadEmoticonData = generateVoiceEmoticonData(mDownloadedIconVoiceEmoticonData, mDownloadedTextVoiceEmoticonData, true);
		}
	}

	/**
	 * Reorders the list in place by the modification time of the top-level file named in each
	 * entry's "file_name". A missing file reports time 0 and so sorts first. If two entries share
	 * a file name, both slots receive the later entry.
	 */
	private void sortDownloadedEmoticonData(List<Map<String, Object> > data){
		HashMap<String, Map<String, Object> > nameMap = new HashMap<String, Map<String,Object> >();
		List<MyFile> listFile = new ArrayList<MyFile>();
		for(Map<String, Object > item:data){
			String fileName = (String) item.get("file_name");
			nameMap.put(fileName, item);
			File file = new File(StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsoluteFile()+ File.separator+fileName);
			MyFile myFile = new MyFile(fileName, file.lastModified());
			listFile.add(myFile);
		}
		Collections.sort(listFile, new MyFileComparator());
		data.clear();
		for(MyFile myFile:listFile){
			data.add(nameMap.get(myFile.getFileName()));
		}
	}

	private void getSortedGroupEmoticonInfo() {
		mGroupIdSortList = new ArrayList<String>();
		getSortedEmoticonInfo(mGroupIdSortList, GROUP_SORT_FILE);
	}

	private void getSortedSingleEmoticonInfo() {
		mSingleIdSorteList = new ArrayList<String>();
		getSortedEmoticonInfo(mSingleIdSorteList, SINGLE_SORT_FILE);
	}

	/**
	 * Appends each "sort_list" value to the list. A missing file leaves the list empty, and a
	 * parse error keeps the ids added before it.
	 */
	private void getSortedEmoticonInfo(List<String> list, String fileName) {
		File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		File infoJsonFile = new File(emoticonDir.getAbsoluteFile()+File.separator+fileName);
		if (infoJsonFile.exists()) {
			try {
				String content = FileUtils.readStringFromFile(infoJsonFile);
				JSONObject jsonObject= new JSONObject(content);
				JSONArray groupSortArray = jsonObject.getJSONArray("sort_list");
				for (int i=0; i<groupSortArray.length(); i++) {
					String groupId = groupSortArray.get(i).toString();
					list.add(groupId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Replaces the in-memory group order and rewrites groupSort.json. The current downloaded group
	 * list is not reordered until updateData runs again.
	 */
	public void saveSortedGroupEmoticonInfo(List<Map<String, Object>> downloadedGroupEmoticonData) {

		if (mGroupIdSortList == null) {
			mGroupIdSortList = new ArrayList<String>();
		} else {
			mGroupIdSortList.clear();
		}

		saveSortedEmoticonInfo(downloadedGroupEmoticonData, mGroupIdSortList, GROUP_SORT_FILE);
	}

	/**
	 * The same as the group variant, but for singleSort.json and the order used by the merged
	 * downloaded list.
	 */
	public void saveSortedSingleEmoticonInfo(List<Map<String, Object>> downloadedEmoticonData) {

		if (mSingleIdSorteList == null) {
			mSingleIdSorteList = new ArrayList<String>();
		} else {
			mSingleIdSorteList.clear();
		}

		saveSortedEmoticonInfo(downloadedEmoticonData, mSingleIdSorteList, SINGLE_SORT_FILE);
	}

	/**
	 * The old file is deleted before writing. An entry without "id" throws inside the loop, so the
	 * file is never rewritten and sortList holds only the ids read before it.
	 */
	private void saveSortedEmoticonInfo(List<Map<String, Object>> downloadedData, List<String> sortList, String fileName) {

		File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		File infoJsonFile = new File(emoticonDir.getAbsoluteFile()+File.separator+fileName);
		if(infoJsonFile.exists()){
			infoJsonFile.delete();
		}

		PrintStream out = null;
		try{
			JSONObject all = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			int len = downloadedData.size();
			for(int i = 0 ; i < len; i++){
				Map<String, Object> map = downloadedData.get(i);
				String itemId = map.get("id").toString();
				jsonArray.put(itemId);
				sortList.add(itemId);
			}

			all.put("sort_list", jsonArray);
			out = new PrintStream(new FileOutputStream(infoJsonFile));
			out.print(all.toString());
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			if(out!=null){
				out.close();
			}
		}
	}

	private List<Map<String, Object> > getVoiceEmoticonDataFromJson(JSONArray jsonArray, VoiceEmoticonType type){
		return getVoiceEmoticonDataFromJson(jsonArray, type, null);
	}

	/**
	 * Turns each array element into a map of string values. When a "file_name" key is seen, the
	 * status is "3" if that name is in the relevant set and "E" if not; non-group entries without
	 * "file_name" get no status. Elements that fail to parse are skipped.
	 */
	private List<Map<String, Object> > getVoiceEmoticonDataFromJson(JSONArray jsonArray, VoiceEmoticonType type,
	        Set<String> groupItemsNameSet){
		List<Map<String, Object> > list = new ArrayList<Map<String,Object> >();
		if (jsonArray == null) {
			return list;
		}
		for(int i =0; i < jsonArray.length(); i++){
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				// Each element is read as a string and parsed again, so elements stored as JSON
				// text and as nested objects both work.
				JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
				Iterator<String> it = jsonObject.keys();
				while(it.hasNext()){
					String key = it.next();
					String value = jsonObject.getString(key);
					map.put(key, value);
					if(key.equals("file_name") && type != VoiceEmoticonType.GROUP){
						if(type == VoiceEmoticonType.GROUP_ITEM) {
							if (groupItemsNameSet != null && groupItemsNameSet.contains(value)) {
								map.put("status", "3");
							} else {
								map.put("status", "E");
							}

						} else {
							if(mDownloadedEmoticonNameSet.contains(value)){
								map.put("status", "3");
							}else{
								map.put("status", "E");
							}
						}
					}
				}
				if (type == VoiceEmoticonType.ICON) {
					map.put("type", VoiceEmoticonItemType.ICON_VOICE_EMOTICON);
				}else if (type == VoiceEmoticonType.TEXT) {
					map.put("type", VoiceEmoticonItemType.TEXT_VOICE_EMOTICON);
				}else if (type == VoiceEmoticonType.GROUP) {
					// A group's status depends on audio files in the subdirectory named by its id,
					// not on a file_name key.
					map.put("type", VoiceEmoticonItemType.GROUP_VOICE_EMOTICON);
					String groupId = (String) map.get("id");
					Set<String> hasSubItems = hasDownloadedGroupItems(groupId);
					if (hasSubItems.size() > 0) {
						map.put("status", "3");
						String itemUrl = (String) map.get("item_url");
						// "item_url" is used as a path relative to the download directory, so the
						// group's item file is expected to sit beside the audio files.
						File itemFile = new File(getDownloadFilePath(itemUrl));
						try {
							String content = FileUtils.readStringFromFile(itemFile);
							JSONObject subItemsObj= new JSONObject(content);
							JSONArray subItemsArr = subItemsObj.getJSONArray("items");
							if (subItemsArr != null) {
								// Sub-items are marked against that group's own files. For
								// example, with only a.wav present, items a.wav and b.wav get "3"
								// and "E".
								List<Map<String, Object> > subItemList = getVoiceEmoticonDataFromJson(subItemsArr, VoiceEmoticonType.GROUP_ITEM, hasSubItems);
								map.put("items", subItemList);
							}
						} catch (Exception e) {
							e.printStackTrace();
							map.put("items", new ArrayList<Map<String, Object> >());
							map.put("status", "E");
						}
					} else {
						map.put("items", new ArrayList<Map<String, Object> >());
						map.put("status", "E");
					}
				}else if (type == VoiceEmoticonType.GROUP_ITEM) {
					map.put("type", VoiceEmoticonItemType.GROUP_ITEM_VOICE_EMOTICON);
				}
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	// collect downloaded voice emoticon data of the given type, for download manage view

	private List<Map<String, Object> > getDownloadedVoiceEmoticonData(VoiceEmoticonType voiceType) {
		// Copies entries whose status is "3" into new maps with status "D", so the catalogue maps
		// keep their own status. Other values such as a group's "items" list are shared, not
		// copied.
		List<Map<String, Object> > list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object> > voiceEmoticonData = new ArrayList<Map<String, Object>>();
		if (voiceType == VoiceEmoticonType.ICON) {
			voiceEmoticonData.addAll(mIconVoiceEmoticonData);
		} else if (voiceType == VoiceEmoticonType.TEXT) {
			voiceEmoticonData.addAll(mTextVoiceEmoticonData);
		} else if (voiceType == VoiceEmoticonType.GROUP) {
			voiceEmoticonData.addAll(mGroupVoiceEmoticonData);
		}
		for(Map<String, Object > map:voiceEmoticonData){
			if(map.get("status") == "3") {
				Map<String, Object> downloadedDataMap = new HashMap<String, Object>();
				for(String key:map.keySet()){
					if(key.equals("status")){
						downloadedDataMap.put(key, "D");
					}else{
						downloadedDataMap.put(key, map.get(key));
					}
				}
				list.add(downloadedDataMap);
			}
		}

		// Group copies are first sorted by time; then ids found in mGroupIdSortList are taken out
		// in that saved order.
		if (voiceType == VoiceEmoticonType.GROUP && mGroupIdSortList!=null) {
			sortDownloadedEmoticonData(list);

			List<Map<String, Object>> tmpList = new ArrayList<Map<String,Object>>();
			Map<String, Object> item = null;
			for (int i=0; i<mGroupIdSortList.size(); i++) {
				String groupId = mGroupIdSortList.get(i).toString();
				item = findGroupEmoticonItembyId(list, groupId);
				if (item != null) {
					tmpList.add(item);
					list.remove(item);
				}
			}
			// for new download items not in the sort json file
			if (list.size()>0) {
				for (int i=0; i<list.size(); i++) {
					tmpList.add(0, list.get(i));
				}
			}
			list = tmpList;
		}

		return list;
	}

	/**
	 * Returns the first map whose "id" equals groupId, or null; every map must have an "id".
	 */
	private Map<String, Object> findGroupEmoticonItembyId(List<Map<String, Object>> list, String groupId) {
		for (Map<String, Object> item: list) {
			if (item.get("id").equals(groupId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Searches the full group catalogue, including groups not yet downloaded, rather than the
	 * downloaded copies.
	 */
	public Map<String, Object> findGroupEmoticonItemById(String groupId) {
		for (Map<String, Object> item: mGroupVoiceEmoticonData) {
			if (item.get("id").equals(groupId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Puts icon entries before text entries. With needSort and a non-empty saved order, the saved
	 * ids come first and the rest are appended in their prior order. For example, saved [t2, i1]
	 * and data [i1, i2, t2] give [t2, i1, i2].
	 */
	private List<Map<String, Object> > generateVoiceEmoticonData(
	        List<Map<String, Object> > iconVoiceEmotionData,
	        List<Map<String, Object> > textVoiceEmoticonData, boolean needSort){

		List<Map<String, Object> > voiceEmoticonData = new ArrayList<Map<String,Object> >();
		if (iconVoiceEmotionData.size() > 0) {

			voiceEmoticonData.addAll(iconVoiceEmotionData);
		}
		if (textVoiceEmoticonData.size() > 0) {
			voiceEmoticonData.addAll(textVoiceEmoticonData);
		}

		if (needSort && mSingleIdSorteList.size()>0) {
			List<Map<String, Object>> tmpList = new ArrayList<Map<String,Object>>();
			Map<String, Object> item = null;
			for (int i=0; i<mSingleIdSorteList.size(); i++) {
				item = getEmotionById(mSingleIdSorteList.get(i), voiceEmoticonData);
				if (item != null) {
					tmpList.add(item);
					voiceEmoticonData.remove(item);
				}
			}
			if (voiceEmoticonData.size() > 0) {
				tmpList.addAll(voiceEmoticonData);
			}

			voiceEmoticonData = tmpList;
		}

		return voiceEmoticonData;
	}

	private Map<String, Object> getEmotionById(String id, List<Map<String, Object>> listData) {
		for (Map<String, Object> item:listData) {
			if (item.get("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Deletes only the file; statuses in the in-memory lists change only when updateData rebuilds
	 * them.
	 */
	public void deleteVoiceEmoticonPiece(String name){
		File dir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		String path = dir.getAbsolutePath()+File.separator+name;
		File file = new File(path);
		file.delete();
	}

	/**
	 * Group audio lives in a subdirectory named by the group id. The files directly inside it are
	 * removed first, so the directory is empty when it is deleted.
	 */
	public void deleteVoiceEmoticonGroupItem(String groupId) {
		File groupDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded" + File.separator + groupId);
		if(!groupDir.exists()) {
			return;
		}
		if(groupDir.isDirectory()){
			for(File file:groupDir.listFiles()){
				file.delete();
			}
		}
		groupDir.delete();
	}

	/**
	 * Matches the extensions without regard to case and returns bare names, which are then
	 * compared with each entry's "file_name".
	 */
	public Set<String> hasDownloadedPieces(){
		File downloadDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
		String[] filelist = downloadDir.list(new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".wma") || filename.toLowerCase().endsWith(".wav");
			}
		});
		return new HashSet<String>(Arrays.asList(filelist));
	}

	/**
	 * A missing group directory gives an empty set, and that makes the group status "E".
	 */
	private Set<String> hasDownloadedGroupItems(String groupId) {
		File groupDownloadDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded" + File.separator + groupId, false);
		Set<String> set;
		if (groupDownloadDir != null && groupDownloadDir.exists()) {
			String[] fileList = groupDownloadDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File file, String fileName) {
					return fileName.toLowerCase().endsWith(".wma") || fileName.toLowerCase().endsWith(".wav");
				}
			});
			set = new HashSet<String>(Arrays.asList(fileList));
		} else {
			set = new HashSet<String>();
		}
		return set;
	}

	public String getDownloadFilePath(String fileName){
		return StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsoluteFile()+File.separator+fileName;
	}

	/**
	 * Matches the layout hasDownloadedGroupItems reads: the download directory, then the group id,
	 * then the file name.
	 */
	public String getDownloadGroupItemFilePath(String groupId, String filename) {
		return StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsolutePath() + File.separator + groupId + File.separator + filename;
	}

	public String getDownloadFileDirctory(){

		return StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsolutePath();
	}

	/**
	 * Returns the shared list, which is null until updateData has run with a known version.
	 */
	public List<Map<String, Object> > getmIconVoiceEmoticonData() {
		return mIconVoiceEmoticonData;
	}

	public List<Map<String, Object> > getmDownloadedIconVoiceEmoticonData() {
		return mDownloadedIconVoiceEmoticonData;
	}

	public Set<String> getmDownloadedEmoticonNameSet(){
		return mDownloadedEmoticonNameSet;
	}

	public List<Map<String, Object> > getmTextVoiceEmoticonData() {
		return mTextVoiceEmoticonData;
	}

	public List<Map<String, Object> > getmDownloadedTextVoiceEmoticonData() {
		return mDownloadedTextVoiceEmoticonData;
	}

	public String getmEmoticonVersion() {
		return mEmoticonVersion;
	}

	public List<Map<String, Object> > getmVoiceEmoticonData() {
		return mVoiceEmoticonData;
	}

	public List<Map<String, Object> > getmGroupVoiceEmoticonData() {
		return mGroupVoiceEmoticonData;
	}

	/**
	 * Returns null for a negative position or an empty list; any other position goes straight to
	 * List.get.
	 */
	public Map<String, Object> getmGroupVoiceEmoticonDataItem(int position) {
		if (position > -1 && mGroupVoiceEmoticonData.size() > 0) {
			return mGroupVoiceEmoticonData.get(position);
		}
		return null;
	}

	/**
	 * A null field yields a fresh empty list that is not stored, so additions to it are lost.
	 */
	public List<Map<String, Object> > getmDownloadEmoticonData() {
		return mDownloadEmoticonData==null?new ArrayList<Map<String, Object> >():mDownloadEmoticonData;
	}

	public List<Map<String, Object> > getmDownloadedGroupVoiceEmoticonData() {
		return mDownloadedGroupVoiceEmoticonData == null? new ArrayList<Map<String, Object> >():mDownloadedGroupVoiceEmoticonData;
	}

	public Map<String, Object> getmDownloadedGroupVoiceEmoticonDataItem(int position) {
		if (position > -1 && mDownloadedGroupVoiceEmoticonData.size() > 0) {
			return mDownloadedGroupVoiceEmoticonData.get(position);
		}
		return null;
	}

	/**
	 * Any type other than ICON reads the downloaded text list, and text entries get an empty icon
	 * text. Each map must contain id, name, image_path and file_name, and icon entries also need
	 * icon_text. The path given to EmojiData is the absolute path of the audio file.
	 */
	public List<EmojiData> getDownloadVoiceEmoticonEmojiData(VoiceEmoticonType type){
		List<Map<String, Object> > voiceEmoticonData = type==VoiceEmoticonType.ICON?mDownloadedIconVoiceEmoticonData:mDownloadedTextVoiceEmoticonData;
		if (voiceEmoticonData == null) {
			return new ArrayList<EmojiData>();
		}
		List<EmojiData> emojiDataList = new ArrayList<EmojiData>();
		String dir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsolutePath();
		for(Map<String, Object > map:voiceEmoticonData){
			String iconText;
			if (type == VoiceEmoticonType.ICON) {
				iconText = map.get("icon_text").toString();
			} else {
				iconText = "";
			}
			String id = map.get("id").toString();
			String name = map.get("name").toString();
			String imagePath = map.get("image_path").toString();
			String path = dir + File.separator + map.get("file_name").toString();
			EmojiData emojiData = new EmojiData(id, iconText, imagePath, name, EmojiData.DownloadType.DOWNLOAD, true, path);
			emojiDataList.add(emojiData);
		}
		return emojiDataList;
	}

	public List<EmojiData> getDownloadIconVoiceEmoticonEmojiData(){
		return getDownloadVoiceEmoticonEmojiData(VoiceEmoticonType.ICON);
	}

	public List<EmojiData> getDownloadTextVoiceEmoticonEmojiData(){
		return getDownloadVoiceEmoticonEmojiData(VoiceEmoticonType.TEXT);
	}

	/**
	 * Returns true only after the whole response body has been copied to filePath. There is no
	 * request without a network connection, and any non-200 reply returns false.
	 */
	public boolean downloadFile(String url, String filePath){
		boolean result = false;
		if (!NetworkUtil.isNetworkAvailable()) {
			return result;
		}
		HttpClient client = null;
		HttpGet request;
		HttpResponse response;
		InputStream in = null;
		FileOutputStream fileOut = null;
		try {
			client = new DefaultHttpClient();
			request = new HttpGet(url);
			response = client.execute(request);
			if(response == null || 200 != response.getStatusLine().getStatusCode()){
				return result;
			}
			in = response.getEntity().getContent();
			fileOut = new FileOutputStream(filePath);
			byte[] bytes = new byte[100];
			int len = 0;
			while( (len = in.read(bytes)) != -1){
				fileOut.write(bytes, 0, len);
			}
			result = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// After an I/O error once the output file is open, the partial file is deleted so it
			// cannot pass for a finished download.
			if (fileOut != null) {
				new File(filePath).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(in!=null){
				try {

					in.close();
					if (fileOut != null) {
						fileOut.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Shuts down the connection manager so each call's client releases its connections.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

}
