/*
 * Holds one store record and carries it between processes and screens as a Parcelable. The record
 * covers address, hours, redeem code, the user's points, visit counts, distance and loyalty
 * offers. Setters fill it, and setOfferInfo reads the offers from a JSON array. writeToParcel and
 * the private Parcel constructor must write and read the fields in exactly the same order and
 * types, ending with the offer count followed by each offer's id, text and points.
 */
package com.cq.android.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean holding one store (or coupon) record of the CQ data service, filled by CQFileParser and
 * handed between screens and services as a Parcelable.
 */
public class CQCloudData implements Parcelable {

	/**
	 * One loyalty offer of a store: the points it costs and its text.
	 */
	public static class OfferInfo {
		/**
		 * OfferInfo is not itself Parcelable; CQCloudData writes and reads its three fields
		 * directly.
		 */
		private int offerID;
		private String offer;
		private int points;

		public OfferInfo(int offerID, String offer, int points) {
			this.offerID = offerID;
			this.offer = offer;
			this.points = points;
		}

		public int getOfferID() {
			return offerID;
		}

		public String getOffer() {
			return offer;
		}

		public int getPoints() {
			return points;
		}
	}

	private String type;
	private String subText;
	private String macAddress;
	private String text;
	private String couponName;
	private String htmlValue;
	private int storeId;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String email;
	private String storeName;
	private String operationHours;
	private String storeMessage;
	private String redeemCode;
	private int userPoints;
	private int displayAnalytics;
	private int totalVisits;
	private int uniqueVisits;
	private String distanceString;
	private double distance;
	/**
	 * Never null: it starts empty, and only setOfferInfo replaces it or the Parcel constructor
	 * appends to it.
	 */
	private ArrayList<OfferInfo> offerInfoMap = new ArrayList<OfferInfo>();

	public CQCloudData() {
	}

	/**
	 * Reads in the order writeToParcel writes; adding, dropping or moving a field on one side only
	 * shifts every later read and garbles all fields after it.
	 */
	private CQCloudData(Parcel source) {
		type = source.readString();
		subText = source.readString();
		macAddress = source.readString();
		text = source.readString();
		couponName = source.readString();
		htmlValue = source.readString();
		storeId = source.readInt();
		address1 = source.readString();
		address2 = source.readString();
		city = source.readString();
		state = source.readString();
		zip = source.readString();
		phone = source.readString();
		email = source.readString();
		storeName = source.readString();
		operationHours = source.readString();
		storeMessage = source.readString();
		redeemCode = source.readString();
		userPoints = source.readInt();
		displayAnalytics = source.readInt();
		totalVisits = source.readInt();
		uniqueVisits = source.readInt();
		distanceString = source.readString();
		distance = source.readDouble();
		// The count written before the offers; zero leaves the list empty.
		int offers = source.readInt();
		for (int i = 0; i < offers; i++) {
			// Java evaluates arguments left to right, so the reads take id, text, then points,
			// matching the write order.
			offerInfoMap.add(new OfferInfo(source.readInt(), source.readString(), source.readInt()));
		}
	}

	/**
	 * Parcel and Bundle reading call this to rebuild a bean from the stream that writeToParcel
	 * produced.
	 */
	public static final Creator<CQCloudData> CREATOR = new Creator<CQCloudData>() {
		public CQCloudData createFromParcel(Parcel source) {
			return new CQCloudData(source);
		}

		public CQCloudData[] newArray(int size) {
			return new CQCloudData[size];
		}
	};

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(subText);
		dest.writeString(macAddress);
		dest.writeString(text);
		dest.writeString(couponName);
		dest.writeString(htmlValue);
		dest.writeInt(storeId);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zip);
		dest.writeString(phone);
		dest.writeString(email);
		dest.writeString(storeName);
		dest.writeString(operationHours);
		dest.writeString(storeMessage);
		dest.writeString(redeemCode);
		dest.writeInt(userPoints);
		dest.writeInt(displayAnalytics);
		dest.writeInt(totalVisits);
		dest.writeInt(uniqueVisits);
		dest.writeString(distanceString);
		dest.writeDouble(distance);
		// The count tells the reader how many triples follow; two offers write 2, then id, text
		// and points twice.
		dest.writeInt(offerInfoMap.size());
		for (OfferInfo offer : offerInfoMap) {
			dest.writeInt(offer.getOfferID());
			dest.writeString(offer.getOffer());
			dest.writeInt(offer.getPoints());
		}
	}

	/**
	 * Reads each loyalty_info_objects item (offer_id, offer, points); a bad item throws and
	 * leaves the offers as they were.
	 */
	public void setOfferInfo(JSONArray loyaltyInfo) throws JSONException {
		// For example [{"offer_id":10,"offer":"Offer 0","points":4}] gives one OfferInfo(10,
		// "Offer 0", 4); a missing key or wrong type throws JSONException.
		ArrayList<OfferInfo> offers = new ArrayList<OfferInfo>();
		for (int i = 0; i < loyaltyInfo.length(); i++) {
			JSONObject item = loyaltyInfo.getJSONObject(i);
			offers.add(new OfferInfo(item.getInt("offer_id"), item.getString("offer"), item.getInt("points")));
		}
		offerInfoMap = offers;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this bean; a later setOfferInfo
	 * swaps in a new list and detaches lists returned earlier.
	 */
	public ArrayList<OfferInfo> getOfferInfoMap() {
		return offerInfoMap;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public void setMACAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public void setHTMLValue(String htmlValue) {
		this.htmlValue = htmlValue;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getOperationHours() {
		return operationHours;
	}

	public void setOperationHours(String operationHours) {
		this.operationHours = operationHours;
	}

	public String getStoreMessage() {
		return storeMessage;
	}

	public void setStoreMessage(String storeMessage) {
		this.storeMessage = storeMessage;
	}

	public String getRedeemCode() {
		return redeemCode;
	}

	public void setRedeemCode(String redeemCode) {
		this.redeemCode = redeemCode;
	}

	public int getUserPoints() {
		return userPoints;
	}

	public void setUserPoints(int userPoints) {
		this.userPoints = userPoints;
	}

	public void setDisplayAnalytics(int displayAnalytics) {
		this.displayAnalytics = displayAnalytics;
	}

	public void setTotalVisits(int totalVisits) {
		this.totalVisits = totalVisits;
	}

	public void setUniqueVisits(int uniqueVisits) {
		this.uniqueVisits = uniqueVisits;
	}

	public String getDistanceString() {
		return distanceString;
	}

	public void setDistanceString(String distanceString) {
		this.distanceString = distanceString;
	}

	/**
	 * The list rows show distanceString, not this number; nothing here derives one from the other.
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
