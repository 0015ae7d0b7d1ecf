/*
 * Holds one app update record: download url, title, size, date, text and an int update type. It
 * can be built from values, from a JSON object, or rebuilt from a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the six fields in the same order: url, title, size, date,
 * content, then updateType.
 */
package com.daltedex.andes.model.basic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AppUpdateData implements Parcelable {

    public String url;
    public String title;
    public String size;
    public String date;
    public String content;
    public int updateType;

    public AppUpdateData(String url,String title, String size, String date, String content,int updateType) {
        this.url = url;
        this.title = title;
        this.size = size;
        this.date = date;
        this.content = content;
        this.updateType = updateType;
    }

    /**
     * optString and optInt return defaults instead of throwing when a key is missing, so a partial
     * JSON object still builds an instance. The int field is read from the key update_type.
     */
    public AppUpdateData(JSONObject appUpdateData) {
        title = appUpdateData.optString("title");
        date = appUpdateData.optString("date");
        url = appUpdateData.optString("url");
        content = appUpdateData.optString("content");
        updateType = appUpdateData.optInt("update_type");
        size = appUpdateData.optString("size");
    }

    public String toString() {
        return "AppUpdateData{" +
                "url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", size='" + size + '\'' +
                ", date='" + date + '\'' +
                ", content='" + content + '\'' +
                ", updateType=" + updateType +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // These writes set the Parcel layout. Reordering them without the matching reads in
        // createFromParcel would shift every field into the wrong slot.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(date);
        dest.writeString(content);
        dest.writeInt(updateType);
    }

    public static final Parcelable.Creator<AppUpdateData> CREATOR = new Parcelable.Creator<AppUpdateData>() {
        @Override
        public AppUpdateData createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String size = in.readString();
            String date = in.readString();
            String content = in.readString();
            int updateType = in.readInt();
            // The reads follow the exact write order, with updateType read last as an int.
            return new AppUpdateData(url,title,size,date,content,updateType);
        }

        @Override
        public AppUpdateData[] newArray(int size) {
            return new AppUpdateData[size];
        }

    };
}
