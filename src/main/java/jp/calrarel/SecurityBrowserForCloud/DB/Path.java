/*
 * Holds a path string and an int id and can be passed between Android components as a Parcelable;
 * a new Path starts with an empty path and id 0.
 */
package jp.calrarel.SecurityBrowserForCloud.DB;

import android.os.Parcel;
import android.os.Parcelable;

public class Path implements Parcelable {

   private int Id;
   private String Path;

   public Path() {
       this.Path = "";
   }

   public String getPath() {
       return this.Path;
   }

   public void setPath(String Path) {
       this.Path = Path;
   }
   public int getId() {
       return Id;
   }

   public void setId(int id) {
       this.Id = id;
   }

	public static final Parcelable.Creator<Path> CREATOR =
			new Parcelable.Creator<Path>(){

			@Override
			public Path createFromParcel(Parcel source) {
				return new Path(source);
			}

			@Override
			public Path[] newArray(int size) {
				return new Path[size];
			}
	};

   @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the path is written, and the private constructor reads it back the same way, so a
		// Path rebuilt from a Parcel has id 0.
		dest.writeString(this.Path);

	}

	private Path(Parcel source){
		this.Path = source.readString();

	}
}
