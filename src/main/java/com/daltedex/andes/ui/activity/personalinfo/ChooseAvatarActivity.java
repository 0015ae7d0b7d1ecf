package com.daltedex.andes.ui.activity.personalinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.PushPersonalInfoAsyncTask;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.photo.CircularPhotoView;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.walkietalkie.R;

public class ChooseAvatarActivity extends TPBaseActivity {
	private static final String AVATAR_PREFIX = "local://";
    private static final int DEFAULT_BORDER_WIDTH = 1;
    private static final int SELECTED_BORDER_WIDTH = 6;

    private CircularPhotoView male1, male2, male3, female1, female2, female3;
    /**
     * Path of the avatar currently chosen here; it starts as the stored path and becomes one of
     * the six local paths after any click.
     */
    private String selectedAvatar;
    private Button saveButton;
    private ImageView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContentView runs initContentView, so the avatar fields and loadingView exist before
        // the dialog frame and its buttons are set up.
        View dialogView = TDialog.inflate(this, getContentView());
        setContentView(dialogView);
        initDialogView(dialogView);
    }

    private View getContentView() {
        // Inflated with no parent; TDialog.inflate places it inside the dialog frame.
        View chooseAvatarDialog = LayoutInflater.from(this).inflate(
                R.layout.dlg_personal_info_choose_avatar, null);
        this.initContentView(chooseAvatarDialog);
        return chooseAvatarDialog;
    }

    private void initContentView(View chooseAvatarDialog) {
        male1 = (CircularPhotoView) chooseAvatarDialog.findViewById(R.id.male1);
        male1.setImageDrawable(getResources().getDrawable(R.drawable.male1));
        male1.setBorderWidth(DEFAULT_BORDER_WIDTH);

        male2 = (CircularPhotoView) chooseAvatarDialog.findViewById(R.id.male2);
        male2.setImageDrawable(getResources().getDrawable(R.drawable.male2));
        male2.setBorderWidth(DEFAULT_BORDER_WIDTH);

        male3 = (CircularPhotoView) chooseAvatarDialog.findViewById(R.id.male3);
        male3.setImageDrawable(getResources().getDrawable(R.drawable.male3));
        male3.setBorderWidth(DEFAULT_BORDER_WIDTH);

        female1 = (CircularPhotoView) chooseAvatarDialog.findViewById(R.id.female1);
        female1.setImageDrawable(getResources().getDrawable(R.drawable.female1));
        female1.setBorderWidth(DEFAULT_BORDER_WIDTH);

        female2 = (CircularPhotoView) chooseAvatarDialog.findViewById(R.id.female2);
        female2.setImageDrawable(getResources().getDrawable(R.drawable.female2));
        female2.setBorderWidth(DEFAULT_BORDER_WIDTH);

        female3 = (CircularPhotoView) chooseAvatarDialog.findViewById(R.id.female3);
        female3.setImageDrawable(getResources().getDrawable(R.drawable.female3));
        female3.setBorderWidth(DEFAULT_BORDER_WIDTH);

        male1.setOnClickListener(avatarClickListener);
        male2.setOnClickListener(avatarClickListener);
        male3.setOnClickListener(avatarClickListener);
        female1.setOnClickListener(avatarClickListener);
        female2.setOnClickListener(avatarClickListener);
        female3.setOnClickListener(avatarClickListener);
        
		// The stored path becomes the starting selection, so the save check compares against it
		// until the user clicks.
		final String avatarPath = PersonalInfo.getInst().getAvatarPath();
		selectedAvatar = avatarPath;
        
		CircularPhotoView avatarView = null;
		if(!avatarPath.startsWith("http://")) {
			
			if(avatarPath.startsWith(AVATAR_PREFIX)) {
				if(avatarPath.equals("local://male1")) {
					avatarView = male1;
				} else if(avatarPath.equals("local://male2")) {
					avatarView = male2;
				} else if(avatarPath.equals("local://male3")) {
					avatarView = male3;
				} else if(avatarPath.equals("local://female1")) {
					avatarView = female1;
				} else if(avatarPath.equals("local://female2")) {
					avatarView = female2;
				} else if(avatarPath.equals("local://female3")) {
					avatarView = female3;
				}
				
			}   
		}
        
		if(avatarView != null) {
			avatarView.setBorderColor(getResources().getColor(R.color.andes_highlight));
            avatarView.setBorderWidth(SELECTED_BORDER_WIDTH);
		}

        // Handed to the push task in save.
        loadingView = (ImageView) chooseAvatarDialog.findViewById(R.id.loading_view);
    }

    private void initDialogView(View dialogView) {
        ((TextView) dialogView.findViewById(R.id.title)).setText(
                R.string.choose_avatar_string);
        Button negativeBtn = (Button) dialogView.findViewById(R.id.negativeBtn);
        negativeBtn.setText(R.string.cancle);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton = (Button) dialogView.findViewById(R.id.positiveBtn);
        saveButton.setText(R.string.user_info_setting_done);
        saveButton.setOnClickListener(onClickListener);
        // Starts disabled and is enabled only from the avatar click handler, after the choice
        // differs from the stored path.
        saveButton.setEnabled(false);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };

    View.OnClickListener avatarClickListener = new View.OnClickListener() {
    	
        @Override
        public void onClick(View v) {
        	
        	// The previous choice loses its highlight before the clicked view gets it. Clicking
        	// the already selected avatar therefore ends highlighted. A selectedAvatar that is not
        	// a local path resolves to male1 here.
        	CircularPhotoView preAvatarView = getAvatarByStr(selectedAvatar);
            preAvatarView.setBorderColor(getResources().getColor(R.color.photo_border_color));
            preAvatarView.setBorderWidth(DEFAULT_BORDER_WIDTH);
            ((CircularPhotoView)v).setBorderColor(getResources().getColor(R.color.andes_highlight));
            ((CircularPhotoView)v).setBorderWidth(SELECTED_BORDER_WIDTH);
            
            // postInvalidate asks both views to redraw with their new borders.
            v.postInvalidate();
            preAvatarView.postInvalidate();
            
            // Maps the clicked view's id to its local path; an unknown id falls back to male1.
            switch (v.getId()) {
                case R.id.male1:
                    selectedAvatar = "local://male1";
                    break;
                case R.id.male2:
                    selectedAvatar = "local://male2";
                    break;
                case R.id.male3:
                    selectedAvatar = "local://male3";
                    break;
                case R.id.female1:
                    selectedAvatar = "local://female1";
                    break;
                case R.id.female2:
                    selectedAvatar = "local://female2";
                    break;
                case R.id.female3:
                    selectedAvatar = "local://female3";
                    break;
                default:
                    selectedAvatar = "local://male1";
            }
            
            // The button is never disabled again here, so picking the stored avatar back leaves it
            // enabled; save then just finishes.
            if (!selectedAvatar.equals(PersonalInfo.getInst().getAvatarPath())){
                saveButton.setEnabled(true);
            }
        }
    };

    private void save() {
        // When this reports a bad network nothing else happens and the screen stays open.
        Boolean isPoorNetWork = DialogUtils.ShowDialogAndCheckIfBadNetwork(male1.getContext());
        if (!isPoorNetWork){
            if (!selectedAvatar.equals(PersonalInfo.getInst().getAvatarPath())) {
                // Only the in-memory value changes here; the task receives nickname, sex and the
                // new path, in that order.
                PersonalInfo.getInst().setAvatarPath(selectedAvatar);
                new PushPersonalInfoAsyncTask(loadingView, ChooseAvatarActivity.this).execute(
                        PersonalInfo.getInst().getNickname(),
                        PersonalInfo.getInst().getSex(),
                        selectedAvatar);
                String avatarId = selectedAvatar.replace(AVATAR_PREFIX, "");
                UsageUtils.record("/UI/PAGE_ME/", "CHOOSE_AVATAR", avatarId);
            } else {
                finish();
            }
        }
    }

    /**
     * Resolves a path to its avatar view, returning male1 for any path that is not one of the six
     * local names.
     */
    private CircularPhotoView getAvatarByStr(String avatar) {
    	CircularPhotoView avatarView = male1;
    	
    	if(avatar.equals("local://male1")) {
    		avatarView = male1;
    	} else if(avatar.equals("local://male2")) {
    		avatarView = male2;
    	} else if(avatar.equals("local://male3")) {
    		avatarView = male3;
    	} else if(avatar.equals("local://female1")) {
    		avatarView = female1;
    	} else if(avatar.equals("local://female2")) {
    		avatarView = female2;
    	} else if(avatar.equals("local://female3")) {
    		avatarView = female3;
    	}
    	
    	return avatarView;
    }
}
