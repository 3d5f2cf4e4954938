/*
 * Extends DownloadData with two HTTP request header values, an entity tag and an authorization
 * value. It uses its own Parcel layout. Because it overrides writeToParcel and declares a separate
 * CREATOR, parcels of this type must be read with this class's constructor, not DownloadData's.
 */
package com.zalvono.sylibx.sydownloadmanager.models;

import android.os.Parcel;
import android.text.TextUtils;

public class WebDavDownloadData extends DownloadData
{
	/**
	 * Standard HTTP header names matching the two values stored below.
	 */
	public static final String KEY_HEADER_ETAG = "If-None-Match";
	public static final String KEY_HEADER_AUTH = "Authorization";

	private String headerETag;
	private String headerAuth;

	public String getHeaderETag()
	{
		return headerETag;
	}

	public void setHeaderETag(String headerETag)
	{
		this.headerETag = headerETag;
	}

	public String getHeaderAuth()
	{
		return headerAuth;
	}

	public void setHeaderAuth(String headerAuth)
	{
		this.headerAuth = headerAuth;
	}

	/**
	 * DownloadData's no-arg constructor runs first, so the temp-file flag keeps its default of
	 * true. This layout has no slot for the flag and places the two headers between totalSize and
	 * userInputAddress.
	 */
	public WebDavDownloadData(Parcel in)
	{
		fileName = in.readString();
		url = in.readString();
		downloadPath = in.readString();
		downloadSize = in.readLong();
		totalSize = in.readLong();

		headerETag = in.readString();
		headerAuth = in.readString();
        userInputAddress = in.readString();
        quickConnectID = in.readString();
	}

	public WebDavDownloadData(String fileName, String url, String downloadPath)
	{
		this(fileName, url, downloadPath, -1, "", "");
	}

	public WebDavDownloadData(String fileName, String url, String downloadPath, long totalSize)
	{
		this(fileName, url, downloadPath, totalSize, "", "");
	}

	public WebDavDownloadData(String fileName, String url, String downloadPath, String userInputAddress, String quickConnectID)
	{
		this(fileName, url, downloadPath, -1, userInputAddress, quickConnectID);
	}

	public WebDavDownloadData(String fileName, String url, String downloadPath, long totalSize, String userInputAddress, String quickConnectID)
	{
		this.fileName = fileName;
		this.url = url;
		this.downloadPath = downloadPath;
		this.totalSize = totalSize;
		// Same normalization as DownloadData: a null or empty address and ID become "", while the
		// headers stay null until set.
		this.userInputAddress = TextUtils.isEmpty(userInputAddress)? "" : userInputAddress;
		this.quickConnectID = TextUtils.isEmpty(quickConnectID)? "" : quickConnectID;
	}

	public WebDavDownloadData() {}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(url);
		dest.writeString(downloadPath);
		dest.writeLong(downloadSize);
		dest.writeLong(totalSize);
		// Order must mirror the Parcel constructor; the temp-file flag is not written, so a copy
		// read back always reports true.
		dest.writeString(headerETag);
		dest.writeString(headerAuth);
        dest.writeString(userInputAddress);
        dest.writeString(quickConnectID);
	}

	public static final Creator<WebDavDownloadData> CREATOR = new Creator<WebDavDownloadData>() {
		@Override
		public WebDavDownloadData createFromParcel(Parcel in) {
			return new WebDavDownloadData(in);
		}

		@Override
		public WebDavDownloadData[] newArray(int size) {
			return new WebDavDownloadData[size];
		}
	};
}
