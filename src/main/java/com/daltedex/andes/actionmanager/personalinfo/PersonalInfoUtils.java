/*
 * Helpers for the personal-info screens: they turn upload error codes into toasts or dialogs, run
 * the avatar flow, classify avatar strings, and build display text for constellation and gender.
 * The avatar flow runs in a fixed order. showChooseAvatarDialog starts the camera or the gallery
 * with REQUEST_CODE_CAPTURE or REQUEST_CODE_ALBUM. The host activity passes its results to
 * handleActivityResult, which sends the image to the cropper under REQUEST_CODE_CROP. It then
 * checks the decoded size of the image at the fixed crop path before compressing it and storing
 * its path through PersonalInfoManager. The capture path and the crop path are shared between
 * these steps, so each step must build them the same way.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.CropUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.ImageCompress;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;

/**
 * Utils of Personal Info module
 */
public class PersonalInfoUtils {
    private static final String TAG = "PersonalInfoUtils";

    /**
     * Request codes passed to startActivityForResult and matched again in handleActivityResult, so
     * the host activity must forward its onActivityResult arguments unchanged.
     */
    public static final int REQUEST_CODE_CAPTURE = 1;
    public static final int REQUEST_CODE_ALBUM = 2;
    public static final int REQUEST_CODE_CROP = 3;

    /**
     * Compared against the value from getUploadAvatarByteSize: 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final int AVATAR_UPLOAD_MAXSIZE = 5 * 1024 * 1024; // 用户上传头像大小限制

    /**
     * Item indexes in R.array.choose_avatar; the order of that array must match these values, or
     * the camera and album choices swap.
     */
    private static final int CHOICE_SEQUENCE_CAPTURE_PHOTO = 0;
    private static final int CHOICE_SEQUENCE_TAKE_FROM_ALBUM = 1;

    /**
     * Values returned by getUserAvatarType; a path matching none of the known prefixes gives -1
     * instead.
     */
    public static final int AVATAR_TYPE_NOT_SET = 1;
    public static final int AVATAR_TYPE_SYSTEM = 2;
    public static final int AVATAR_TYPE_CUSTOMIZED = 3;

    /**
     * Empty-content and length errors show a modal dialog, and the other known codes show a toast.
     * Any unlisted code shows nothing; uploadTaskType is only logged.
     */
    public static void handlePersonalInfoUploadResult(Context context, int uploadTaskType, int errorCode) {
        TLog.d(TAG, String.format("handlePersonalInfoUploadResult: uploadTaskType=[%d], errorCode=[%d]",
                uploadTaskType, errorCode));
        switch (errorCode) {
            case PersonalInfoUploadTask.ERROR_CODE_SUCCESS:
                ToastUtil.forceToShowToast(context.getString(R.string.sava_sucess));
                break;
            case PersonalInfoUploadTask.ERROR_CODE_FAILED:
                ToastUtil.forceToShowToast(context.getString(R.string.chat_panel_toast_server_offline));
                break;
            case PersonalInfoUploadTask.ERROR_CODE_EMPTY_CONTENT:
                DialogUtils.showNotificationDialog(context,
                        context.getString(R.string.nickname_empty_text),
                        context.getString(R.string.ok));
                break;
            case PersonalInfoUploadTask.ERROR_CODE_LENGTH_EXCEED:
                DialogUtils.showNotificationDialog(context,
                        context.getString(R.string.nickname_out_of_length_text),
                        context.getString(R.string.ok));
                break;
            case PersonalInfoUploadTask.ERROR_CODE_POOR_NETWORK:
                ToastUtil.forceToShowToast(context.getString(R.string.bad_network_condition_warning));
                break;
            default:
                break;
        }
    }

    /**
     * Fixed file at the external storage root. The camera writes here through EXTRA_OUTPUT, and
     * handleActivityResult reads the same path back, so both calls must resolve to the same file.
     */
    public static Uri getUriForAvatarCapture() {
        File sdcard = Environment.getExternalStorageDirectory();
        File captureFile = new File(sdcard, "capture.png");
        return Uri.fromFile(captureFile);
    }

    /**
     * Returns the same avatar.png path in the avatar directory on every call, and both
     * handleActivityResult and uploadCompressedAvatar rely on that.
     */
    public static Uri getUriForAvatarCrop() {
        File destDir = StorageManager.getInst().getDirectory("avatar", true);
        File croppedAvatar = new File(destDir.getPath() + File.separator + "avatar.png");

        return Uri.fromFile(croppedAvatar);
    }

    public static int getSystemAvatarRes(String avatarName) {
        int avatarID = -1;

        switch (avatarName) {
            case "local://male1":
                avatarID = R.drawable.male1;
                break;
            case "local://male2":
                avatarID = R.drawable.male2;
                break;
            case "local://male3":
                avatarID = R.drawable.male3;
                break;
            case "local://female1":
                avatarID = R.drawable.female1;
                break;
            case "local://female2":
                avatarID = R.drawable.female2;
                break;
            case "local://female3":
                avatarID = R.drawable.female3;
                break;
        }

        return avatarID;
    }

    public static void showChooseAvatarDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.LightDialog);
        builder.setTitle(R.string.choose_avatar_dlg_title);

        builder.setItems(R.array.choose_avatar, new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                // Reports the click to the analytics agent before the choice is handled.
                VdsAgent.onClick(this, dialog, which);
                switch (which) {
                    case CHOICE_SEQUENCE_CAPTURE_PHOTO:
                        // EXTRA_OUTPUT makes the camera save the full image to the capture file
                        // instead of returning it in the result intent, which is why the capture
                        // branch ignores data.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri captureAvatarUri = getUriForAvatarCapture();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureAvatarUri);
                        activity.startActivityForResult(intent, REQUEST_CODE_CAPTURE);
                        UsageUtils.record("/UI/UPLOAD_AVATAR/", "ENTRANCE", "CAMERA");
                        break;
                    case CHOICE_SEQUENCE_TAKE_FROM_ALBUM:
                        // The URI of the picked image comes back through getData() on the result
                        // intent.
                        Intent intentFromAlbum = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intentFromAlbum.setType("image/*");
                        activity.startActivityForResult(intentFromAlbum, REQUEST_CODE_ALBUM);
                        UsageUtils.record("/UI/UPLOAD_AVATAR/", "ENTRANCE", "ALBUM");
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        VdsAgent.showDialog(dialog);
    }

    public static void handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        TLog.d(TAG, String.format("handleActivityResult: resultCode=[%d], resultCode=[%d], data=[%s]",
                requestCode, resultCode, data));

        switch (requestCode) {
            case REQUEST_CODE_CAPTURE:
                // A cancelled capture stops the flow, so an older capture file is never cropped.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The photo is read back from the fixed capture path set as EXTRA_OUTPUT, not from
                // the result intent.
                Uri avatarURI = PersonalInfoUtils.getUriForAvatarCapture();
                CropUtil.cropByAndroid(context, avatarURI, REQUEST_CODE_CROP);
                break;
            case REQUEST_CODE_ALBUM:
                if (data == null) {
                    TLog.w(TAG, "handleActivityResult: data is null when handling REQUEST_CODE_ALBUM");
                    break;
                }
                // The album branch needs the URI from the result intent, so a null intent stops
                // the flow here.
                CropUtil.cropByAndroid(context, data.getData(), REQUEST_CODE_CROP);
                break;
            case REQUEST_CODE_CROP:
                if (data == null) {
                    TLog.w(TAG, "handleActivityResult: data is null when handling REQUEST_CODE_CROP");
                    break;
                }

                // Decodes the image at the crop path and measures it. -1 means it could not be
                // read and is rejected like an oversized image. For example, 5,242,881 is rejected
                // and 5,242,880 is accepted.
                int uploadAvatarByteSize = getUploadAvatarByteSize(context, getUriForAvatarCrop());
                if (uploadAvatarByteSize == -1 || uploadAvatarByteSize > AVATAR_UPLOAD_MAXSIZE) {
                    ToastUtil.forceToShowToast(context.getString(R.string.image_out_of_maxsize));
                } else {
                    uploadCompressedAvatar(context);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compresses the image at the crop path with maxWidth and maxHeight of 500 and quality 80 into
     * avatar.png in the avatar directory. It then stores that file's absolute path through
     * setAvatarInfo.
     */
    public static void uploadCompressedAvatar(Context context) {
        // 与setAvatarInfo()协同工作
        TLog.d(TAG, "compressAvatar");
        Uri uriCrop = getUriForAvatarCrop();

        ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
        File destDir = StorageManager.getInst().getDirectory("avatar", true);
        File croppedAvatar = new File(destDir.getPath() + File.separator + "avatar.png");

        options.uri = uriCrop;
        options.destFile = croppedAvatar;
        options.maxHeight = 500;
        options.maxWidth = 500;
        options.quality = 80;

        ImageCompress.compressFromUri(context, options);
        PersonalInfoManager.getInst().setAvatarInfo(croppedAvatar.getAbsolutePath());
    }


    /**
     * 返回头像字节大小，用于判断图片是否超出大小；读取失败时返回 -1
     */
    private static int getUploadAvatarByteSize(Context context, Uri uri) {
        // An IOException leaves -1, and handleActivityResult treats that as too large; other
        // exceptions propagate to the caller.
        int byteSize = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            // getBitmap decodes the whole image into memory before it is measured.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            byteSize = BitmapUtil.getByteCount(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteSize;
    }

    public static int getHostAvatarType() {
        String avatarPath = PersonalInfoManager.getInst().getAvatarInfo();

        return getUserAvatarType(avatarPath);
    }

    public static int getUserAvatarType(String avatarPath) {
        int avatarType = -1;
        if (TextUtils.isEmpty(avatarPath)) {
            avatarType = AVATAR_TYPE_NOT_SET;
        } else if (avatarPath.startsWith("http://")
                || avatarPath.startsWith("netfile-")) {
            avatarType = AVATAR_TYPE_CUSTOMIZED;
        } else if (avatarPath.startsWith("local://")) {
            avatarType = AVATAR_TYPE_SYSTEM;
        }

        return avatarType;
    }

    public static void syncPersonalInfoFromServer(PersonalInfoSyncTask.IPersonalInfoSyncResultListener resultListener) {
        // The stored phone-number account is normalized and sent as the user ID with the ID type
        // "phone". An unset account starts as an empty string before normalization.
        String userID = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        userID = PhoneNumberUtil.getNormalizedPhoneNumber(userID);
        new PersonalInfoSyncTask(resultListener).execute(userID, "phone");
    }

    public static int getAvatarPlaceHolder() {
        return R.drawable.contact_avatar_placeholder;
    }

    /**
     * @param constellationId : 12种星座 ConstellationEnum 枚举中定义
     */
    public static String getConstellationDisplayText(Context context, String constellationId, boolean isFullName) {
        // Stays empty when the context is null, the ID is empty, or the ID matches no case. Both
        // the full and the short arrays must list the twelve names from Aquarius to Capricorn at
        // indexes 0 to 11.
        String returnStr = "";
        if (context != null && !TextUtils.isEmpty(constellationId)) {
            String[] list;
            if (isFullName) {
                list = context.getResources().getStringArray(R.array.constellation_list_full_name);
            } else {
                list = context.getResources().getStringArray(R.array.constellation_list_simp_name);
            }
            switch (ConstellationEnum.getEnum(constellationId)) {
                case AQUARIUS:
                    returnStr = list[0];
                    break;
                case PISCES:
                    returnStr = list[1];
                    break;
                case ARIES:
                    returnStr = list[2];
                    break;
                case TAURUS:
                    returnStr = list[3];
                    break;
                case GEMINI:
                    returnStr = list[4];
                    break;
                case CANCER:
                    returnStr = list[5];
                    break;
                case LEO:
                    returnStr = list[6];
                    break;
                case VIRGO:
                    returnStr = list[7];
                    break;
                case LIBRA:
                    returnStr = list[8];
                    break;
                case SCORPIO:
                    returnStr = list[9];
                    break;
                case SAGITTARIUS:
                    returnStr = list[10];
                    break;
                case CAPRICORN:
                    returnStr = list[11];
                    break;
                default:
                    break;
            }
        }
        return returnStr;
    }

    /**
     * @param genderId : "male" 代表 "男"， "female" 代表 "女"
     */
    public static String getGenderDisplayText(Context context, String genderId) {
        // Only "female" and "male" match; any other value gives an empty string.
        if (TextUtils.equals(genderId, "female")) {
            return context.getResources().getString(R.string.user_info_sex_woman_string);
        } else if (TextUtils.equals(genderId, "male")) {
            return context.getResources().getString(R.string.user_info_sex_man_string);
        } else {
            return "";
        }
    }

    public static String getConstellationAndGenderDisplayText(Context context, String constellationId, String genderId) {
        String constellation = getConstellationDisplayText(context, constellationId, false);
        String gender = getGenderDisplayText(context, genderId);
        // Falls back to the placeholder unless both parts are non-empty. When both are present,
        // the short constellation name and the gender are joined with no separator.
        String combineStr = context.getString(R.string.incomplete_personal_info_placeholder);
        if (!TextUtils.isEmpty(constellation) && !TextUtils.isEmpty(gender)){
            combineStr = constellation + gender;
        }
        return combineStr;
    }

    public static boolean hasCompletedConstellationAndGenderInfo() {
        PersonalInfoManager manager = PersonalInfoManager.getInst();
        boolean hasCompleted = false;
        // Checks only that both IDs stored in PersonalInfoManager are non-empty, not that they are
        // valid values.
        if (!TextUtils.isEmpty(manager.getConstellationId()) && !TextUtils.isEmpty(manager.getGenderId())) {
            hasCompleted = true;
        }
        return  hasCompleted;
    }
}
