/*
 * Card-style dialog for one user. The constructor inflates the skinned layout, loads the avatar
 * and fills in a display name; buildButton then labels and wires the left and right buttons in a
 * chainable way before show is called. The close button and a touch outside both close it.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class LiveDialog extends Dialog {
    private static final String TAG = "LiveDialog";
    /**
     * Selectors accepted by buildButton; any other value is ignored.
     */
    public static final int BUTTON_LEFT = 0;
    public static final int BUTTON_RIGHT = 1;

    private final UserInfo mUserInfo;
    private CircleImageView mAvatarImageView;
    private TextView mUserNameTextView;
    private VectorIconBasedButton mCloseButton;
    private Button mLeftButton;
    private Button mRightButton;

    /**
     * userInfo is dereferenced while the views are built here, for its avatar, nickname and phone
     * number, so it must not be null.
     */
    public LiveDialog(Context context, UserInfo userInfo) {
        super(context, R.style.dlg_standard_theme);
        mUserInfo = userInfo;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setupButton();
    }

    private void setupButton() {
        ViewGroup contentView = (ViewGroup) SkinManager.getInst().inflate(getContext(), R.layout.live_dialog);
        setContentView(contentView);

        mCloseButton = (VectorIconBasedButton) contentView.findViewById(R.id.close_button);
        mCloseButton.setClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                dismiss();
            }
        });
        mCloseButton.setText(TouchPalTypeface.ICON1, "4");

        mLeftButton = (Button) contentView.findViewById(R.id.left_button);
        mRightButton = (Button) contentView.findViewById(R.id.right_button);

        mAvatarImageView = (CircleImageView) contentView.findViewById(R.id.avatar_view);
        mUserNameTextView = (TextView) contentView.findViewById(R.id.nick_name_textview);
        // The avatar load is started here, before show, so it can complete while the dialog is
        // being configured.
        AvatarLoadUtils.loadAvatar(getContext(), mUserInfo.avatarImagePath, mAvatarImageView);

        String displayName = mUserInfo.nickName;
        // When there is no nickname, the phone number is normalized and then masked, and that
        // masked form is shown instead.
        if (TextUtils.isEmpty(displayName)) {
            String phoneNumber = PhoneNumberUtil.getCleanedNormalized(mUserInfo.phoneNumber);
            displayName = PhoneNumberUtil.getMaskedPhoneNumber(phoneNumber);
        }
        mUserNameTextView.setText(displayName);
    }

    /**
     * Sets the title, text color and click listener on the chosen button and returns this dialog
     * for chaining. highLight picks the accent color; otherwise the text is black. An unknown
     * value of which leaves both buttons untouched.
     */
    public LiveDialog buildButton(int which, String title, View.OnClickListener listener, boolean highLight) {
        Button button = null;
        if (which == BUTTON_LEFT) {
            button = mLeftButton;
        } else if (which == BUTTON_RIGHT) {
            button = mRightButton;
        }

        if (null != button) {
            button.setText(title);
            if (highLight) {
                button.setTextColor(getContext().getResources().getColor(R.color.bibi_live_tab_header_selected));
            } else {
                button.setTextColor(getContext().getResources().getColor(R.color.black));
            }
            // The listener replaces any earlier one and does not dismiss the dialog by itself, so
            // callers dismiss it inside their own listener.
            button.setOnClickListener(listener);
        }
        return this;
    }
}
