/*
 * Lists the downloaded voice emoticons and deletes one on each tap. onCreate takes the list of row
 * maps from DownloadVoiceEmoticonManager and either shows it through DownloadVoiceMoticonAdapter
 * or, when it is empty, shows only the message view. A tap deletes the file through the manager,
 * removes the row and any section rows left without items, then hands the same list back to the
 * adapter. onPause asks the manager to update its data once the user leaves.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;

import java.util.List;
import java.util.Map;

public class DownloadVoiceMoticonManagementActivity extends TPBaseSettingActivity {

    /**
     * Row maps for the list, keyed by "file_name" and "type"; the same list object is edited on
     * delete and passed back to the adapter.
     */
    private List<Map<String, Object>> downLoadedVoiceEmoticonData;
    private TextView messageTextView;
    private ListView voiceEmoticonListView;

    /**
     * called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_voice_emoticon);
        initHeadView();
        voiceEmoticonListView = (ListView) findViewById(R.id.more_voice_emoticon_list_view);
        messageTextView = (TextView) findViewById(R.id.no_voice_emoticon_message);
        downLoadedVoiceEmoticonData = DownloadVoiceEmoticonManager.getInst().getmDownloadEmoticonData();

        // With no rows no adapter is attached; the list is hidden and the empty message shown
        // instead.
        if(downLoadedVoiceEmoticonData.size()<=0){
            updateView();
        }
        else {
            DownloadVoiceMoticonAdapter pieceAdapter = new DownloadVoiceMoticonAdapter(this,
                    downLoadedVoiceEmoticonData,messageTextView);
            voiceEmoticonListView.setAdapter(pieceAdapter);
        }

        voiceEmoticonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any tap is a delete; the row map is read by position before onDelteItem removes
                // it.
                Map<String, Object> map = downLoadedVoiceEmoticonData.get(position);

                DownloadVoiceMoticonAdapter.ViewHolder viewHolder = (DownloadVoiceMoticonAdapter.ViewHolder) view.getTag();
                String fileName = (String) map.get("file_name");
                onDelteItem(fileName, position);
                // The usage id is the file name without its last extension, so "abc.mp3" is
                // recorded as "abc".
                String emojiId = fileName.substring(0, fileName.lastIndexOf('.'));

                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_DELETE", emojiId);

            }
        });
    }

    /**
     * Removes the row at pos, then clears the section rows above it that no longer have items.
     * Example: rows [SEPARATOR, TITLE, TEXT item] with pos 2. After the removal two rows remain
     * and row 1 is the TITLE. Because the deleted row was TEXT_VOICE_EMOTICON and pos is at or
     * past the end, indices 1 and then 0 are removed and the list is empty, so updateView runs.
     */
    private void onDelteItem(String fileName, int pos) {
        DownloadVoiceEmoticonManager.getInst().deleteVoiceEmoticonPiece(fileName);
        // The type is read before the row is removed, because the checks below depend on what kind
        // of item was deleted.
        DownloadVoiceEmoticonManager.VoiceEmoticonItemType deleteItemType = (DownloadVoiceEmoticonManager.VoiceEmoticonItemType) downLoadedVoiceEmoticonData.get(pos).get("type");
        // 删除语言文字列表中存储的item
        downLoadedVoiceEmoticonData.remove(pos);
        // 提醒删除成功
        ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.delete_finish_message));

        // After the removal, pos - 1 is the row just above the deleted item, so a TITLE here means
        // the deleted item was first in its section.
        if (downLoadedVoiceEmoticonData.get(pos - 1).get("type") ==
                DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TITLE) {
            // 如果被删除的item是语言文字类表，将title和separator失效
            if (deleteItemType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TEXT_VOICE_EMOTICON) {
                if (pos >= downLoadedVoiceEmoticonData.size()) {
                    downLoadedVoiceEmoticonData.remove(pos - 1);//titile
                    downLoadedVoiceEmoticonData.remove(pos - 2);//separator
                }
            } else {
                // 如果被删除的item不是语言文字类表，将title失效
                if (pos >= downLoadedVoiceEmoticonData.size()) {
                    // Here the deleted item was also the last row, so its section title is left
                    // with nothing under it.
                    downLoadedVoiceEmoticonData.remove(pos - 1);
                } else if (downLoadedVoiceEmoticonData.get(pos).get("type") ==
                        DownloadVoiceEmoticonManager.VoiceEmoticonItemType.SEPARATOR) {
                    // 如果被删除的item不是语言文字类表，且它的下一个是separator，将title失效
                    downLoadedVoiceEmoticonData.remove(pos - 1);
                }
            }

        }
        // 重新设置data，并通知列表更新
        ((DownloadVoiceMoticonAdapter) voiceEmoticonListView.getAdapter()).setData(downLoadedVoiceEmoticonData);
        ((DownloadVoiceMoticonAdapter) voiceEmoticonListView.getAdapter()).notifyDataSetChanged();

        // When the last row is gone, the list is swapped for the empty message.
        if (downLoadedVoiceEmoticonData.size() <= 0) {
            updateView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after any deletions made on this screen, so the manager updates from the edited
        // state.
        DownloadVoiceEmoticonManager.getInst().updateData();
    }

    private void initHeadView() {
        AndesNormalHeadBar bar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        bar.setTitle(getString(R.string.emoji_text_management));
        bar.setBackIcon("1");
        bar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadVoiceMoticonManagementActivity.this.finish();
            }
        });
    }

    private void updateView() {
        messageTextView.setVisibility(View.VISIBLE);
        voiceEmoticonListView.setVisibility(View.GONE);
    }

}
