/*
 * Download record that can be passed as a Serializable or as a Parcelable. writeToParcel and
 * CREATOR handle the six fields in the same order: title, url, saveAs, totalBytes, downloadBytes,
 * status. A field added to one must be added to the other at the same position.
 */
package talvabex.QNK.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Download implements Serializable, Parcelable {

    public static final int STATUS_WAIT = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_CANCELED = 3;

    public String title = null;
    public String url = null;
    public String saveAs = null;
    public int totalBytes = 0;
    public int downloadBytes = 0;
    /**
     * Holds one of the STATUS_ values; a new instance starts at STATUS_WAIT.
     */
    public int status = 0;

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(title);
	dest.writeString(url);
	dest.writeString(saveAs);
	dest.writeInt(totalBytes);
	dest.writeInt(downloadBytes);
	dest.writeInt(status);
    }

    public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {

	@Override
	public Download createFromParcel(Parcel source) {
	    Download entity = new Download();
	    entity.title = source.readString();
	    entity.url = source.readString();
	    entity.saveAs = source.readString();
	    entity.totalBytes = source.readInt();
	    entity.downloadBytes = source.readInt();
	    entity.status = source.readInt();

	    return entity;
	}

	@Override
	public Download[] newArray(int size) {
	    return new Download[size];
	}
    };

}
