/*
 * Parcelable holder for a list of CQCloudData records, so they can be passed through a Parcel.
 * writeToParcel writes the list with writeList, and the private Parcel constructor reads it back
 * with readArrayList using CQCloudData's class loader, so the two must stay in step.
 */
package com.cq.android.service.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.cq.android.http.CQCloudData;

import java.util.ArrayList;

public final class CQWebServiceResult implements Parcelable {	

	private ArrayList<CQCloudData> cloudRecords;
	
	public CQWebServiceResult() {
		cloudRecords = new ArrayList<CQCloudData>();
	}

	public static final Creator<CQWebServiceResult> CREATOR = new Creator<CQWebServiceResult>() {
		public CQWebServiceResult[] newArray(int size) {
			return new CQWebServiceResult[size];
		}

		public CQWebServiceResult createFromParcel(Parcel source) {
			return new CQWebServiceResult(source);
		}
	};

	private CQWebServiceResult (Parcel source)  { 
		cloudRecords = source.readArrayList(CQCloudData.class.getClassLoader());
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes show on both sides.
	 */
	public CQWebServiceResult (ArrayList<CQCloudData> data) {
		cloudRecords = data;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeList(cloudRecords);
	}	
	
	public void addCloudObject(CQCloudData cloudObject) {
		this.cloudRecords.add(cloudObject);
	}
	
	public ArrayList<CQCloudData> getCloudData() {
		return this.cloudRecords;
	}	

}
