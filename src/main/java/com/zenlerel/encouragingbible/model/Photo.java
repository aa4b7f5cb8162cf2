/*
 * Holds a photo URI and a second URI, _flickrUri, and can be passed in a Parcel; equality looks
 * only at the photo URI.
 */
package com.zenlerel.encouragingbible.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable{
	private String _photoUri;
	private String _flickrUri;

	/**
	 * Reads both strings in the order writeToParcel writes them: the photo URI first, then
	 * _flickrUri.
	 */
	protected Photo(Parcel in) {
		_photoUri = in.readString();
		_flickrUri = in.readString();
	}

	public static final Creator<Photo> CREATOR = new Creator<Photo>() {
		@Override
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	/**
	 * Starts both URIs as empty strings, so a fresh Photo has non-null values.
	 */
	public Photo() {
		_photoUri = "";
		_flickrUri = "";
	}
	
	public String PhotoUri() {
   		 return _photoUri;
   	 }
   	 
   	 public void setPhotoUri(String photoUri) {
   		 _photoUri = photoUri;
   	 }
   	 
	public String FlickrUri() {
		return _flickrUri;
	}

	public void setFlickrUri(String flickrUri) {
		_flickrUri = flickrUri;
	}

	/**
	 * Any argument that is not a Photo, null included, gives false; _flickrUri plays no part.
	 */
	public boolean equals (Object obj) {
	 	boolean retValue = false;
	 	Photo other = null;
	 	if (obj instanceof Photo) {
	 		other = (Photo)obj;
	 		// photos are equal when their photo uris match
	 		retValue = _photoUri.equals(other._photoUri);
	 	}

	 	return retValue;
	 }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(_photoUri);
		parcel.writeString(_flickrUri);
	}
}
