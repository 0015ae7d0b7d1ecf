/*
 * Shows a guide layout whose resource id comes from the intent, and closes on any tap. When the
 * layout id extra is missing or 0, it finishes at once. The picture and the two hint texts are
 * applied only when both the extra and the matching view exist, so one activity serves layouts
 * with or without those views.
 */
package com.daltedex.andes.permission;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.walkietalkie.R;

/**
 * The guide shown over a system settings screen: the layout "viewstub_id", with the optional picture
 * "guidepic_id" and hints "guide_hintone" / "miui_guide_hinttwo". A tap closes it.
 */
public class OuterPermissionActivity extends TPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getIntent().getIntExtra("viewstub_id", 0);
        // 0 is the getIntExtra default, so a missing extra ends here, and the return keeps inflate
        // from running with an invalid id.
        if (layoutId == 0) {
            finish();
            return;
        }
        View guide = getLayoutInflater().inflate(layoutId, null);
        setContentView(guide);
        int picId = getIntent().getIntExtra("guidepic_id", 0);
        ImageView pic = (ImageView) guide.findViewById(R.id.guide_pic);
        if (picId != 0 && pic != null) {
            pic.setImageResource(picId);
        }
        setHint(guide, R.id.guide_hintone, getIntent().getStringExtra("guide_hintone"));
        // The second hint is read from the "miui_guide_hinttwo" extra but written to the
        // guide_hinttwo view.
        setHint(guide, R.id.guide_hinttwo, getIntent().getStringExtra("miui_guide_hinttwo"));
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A missing view or a null extra leaves the text as the layout defines it.
     */
    private static void setHint(View guide, int id, String text) {
        TextView view = (TextView) guide.findViewById(id);
        if (view != null && text != null) {
            view.setText(text);
        }
    }
}
