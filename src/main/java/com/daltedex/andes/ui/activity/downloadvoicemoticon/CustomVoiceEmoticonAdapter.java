/*
 * Supplies list rows for a list of EmojiData items, where every row shows one shared status string
 * given at construction. getView inflates a new row on each call, writes the item title and the
 * status glyph, and wires the delete callback when that status is "D". switchPosition and stopDrag
 * change the data or the drag index and then call notifyDataSetChanged so the list redraws.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class CustomVoiceEmoticonAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<EmojiData> mData;
    private Context mContext;
    /**
     * Status shared by every row: getView picks the typeface from it and also sets it as the
     * status text.
     */
    private String mStatus;

    /**
     * Index of the row drawn with its drag animation layout; -1 means no row, and it is set to -1
     * in the constructor and by stopDrag.
     */
    private int mDragPosition;
    private onDeleteClickListener mOnDeleteClickLisnter;

    /**
     * Callback for the status view of rows whose shared status is "D"; it receives the row index
     * and that row's item.
     */
    public interface onDeleteClickListener {
        public void onClick(int position, EmojiData item);
    }

    public CustomVoiceEmoticonAdapter(Context context, ArrayList<EmojiData> data, String status, onDeleteClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mOnDeleteClickLisnter = listener;
        mContext = context;
        mStatus = status;
        mDragPosition = -1;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the view shows the new
     * list only after a later notify.
     */
    public void setData(ArrayList<EmojiData> emojiData) { mData = emojiData; }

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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so every field below is set fresh.
        View view = mInflater.inflate(R.layout.text_voice_emoticon_item, null);
        TextView textView = (TextView) view.findViewById(R.id.text_voice_emoticon_icon);
        textView.setTypeface(TouchPalTypeface.ICON2);

        ViewHolder viewHolder = new ViewHolder();

        TextView nameTextView = (TextView) view.findViewById(R.id.text_of_voice_emoticon);
        String name = mData.get(position).title;
        nameTextView.setText(name);

        viewHolder.statusTextView = (TextView) view.findViewById(R.id.voice_emoticon_status);
        viewHolder.downloadingAnimImageView = (ImageView) view.findViewById(R.id.voice_emoticon_downloading_anim);
        final String status = mStatus;
        // Status "C" or "4" uses the ICON2 typeface and any other value uses ICON1; the status
        // string itself becomes the view's text below.
        if(status.equals("C")
                || status.equals("4")) {
            viewHolder.statusTextView.setTypeface(TouchPalTypeface.ICON2);
        } else {
            viewHolder.statusTextView.setTypeface(TouchPalTypeface.ICON1);
        }
        viewHolder.statusTextView.setText(status);
        viewHolder.position = position;
        viewHolder.isDragging = false;
        // The tag holds the holder, so code that has the row view can reach its status views and
        // position.
        view.setTag(viewHolder);
        if("D".equals(status)) {
            viewHolder.statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if(mOnDeleteClickLisnter != null) {
                        // position is the index captured when the row was built, so the callback
                        // gets whatever item sits at that index in mData at click time.
                        mOnDeleteClickLisnter.onClick(position, mData.get(position));
                    }
                }
            });
        }

        // The matching row hides its normal layout and shows drag_item_ani_layout in its place.
        if (mDragPosition == position) {
            view.findViewById(R.id.drag_item_layout).setVisibility(View.GONE);
            View dragAniView = view.findViewById(R.id.drag_item_ani_layout);
            dragAniView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public class ViewHolder {
        TextView statusTextView;
        ImageView downloadingAnimImageView;
        int position;
        boolean isDragging;
    }

    public void switchPosition(int oldPos, int newPos) {
        // Asks the custom emoji manager to exchange the two items, then reloads mData from the
        // manager's list instead of swapping locally, so the rows follow the manager's order.
        EmojiModelManager.getInst().getCustomEmojiManager().exchangeBothEmoji(mData.get(oldPos),mData.get(newPos));
        mData = EmojiModelManager.getInst().getCustomEmojiManager().getCustomEmojiList();
        notifyDataSetChanged();
    }

    /**
     * Clears the drag index and redraws, so no row keeps the drag layout.
     */
    public void stopDrag() {
        mDragPosition = -1;
        notifyDataSetChanged();
    }
}
