/*
 * Holds one download's file name, URL, target path, downloadSize, totalSize, a temp-file flag and
 * the userInputAddress and quickConnectID strings. As a Parcelable, it can be passed between
 * Android components. Every convenience constructor funnels into the six-argument one.
 * writeToParcel and the Parcel constructor must keep the same field order so that CREATOR rebuilds
 * an equal object.
 */
package com.zalvono.sylibx.sydownloadmanager.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class DownloadData implements Parcelable
{
	protected String fileName;
	protected String url;
	protected String downloadPath;
	protected long downloadSize;
	/**
	 * -1 is the default whenever no total size is given, both here and in the shorter
	 * constructors.
	 */
	protected long totalSize = -1;
	protected String userInputAddress;
	protected String quickConnectID;
	/**
	 * Defaults to true; it is parceled as an int, 1 or 0.
	 */
	protected boolean bUseTempFile = true;

	public String getFileName() { return fileName; }

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	/**
	 * Leaves the strings null, downloadSize 0, totalSize -1 and the temp-file flag true.
	 */
	public DownloadData() {}

	/**
	 * Reads values in exactly the order writeToParcel writes them; shifting either side misaligns
	 * every later field.
	 */
	public DownloadData(Parcel in)
	{
		fileName = in.readString();
		url = in.readString();
		downloadPath = in.readString();
		downloadSize = in.readLong();
		totalSize = in.readLong();
		bUseTempFile = in.readInt() != 0;
		userInputAddress = in.readString();
		quickConnectID = in.readString();
	}

	public DownloadData(String fileName, String url, String downloadPath, long totalSize, String userInputAddress, String quickConnectID)
	{
		this.fileName = fileName;
		this.url = url;
		this.downloadPath = downloadPath;
		this.totalSize = totalSize;
		// Null or empty inputs become "", so objects built through this constructor never hold
		// null here, unlike the no-arg one.
		this.userInputAddress = TextUtils.isEmpty(userInputAddress)? "" : userInputAddress;
		this.quickConnectID = TextUtils.isEmpty(quickConnectID)? "" : quickConnectID;
	}

	public long getTotalSize() { return totalSize; }

	public void setTotalSize(long totalSize) { this.totalSize = totalSize; }

	public boolean useTempFile() { return bUseTempFile; }

	public void setUseTempFile(boolean bUseTempFile) { this.bUseTempFile = bUseTempFile; }

	public String getUserInputAddress() {
		return userInputAddress;
	}

	public String getQuickConnectID() {
		return quickConnectID;
	}

	public DownloadData(String fileName, String url, String downloadPath)
	{
		// Chains to the four-argument form with totalSize -1, which in turn passes empty strings
		// for the last two values.
		this(fileName, url, downloadPath, -1);
	}

	public DownloadData(String fileName, String url, String downloadPath, long totalSize)
	{
		this(fileName, url, downloadPath, totalSize, "", "");
	}

	public DownloadData(String fileName, String url, String downloadPath, String userInputAddress, String quickConnectID)
	{
		this(fileName, url, downloadPath, -1, userInputAddress, quickConnectID);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(url);
		dest.writeString(downloadPath);
		dest.writeLong(downloadSize);
		dest.writeLong(totalSize);
		dest.writeInt(bUseTempFile ? 1 : 0);
		dest.writeString(userInputAddress);
		dest.writeString(quickConnectID);
	}

	public static final Creator<DownloadData> CREATOR = new Creator<DownloadData>() {
		@Override
		public DownloadData createFromParcel(Parcel in) {
			return new DownloadData(in);
		}

		@Override
		public DownloadData[] newArray(int size) {
			return new DownloadData[size];
		}
	};
}
