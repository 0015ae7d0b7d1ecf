/*
 * Shows one live show as a square tile with its title, audience count and a cover image loaded
 * from a URL built from the room id. A list fills it through updateLiveItemView, which also keeps
 * the item so that a tap can open LiveRoomActivity as an audience member of that room. The three
 * constructors all inflate the same layout and attach the click handler.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.bibilive.ui.LiveRoomActivity;
import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.integration.glide.imageloader.RenderingEffect;
import com.daltedex.andes.integration.glide.imageloader.RequestPriority;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BiBiLiveItemView extends FrameLayout {

    private static final String TAG = "LiveItemView";

    /**
     * Set only by updateLiveItemView; the click handler reads its roomId, so the tile must be
     * filled before it can be tapped.
     */
    private BiBiLiveItem mBiBiLiveItem;

    private TextView mLiveTitleView;
    private TextView mAudienceCountView;
    private ImageView mLiveCoverView;

    private static final String LIVE_COVER_FORMATTER_FOR_RELEASE = "http://media-cdn.example/live/%s.png";
    private static final String LIVE_COVER_FORMATTER_FOR_DEBUG = "http://media-cdn.example/live_debug/%s.png";

    public BiBiLiveItemView(Context context) {
        super(context);
        setupContent();
    }

    public BiBiLiveItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContent();
    }

    public BiBiLiveItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    private void setupContent() {
        inflate(getContext(), R.layout.live_item_view, this);
        mLiveTitleView = findViewById(R.id.live_title);
        mAudienceCountView = findViewById(R.id.audience_count);
        mLiveCoverView = findViewById(R.id.live_cover);

        // The new activity is started with FLAG_ACTIVITY_NEW_TASK, and the audience role is passed
        // along with the room id.
        setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Context context = getContext();
                Intent intent = new Intent(context, LiveRoomActivity.class);
                intent.putExtra("live_room_id", mBiBiLiveItem.roomId);
                intent.putExtra("live_role", LiveRoomActivity.LIVE_ROLE_AUDIENCE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Fills the tile from one item. audienceCountTextColor is a color resource id, not a color
     * value, because it goes through getColor, and placeHolderImageId is handed to the image
     * loader along with the cover URL.
     */
    public void updateLiveItemView(BiBiLiveItem bibiLiveItem, int placeHolderImageId, int
            audienceCountTextColor) {
        mBiBiLiveItem = bibiLiveItem;
        mLiveTitleView.setText(bibiLiveItem.liveName);
        mAudienceCountView.setTextColor(getResources().getColor(audienceCountTextColor));
        // The count is joined directly to a string resource, so a count of 12 gives "12" followed
        // by that resource's text.
        mAudienceCountView.setText(bibiLiveItem.audienceCount + getContext().getResources()
                .getString(R.string. bibi_live_audience_count));
        GlideImageLoader.loadFromUrl(getContext(), generateCoverUrl(bibiLiveItem.roomId), mLiveCoverView, placeHolderImageId, RequestPriority.NORMAL, RenderingEffect.NORMAL );
    }

    /**
     * Substitutes the room id for %s in the release pattern, so room id abc gives a path ending in
     * live/abc.png.
     */
    private String generateCoverUrl(String roomId) {
        return String.format(LIVE_COVER_FORMATTER_FOR_RELEASE, roomId);
    }

    /**
     * Because the width spec is passed for both dimensions, a width of exactly 300 px yields a 300
     * by 300 tile whatever height the parent offers.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //To keep square, width priority is higher than height spec.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
