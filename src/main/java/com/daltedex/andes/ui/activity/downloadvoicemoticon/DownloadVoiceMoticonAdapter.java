/*
 * Turns the manager's rows into list views: a header, a separator, an icon item or a text item,
 * chosen by the row's "type". Item rows get a ViewHolder tag holding their status view, spinner
 * view and position, which the activity reads on click and uses to show download progress. Icon
 * images load from a local images folder; a missing image is downloaded on a thread and then
 * applied by a handler on the main thread.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.storage.ExternalStorage;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadVoiceMoticonAdapter extends BaseAdapter {
    /**
     * Replaced by setData; the caller must call notifyDataSetChanged for the change to show.
     */
    private List<Map<String, Object>> mData;
    private LayoutInflater mInflater;

    /**
     * Bound to the thread that builds the adapter, the main thread in the activity's onCreate, so
     * it can set bitmaps.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                MessageObj m = (MessageObj) msg.obj;
                ImageView imageView = m.imageView;
                imageView.setImageBitmap(BitmapUtil.getBitmapFromFile(m.filePath));
            }
        }
    };

    public DownloadVoiceMoticonAdapter(Context context, List<Map<String, Object>> data, final TextView tipsTV) {
        mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    public void setData(List<Map<String, Object>> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Types are compared by reference, so each row must hold the enum constant itself; title
        // and separator rows are disabled, so clicks never reach them.
        return !(mData.get(position).get("type") == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TITLE
                || mData.get(position).get("type") == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.SEPARATOR);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View voiceEmoticonItem;

        // Every call inflates a fresh view and ignores convertView.
        if (mData.get(position).get("type") == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TITLE) {
            voiceEmoticonItem = mInflater.inflate(R.layout.voice_emoticon_header, null);
            TextView tv = (TextView) voiceEmoticonItem.findViewById(R.id.voice_emoticon_header);
            tv.setText(mData.get(position).get("text").toString());
        } else if (mData.get(position).get("type") == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.SEPARATOR) {
            voiceEmoticonItem = mInflater.inflate(R.layout.voice_emoticon_separator, null);
        } else {
            if (mData.get(position).get("type") == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.ICON_VOICE_EMOTICON) {
                voiceEmoticonItem = mInflater.inflate(R.layout.icon_voice_emoticon_item, null);
                ImageView itemImage = (ImageView) voiceEmoticonItem.findViewById(R.id.image_of_voice_emoticon);
                // Placeholder shown until a stored or downloaded image replaces it.
                itemImage.setImageResource(R.drawable.andes_icon);
                String imagePath = (String) mData.get(position).get("image_path");
                if (!TextUtils.isEmpty(imagePath)) {
                    setItemImage(imagePath, itemImage);
                }

            } else {
                voiceEmoticonItem = mInflater.inflate(R.layout.text_voice_emoticon_item, null);
            }
            ViewHolder viewHolder = new ViewHolder();
            TextView nameTextView = (TextView) voiceEmoticonItem.findViewById(R.id.text_of_voice_emoticon);
            nameTextView.setText((String) mData.get(position).get("name"));
            viewHolder.statusTextView = (TextView) voiceEmoticonItem.findViewById(R.id.voice_emoticon_status);
            viewHolder.downloadingAnimImageView = (ImageView) voiceEmoticonItem.findViewById(R.id.voice_emoticon_downloading_anim);
            viewHolder.statusTextView.setTypeface(TouchPalTypeface.ICON1);
            // The status text is drawn with the icon typeface, so the stored "status" string shows
            // as a glyph.
            viewHolder.statusTextView.setText((String) mData.get(position).get("status"));
            // Lets the click handler find this row's data again after a download.
            viewHolder.position = position;
            voiceEmoticonItem.setTag(viewHolder);
        }
        return voiceEmoticonItem;
    }

    /**
     * Uses the image from the images folder, creating the folder if needed; otherwise it fetches
     * the image from the remote image path into that folder.
     */
    private void setItemImage(String fileName, ImageView itemImage) {

        String imageDirName = ExternalStorage.getDirectory("voice_emoticon_downloaded", true)
                .getAbsoluteFile() + File.separator + "images";
        File imageDir = new File(imageDirName);
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        String imagePath = imageDirName + File.separator + fileName;
        if (new File(imagePath).exists()) {
            itemImage.setImageBitmap(BitmapUtil.getBitmapFromFile(imagePath));
        } else {
            String imageUrl = AliyunUtil.getTargetEmoticonImagePath() + fileName;
            getRemoteImage(imageUrl, imagePath, itemImage);
        }

    }

    /**
     * When the download fails, nothing is sent and the placeholder stays.
     */
    private void getRemoteImage(final String url, final String filePath, final ImageView imageView) {
        new Thread() {
            @Override
            public void run() {
                boolean isSuccess = AliyunUtil.downloadFile(url, filePath);
                if (isSuccess) {
                    Message message = Message.obtain();
                    message.what = 0;
                    MessageObj m = new MessageObj();
                    m.filePath = filePath;
                    m.imageView = imageView;
                    message.obj = m;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Payload that passes a downloaded image path and its target view to the handler.
     */
    public class MessageObj {
        String filePath;
        ImageView imageView;
    }

    /**
     * Attached as the tag of each item row and read by the activity's click listener.
     */
    public class ViewHolder {
        TextView statusTextView;
        ImageView downloadingAnimImageView;
        int position;
    }
}
