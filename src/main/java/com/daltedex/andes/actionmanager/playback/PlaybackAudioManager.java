/*
 * Keeps recorded audio bytes on disk, one directory per peer under the playback root. Each
 * directory name is the MD5 hex of the stored account string joined to the peer id, so writing,
 * checking and clearing all resolve to the same folder through getPlaybackDirName. Each recording
 * is a separate file named by the time value the caller passes in.
 */
package com.daltedex.andes.actionmanager.playback;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.storage.FileUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlaybackAudioManager {
	private static final String TAG = "PlaybackAudioManager";
	public PlaybackAudioManager() {
		//Make sure the playback root dir is created
		StorageManager.getInst().getRootDirForPlayback();
	}

	/**
	 * Returns the absolute path of the written file, or null when peerInfo is null or the playback
	 * directory cannot be resolved.
	 */
	public String handleRecordedAudioBytes(PeerInfo peerInfo, byte[] bytes, long currentTime) {
		String audioFilePath = null;
		if (peerInfo == null) return audioFilePath;

		String playbackDirName = getPlaybackDirName(peerInfo.peerId);

		File playbackDir = StorageManager.getInst().getDirInPlayback(playbackDirName);

		if (playbackDir != null) {
			// The file name is the caller's timestamp, so recordings of one peer sit side by side
			// in its directory.
			File audioFile = new File(playbackDir, "" + currentTime);
			FileUtils.writeByteArrayToFile(audioFile, bytes);
			audioFilePath = audioFile.getAbsolutePath();
		}
		return audioFilePath;
	}

	/**
	 * Calculate the PLAYBACK-DIR-NAME: hashFuncMD5(AccountId_PeerId)
	 */
	private String getPlaybackDirName(String peerId) {
		// Stays null when the peer id or the account is empty. If MD5 is unavailable the raw
		// "account_peerId" text is used instead.
		String dirName = null;
		String account = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");

		if (!TextUtils.isEmpty(peerId) && !TextUtils.isEmpty(account)) {
			dirName = account + "_" + peerId;
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(dirName.getBytes());
				byte[] messageDigestMD5 = messageDigest.digest();
				StringBuilder stringBuilder = new StringBuilder();
				for (byte bytes : messageDigestMD5) {
					// The mask turns a signed byte into 0..255 before formatting: byte -1 becomes
					// 255, written "ff". The 16 digest bytes give a 32-character name.
					stringBuilder.append(String.format("%02x", bytes & 0xff));
				}
				dirName = stringBuilder.toString();
			} catch (NoSuchAlgorithmException exception) {
				exception.printStackTrace();
			}
			TLog.v(TAG, "playbackDirName: peerId = " + peerId + ", dirName = " + dirName);
		}
		return dirName;
	}

	public void clearAudioRecord(String peerId) {
		TLog.d(TAG, "clearAudioRecord: peerId = " + peerId);
		String playbackDirName = getPlaybackDirName(peerId);

		File playbackDir = StorageManager.getInst().getDirInPlayback(playbackDirName);
		FileUtils.deleteDir(playbackDir);
	}

	/**
	 * Check if there is recorded playback audio under playback dir.
	 */
	public boolean hasRecordedPlaybackAudio(PeerInfo peerInfo) {
		// peerInfo is dereferenced without a null check here, unlike in handleRecordedAudioBytes.
		String playbackDirName = getPlaybackDirName(peerInfo.peerId);
		File playbackDir = StorageManager.getInst().getDirInPlayback(playbackDirName);
		if (playbackDir == null || !playbackDir.exists()) {
			return false;
		}
		// listFiles returns null for a path that is not a directory or on an I/O error, and that
		// counts as "no audio".
		File[] audioFiles = playbackDir.listFiles();
		return audioFiles != null && audioFiles.length > 0;
	}
}
