package com.mimero.pvus_android.sql;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved image or video of the data library, as MainActivity writes it and DataActivity lists
 * it: the patient, the exam, when it was made, the path of its file (.a for an image, .b for a
 * video) and a Base64 JPEG thumbnail. selected is the list's pick for a report and is not saved.
 */
public class DBPaintInfo implements Parcelable {
    public int id;
    public String patientId = "";
    public String patientName = "";
    /** 1 male, 0 female, 2 and 3 the two neutered kinds (DataActivity's labels). */
    public int sex;
    public int age;
    public String examType = "";
    public long examTime;
    public String modeName = "";
    /** Epoch milliseconds as a decimal string. */
    public String createTime = "";
    public String filePath = "";
    public String thumbnail = "";
    public int loginMethod;
    public boolean selected;

    public DBPaintInfo() {
    }

    protected DBPaintInfo(Parcel in) {
        id = in.readInt();
        patientId = in.readString();
        patientName = in.readString();
        sex = in.readInt();
        age = in.readInt();
        examType = in.readString();
        examTime = in.readLong();
        modeName = in.readString();
        createTime = in.readString();
        filePath = in.readString();
        thumbnail = in.readString();
        loginMethod = in.readInt();
        selected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(patientId);
        dest.writeString(patientName);
        dest.writeInt(sex);
        dest.writeInt(age);
        dest.writeString(examType);
        dest.writeLong(examTime);
        dest.writeString(modeName);
        dest.writeString(createTime);
        dest.writeString(filePath);
        dest.writeString(thumbnail);
        dest.writeInt(loginMethod);
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DBPaintInfo> CREATOR = new Creator<DBPaintInfo>() {
        @Override
        public DBPaintInfo createFromParcel(Parcel in) {
            return new DBPaintInfo(in);
        }

        @Override
        public DBPaintInfo[] newArray(int size) {
            return new DBPaintInfo[size];
        }
    };
}
