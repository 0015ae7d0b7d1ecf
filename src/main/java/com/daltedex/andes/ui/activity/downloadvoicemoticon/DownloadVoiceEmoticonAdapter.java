/*
 * Backs a voice emoticon list whose rows are maps keyed by strings such as "type", "name",
 * "status" and "image_path". getView picks one of three layouts from the row's "type" and fills in
 * the name and status glyph. For group rows it also sets the image, subtitle, flags and a download
 * click handler. Downloads and image fetches run on new threads and report back through the
 * handler field, which updates views, shows toasts and opens the group detail activity.
 * switchPosition moves a row and marks it as dragged until stopDrag clears the mark.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.utils.ZipCompressor;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadVoiceEmoticonAdapter extends BaseAdapter {

    /**
     * Values of Message.what read by handler; GET_REMOTE_IMAGE is 0, which is also the what of a
     * fresh Message, so the download thread sets what on every path.
     */
    private static final int GET_REMOTE_IMAGE = 0;
    private static final int MSG_DOWNLOAD_SUCCESS = 1;
    private static final int MSG_DOWNLOAD_FAILED = 2;
    private static final int MSG_UNZIP_FAILED = 3;
    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    private Context mContext;
    /**
     * Index of the row drawn with its drag animation layout, or -1 for none; switchPosition sets
     * it and stopDrag clears it.
     */
    private int mDragPosition;
    private onDeleteClickListener mOnDeleteClickLisnter;

    public interface onDeleteClickListener {
        public void onClick(int position, Map<String, Object> item);
    }

    public DownloadVoiceEmoticonAdapter(Context context, List<Map<String, Object>> data, onDeleteClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mOnDeleteClickLisnter = listener;
        mContext = context;
        mDragPosition = -1;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the view shows the new
     * list only after a later notify.
     */
    public void setData(List<Map<String, Object>> data) { mData = data; }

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

    /**
     * Rows whose type is TITLE or SEPARATOR report as disabled; every other type, including a
     * missing one, is enabled.
     */
    public boolean isEnabled(int position) {
        return (mData.get(position).get("type")!= DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TITLE
                && mData.get(position).get("type") != DownloadVoiceEmoticonManager.VoiceEmoticonItemType.SEPARATOR);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The type decides the layout, and for each of the three known types convertView is
        // replaced by a newly inflated view.
        Object keyType = mData.get(position).get("type");
        if(keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.ICON_VOICE_EMOTICON) {
            convertView = mInflater.inflate(R.layout.icon_voice_emoticon_item, null);
            ImageView itemImage = (ImageView) convertView.findViewById(R.id.image_of_voice_emoticon);
            // The app icon is shown first as a placeholder until setItemImage loads the local file
            // or a remote fetch completes.
            itemImage.setImageResource(R.drawable.andes_icon);
            String imagePath = ((String) mData.get(position).get("image_path"));
            if(!TextUtils.isEmpty(imagePath)) {
                setItemImage(imagePath, itemImage, DimentionUtil.getDimen(R.dimen.emoticon_icon_image_voice_size));
            }
        } else if(keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TEXT_VOICE_EMOTICON){
            convertView = mInflater.inflate(R.layout.text_voice_emoticon_item, null);
            TextView textView = (TextView) convertView.findViewById(R.id.text_voice_emoticon_icon);
            textView.setTypeface(TouchPalTypeface.ICON2);
        } else if(keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.GROUP_VOICE_EMOTICON){
            convertView = mInflater.inflate(R.layout.group_voice_emoticon_item, null);
            setGroupItemView(position, convertView);
        }

        ViewHolder viewHolder = new ViewHolder();

        TextView nameTextView = (TextView) convertView.findViewById(R.id.text_of_voice_emoticon);
        String name = (String) mData.get(position).get("name");
        if(keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TEXT_VOICE_EMOTICON) {
            String subTitle = (String)mData.get(position).get("sub_title");
            // A non-empty subtitle is appended inside U+3010/U+3011 brackets, so name "Hi" with
            // sub_title "cat" gives "Hi【cat】"; an empty or missing subtitle adds nothing.
            subTitle = TextUtils.isEmpty(subTitle) ? "" : "\u3010" + subTitle + "\u3011";
            nameTextView.setText(name + subTitle);
        } else {
            nameTextView.setText(name);
        }

        viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.voice_emoticon_status);
        viewHolder.downloadingAnimImageView = (ImageView) convertView.findViewById(R.id.voice_emoticon_downloading_anim);
        String status = (String)mData.get(position).get("status");
        // Status "C" or "4" uses the ICON2 typeface and any other value uses ICON1; the status
        // string itself becomes the text.
        if(status.equals("C")
                || status.equals("4")) {
            viewHolder.statusTextView.setTypeface(TouchPalTypeface.ICON2);
        } else {
            viewHolder.statusTextView.setTypeface(TouchPalTypeface.ICON1);
        }
        viewHolder.statusTextView.setText((String)mData.get(position).get("status"));
        viewHolder.position = position;
        viewHolder.isDragging = false;
        convertView.setTag(viewHolder);
        // The delete callback is wired only for rows whose status is "D"; group rows with another
        // status get a download handler in setGroupItemView instead.
        if(mData.get(position).get("status") == "D") {
            viewHolder.statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if(mOnDeleteClickLisnter != null) {
                        mOnDeleteClickLisnter.onClick(position, mData.get(position));
                    }
                }
            });
        }

        // The dragged row hides its normal layout and shows drag_item_ani_layout in its place.
        if (mDragPosition == position) {
            convertView.findViewById(R.id.drag_item_layout).setVisibility(View.GONE);
            View dragAniView = convertView.findViewById(R.id.drag_item_ani_layout);
            dragAniView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Moves the row rather than swapping it: with [a, b, c], oldPos 0 and newPos 2, the removal
     * gives [b, c] and the insertion gives [b, c, a]. The moved row becomes the drag row, so it is
     * drawn with its animation layout.
     */
    public void switchPosition(int oldPos, int newPos) {
        mDragPosition = newPos;
        Map<String, Object> temp = mData.get(oldPos);
        mData.remove(oldPos);
        mData.add(newPos, temp);
        notifyDataSetChanged();
    }

    public void stopDrag() {
        mDragPosition = -1;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView statusTextView;
        ImageView downloadingAnimImageView;
        int position;
        boolean isDragging;
    }

    /**
     * Picks a RANDOM_COLOR entry from the remainder of the id's hash divided by 6.
     */
    private int getRandomIdColor(String id) {
        int n = id.hashCode() % 6;
        return DownloadVoiceEmoticonGroupDetailActivity.RANDOM_COLOR[n];
    }

    private void setGroupItemView(final int position, View view) {
        ImageView itemImage = (ImageView) view.findViewById(R.id.image_of_voice_emoticon);
        String imagePath = ((String) mData.get(position).get("image_path"));
        String id = (String) mData.get(position).get("id");
        // With an image path the picture loads at full opacity. Without one the view gets a color
        // chosen from the id hash, shown at half opacity; for example, a hash of -13 gives abs 13,
        // and 13 % 6 = 1 selects RANDOM_COLOR[1].
        if (!TextUtils.isEmpty(imagePath)) {
            setItemImage(imagePath, itemImage, DimentionUtil.getDimen(R.dimen.emoticon_icon_image_group_size));
            itemImage.setAlpha(1f);
        } else {
            itemImage.setImageDrawable(null);
            itemImage.setBackgroundColor(SkinManager.getInst().getColor(
                    DownloadVoiceEmoticonGroupDetailActivity.RANDOM_COLOR[Math.abs(id.hashCode()) % 6]));
            itemImage.setAlpha(0.5f);
        }

        TextView textView = (TextView) view.findViewById(R.id.text_voice_emoticon_icon);
        textView.setTypeface(TouchPalTypeface.ICON1);

        TextView subTitleView = (TextView) view.findViewById(R.id.sub_text_of_voice_emoticon);
        // String.valueOf turns a missing value into "null"; sub_title "Cats" with size 12 shows as
        // "Cats/12".
        String size = String.valueOf(mData.get(position).get("size"));
        String subTitle = String.valueOf(mData.get(position).get("sub_title"));
        subTitleView.setText(subTitle + "/" + size);

        String flag = String.valueOf(mData.get(position).get("flag"));
        TextView flagNewView = (TextView) view.findViewById(R.id.group_emoticon_flag_new);
        TextView flagHotView = (TextView) view.findViewById(R.id.group_emoticon_flag_hot);
        // The flag is matched without regard to case, so "NEW" or "Hot" also show a badge; any
        // other value, including a missing one, hides both badges.
        if (flag.toLowerCase().equals("new")) {
            flagNewView.setVisibility(View.VISIBLE);
            flagHotView.setVisibility(View.GONE);
        } else if (flag.toLowerCase().equals("hot")) {
            flagNewView.setVisibility(View.GONE);
            flagHotView.setVisibility(View.VISIBLE);
        } else {
            flagNewView.setVisibility(View.GONE);
            flagHotView.setVisibility(View.GONE);
        }

        final TextView statusTextView = (TextView) view.findViewById(R.id.voice_emoticon_status);
        final ImageView statusLoadingImageView = (ImageView) view.findViewById(R.id.voice_emoticon_downloading_anim);
        // Group rows whose status is not "D" get a download handler on their status view.
        if((String)mData.get(position).get("status")!= "D") {
            statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // A non-empty folder named after the item id in the download directory counts
                    // as already downloaded, and the click then does nothing.
                    if (checkFileDownloaded(mData.get(position))) {
                        return;
                    }

                    // The status glyph is swapped for the downloading animation while the work
                    // runs; updateView or the poor-network branch restores it.
                    statusTextView.setVisibility(View.GONE);
                    statusLoadingImageView.setVisibility(View.VISIBLE);
                    statusLoadingImageView.setBackgroundResource(R.drawable.downloading);
                    AnimationDrawable animationDrawable = (AnimationDrawable) statusLoadingImageView.getBackground();
                    animationDrawable.start();
                    final Map<String, Object> item = mData.get(position);
                    final String zipFileName = (String)mData.get(position).get("zip_file");
                    final String zipFilePath = DownloadVoiceEmoticonManager.getInst().getDownloadFilePath(zipFileName);
                    // The zip URL is the emoticon bucket base, then the current emoticon version,
                    // a separator and the zip file name.
                    final String url = AliyunUtil.getTargetEmoticonBucket()
                            +DownloadVoiceEmoticonManager.getInst().getmEmoticonVersion()
                            + File.separator + zipFileName;
                    // On a poor network the download is not started and the row goes back to
                    // showing its status glyph.
                    Boolean isPoorNetwork = DialogUtils.ShowDialogAndCheckIfBadNetwork(TPApplication.getAppContext());
                    if(!isPoorNetwork) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The message is filled with the row's views and index before the
                                // download, so the handler can update that row whatever the
                                // outcome.
                                Message message = Message.obtain();
                                MessageObj messageObj = new MessageObj();
                                messageObj.imageView = statusLoadingImageView;
                                messageObj.textView = statusTextView;
                                messageObj.position = position;
                                message.obj = messageObj;
                                // The download and unzip run on this new thread; the result
                                // reaches the views only through handler.sendMessage.
                                boolean result = DownloadVoiceEmoticonManager.getInst().downloadFile(url, zipFilePath);
                                if(result) {
                                    String destFolder = DownloadVoiceEmoticonManager.getInst().getDownloadFileDirctory();
                                    // The zip is unpacked into the download directory. Success is
                                    // reported even if the item list download below fails, and
                                    // only a successful item list download triggers updateData.
                                    if (ZipCompressor.unZip(zipFilePath, destFolder, true, true)) {
                                        message.what = MSG_DOWNLOAD_SUCCESS;
                                        String subItemJsonFileName = (String) item.get("item_url");
                                        String subItemsDestFolder = DownloadVoiceEmoticonManager.getInst().getDownloadFilePath(subItemJsonFileName);
                                        String subItemUrl = AliyunUtil.getTargetEmoticonBucket()
                                                + item.get("item_url");
                                        result = DownloadVoiceEmoticonManager.getInst().downloadFile(subItemUrl, subItemsDestFolder);
                                        if (result) {
                                            DownloadVoiceEmoticonManager.getInst().updateData();
                                        }
                                        UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_GROUP_DOWNLOAD",
                                                (String)item.get("id"));
                                    } else {
                                        message.what = MSG_UNZIP_FAILED;
                                    }
                                } else {
                                    message.what = MSG_DOWNLOAD_FAILED;
                                }
                                // Each branch above has set what, so the handler sees success,
                                // download failure or unzip failure.
                                handler.sendMessage(message);
                            }
                        }).start();
                    } else {
                        animationDrawable.stop();
                        statusLoadingImageView.setVisibility(View.GONE);
                        statusTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Stops the animation started by the click and shows the status view again; on success its
     * text becomes "3", otherwise it keeps its earlier text.
     */
    private void updateView (boolean success, MessageObj obj) {
        if (obj.imageView != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) obj.imageView.getBackground();
            animationDrawable.stop();
            obj.imageView.setVisibility(View.GONE);
        }

        if (obj.textView != null) {
            if(success) {
                obj.textView.setText("3");
            }
            obj.textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An item counts as downloaded when <download dir>/<id> exists, is a directory and holds at
     * least one entry.
     */
    private boolean checkFileDownloaded(Map<String, Object> item) {
        String path = DownloadVoiceEmoticonManager.getInst().getDownloadFileDirctory()
                + File.separator + item.get("id");
        File file = new File(path);
        if(file.exists() && file.isDirectory() && file.listFiles().length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries views, the row index and a file path from worker threads to handler; each message
     * type fills only the fields it reads.
     */
    public class MessageObj{
        ImageView imageView;
        TextView textView;
        int position;
        String filePath;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the adapter, and handleMessage runs there rather than on the worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_REMOTE_IMAGE:
                    MessageObj messageObj = (MessageObj) msg.obj;
                    ImageView imageView = messageObj.imageView;
                    // Remote images are decoded from the saved file without the scaling that
                    // setItemImage applies to local files.
                    imageView.setImageBitmap(BitmapUtil.getBitmapFromFile(messageObj.filePath));
                    break;
                case MSG_DOWNLOAD_SUCCESS:
                    ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.download_finish_message));
                    messageObj = (MessageObj) msg.obj;
                    updateView(true, messageObj);
                    // After a successful group download the detail activity is opened with the row
                    // index, the emoticon version and a from marker.
                    Intent intent = new Intent(mContext, DownloadVoiceEmoticonGroupDetailActivity.class);
                    intent.putExtra("position", messageObj.position);
                    intent.putExtra("version", DownloadVoiceEmoticonManager.getInst().getmEmoticonVersion());
                    intent.putExtra("from", "fromShowActivity");
                    mContext.startActivity(intent);
                    break;
                case MSG_DOWNLOAD_FAILED:
                    ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.download_failed_message));
                    messageObj = (MessageObj) msg.obj;
                    updateView(false, messageObj);
                    break;
                case MSG_UNZIP_FAILED:
                    ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.unzip_failed_message));
                    messageObj = (MessageObj) msg.obj;
                    updateView(false, messageObj);
                    break;
            }

        }
    };

    /**
     * Images are cached in the .images subfolder of the voice_emoticon_downloaded storage
     * directory; mkdir creates only that last folder level.
     */
    private void setItemImage(String filePath, ImageView itemImage, int itemScaleSize) {
        String voiceEmoticonImageDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsoluteFile()
                + File.separator + ".images";
        File dirFile = new File(voiceEmoticonImageDir);
        if(!dirFile.exists()) {
            dirFile.mkdir();
        }
        String voiceEmotionLocalFilePath = voiceEmoticonImageDir + File.separator + filePath;
        File file = new File(voiceEmotionLocalFilePath);
        // A cached file is decoded at once, scaled to itemScaleSize in both dimensions; otherwise
        // the image is fetched from the image path base plus filePath into the same local path.
        if(file.exists()) {
            itemImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemImage.setImageBitmap(BitmapUtil.getBitmapFromFile(voiceEmotionLocalFilePath, itemScaleSize, itemScaleSize));
        } else {
            final String url = AliyunUtil.getTargetEmoticonImagePath() + filePath;
            getRemoteImage(url, voiceEmotionLocalFilePath, itemImage);
        }
    }

    /**
     * Downloads on a new thread and posts GET_REMOTE_IMAGE only on success; on failure nothing is
     * sent and the view keeps the image it already had.
     */
    private void getRemoteImage(final String url, final String filePath, final ImageView imageView) {
        new Thread(){
            @Override
            public void run() {
                boolean isSuccess = AliyunUtil.downloadFile(url, filePath);
                if(isSuccess) {
                    Message message = Message.obtain();
                    message.what = GET_REMOTE_IMAGE;
                    MessageObj messageObj = new MessageObj();
                    messageObj.filePath = filePath;
                    messageObj.imageView = imageView;
                    message.obj = messageObj;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }
}
