/*
 * Shows one store's details and its point-based loyalty offers, taken from the parcelable extra
 * "SelectedCoupon", and lets the user call the store, get directions or redeem an offer. onCreate
 * fills the views once and saves the IDs of up to four offers in mOfferID1 to mOfferID4. onClick
 * later passes one of those IDs to redeemOffer, or 0 for a store-level redemption. Redemptions are
 * sent to the server on a background thread that nobody waits on. getCurrentLocationCoords
 * supplies the start point for the directions link, from saved preferences or from the device.
 */
package com.cq.android.ecom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cq.android.http.CQCloudData;
import com.cq.android.http.CQHttpManager;
import com.cq.android.util.CQConfiguration;
import com.cq.android.util.CQLocationUtils;
import com.cq.android.util.ImageDownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One onClick handles every tappable view on the screen by switching on the view ID, so a new
 * button needs both a listener set in onCreate and a case in onClick.
 */
public class OfferActivity extends Activity implements View.OnClickListener {

	// --- Debugging/Logging Section --- //
	private final String TAG = OfferActivity.class.getSimpleName();
	// --- End Debugging/Logging Section --- //
	
	private ImageDownloader mImageDownloader;
	/**
	 * Set once in onCreate from the intent extra. If it is null, no click listeners are
	 * registered, so the onClick and redeemOffer paths that dereference it are never reached.
	 */
	private CQCloudData mCQCloudData;	
	/**
	 * The offer IDs for rows 1 to 4 are filled only for rows that are shown. Any other row keeps
	 * the int default of 0, and its redeem button stays hidden.
	 */
	private int mOfferID1;
	private int mOfferID2;
	private int mOfferID3;
	private int mOfferID4;
	/**
	 * Kept in a field so that the dialog's positive-button listener and its worker thread can both
	 * read the code that was entered. It is replaced each time a coupon dialog is opened.
	 */
	private EditText mRedeemCodeTextView;
	/**
	 * Set in onCreate and read only by getCurrentLocationCoords.
	 */
	private SharedPreferences preferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer);
			
		// Any exception thrown while building the screen, such as getExtras() returning null when
		// the activity starts without extras, is logged here. The screen then keeps whatever the
		// layout shows by default.
		try {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);			
			Intent intent = getIntent();			
			
			mCQCloudData = (CQCloudData) intent.getExtras().getParcelable("SelectedCoupon");
			
			if (mCQCloudData != null) {
				TextView viewStoreName = (TextView) findViewById(R.id.store_name);
				viewStoreName.setText(mCQCloudData.getStoreName());
				
				TextView viewStoreNameBottom = (TextView) findViewById(R.id.StoreNameBottom);
				viewStoreNameBottom.setText(mCQCloudData.getStoreName());
							
				// Both a Java null and the literal text "null" are skipped, which leaves the
				// layout's default text in place. The same rule applies to operation hours below.
				if (mCQCloudData.getStoreMessage() != null && !mCQCloudData.getStoreMessage().equals("null")) {
					TextView viewPromo = (TextView) findViewById(R.id.offer_name);
					viewPromo.setText(mCQCloudData.getStoreMessage());
				}
				
				if (mCQCloudData.getOperationHours() != null && !mCQCloudData.getOperationHours().equals("null")) {
					TextView viewStoreHours = (TextView) findViewById(R.id.StoreHours);
					viewStoreHours.setText(mCQCloudData.getOperationHours());
				}
				
				TextView currentLoyaltyProgramPoints = (TextView) findViewById(R.id.point_card_value);
				// The value is formatted with %s, so 120 points shows as "120 pts.".
				currentLoyaltyProgramPoints.setText(String.format("%s pts.",mCQCloudData.getUserPoints()));
															
				Button phoneButton = (Button)findViewById(R.id.PhoneButton);
				phoneButton.setText(mCQCloudData.getPhone());
				phoneButton.setOnClickListener(this);
				
				Button directionsButton = (Button)findViewById(R.id.DirectionsButton);
				directionsButton.setOnClickListener(this);
		
				TextView viewAddress = (TextView) findViewById(R.id.StoreAddress1);
				viewAddress.setText(mCQCloudData.getAddress1());
				
				// List indexes 0 to 3 map to on-screen rows 1 to 4. Each branch below checks the
				// user's points against the later offers first and then reveals every earlier
				// button too, so it treats the list as ordered by ascending point cost.
				ArrayList<CQCloudData.OfferInfo> storeOffersData = mCQCloudData.getOfferInfoMap();	
				Log.d(TAG, String.format("Offer Map Size=%d", (storeOffersData != null ? storeOffersData.size() : 0)));
				
				RelativeLayout layoutOffer1 = (RelativeLayout) findViewById(R.id.RelativeLayoutOffer1);
				RelativeLayout layoutOffer2 = (RelativeLayout) findViewById(R.id.RelativeLayoutOffer2);
				RelativeLayout layoutOffer3 = (RelativeLayout) findViewById(R.id.RelativeLayoutOffer3);
				RelativeLayout layoutOffer4 = (RelativeLayout) findViewById(R.id.RelativeLayoutOffer4);
				Log.d(TAG, String.format("User Points: %d", mCQCloudData.getUserPoints()));
				
				// Check for offers for the store
				if (storeOffersData != null && storeOffersData.size() > 0) {		    		  
		    
					// Offers available for store  
					try {
						// Errors raised while filling the offer rows are caught by this inner try
						// and only logged. The address and map code after it still runs.
						ImageButton storeRedeemBtn = (ImageButton) findViewById(R.id.actionRedeemBtn);
						storeRedeemBtn.setOnClickListener(this);
						
						TextView redeemOfferTextView = (TextView) findViewById(R.id.offer_title);
						redeemOfferTextView.setOnClickListener(this);
					
						Button redeemButton1 = (Button) findViewById(R.id.RedeemBtnOffer1);
						redeemButton1.setOnClickListener(this);
						
						Button redeemButton2 = (Button) findViewById(R.id.RedeemBtnOffer2);
						redeemButton2.setOnClickListener(this);
						
						Button redeemButton3 = (Button) findViewById(R.id.RedeemBtnOffer3);
						redeemButton3.setOnClickListener(this);
						
						Button redeemButton4 = (Button) findViewById(R.id.RedeemBtnOffer4);
						redeemButton4.setOnClickListener(this);
						
						// All four redeem buttons start hidden. Each size branch then reveals only
						// the buttons whose offers the user's points cover.
						redeemButton1.setVisibility(View.GONE);
						redeemButton2.setVisibility(View.GONE);
						redeemButton3.setVisibility(View.GONE);
						redeemButton4.setVisibility(View.GONE);
						
						TextView offerDetail1 = (TextView) findViewById(R.id.TextViewOffer1);
			    		TextView offerDetail2 = (TextView) findViewById(R.id.TextViewOffer2);
			    		TextView offerDetail3 = (TextView) findViewById(R.id.TextViewOffer3);
			    		TextView offerDetail4 = (TextView) findViewById(R.id.TextViewOffer4);
			    		TextView offerPoints1 = (TextView) findViewById(R.id.TextViewOfferPoints1);
						TextView offerPoints2 = (TextView) findViewById(R.id.TextViewOfferPoints2);
						TextView offerPoints3 = (TextView) findViewById(R.id.TextViewOfferPoints3);
						TextView offerPoints4 = (TextView) findViewById(R.id.TextViewOfferPoints4);
						             
			    		// With one offer, rows 2 to 4 are hidden. For example, 50 points against
			    		// an offer costing 40 shows button 1, while 30 points shows no button.
			    		if (storeOffersData.size() == 1) {
			    				    	
			    			// One offer
				    		layoutOffer2.setVisibility(View.GONE);
				    		layoutOffer3.setVisibility(View.GONE);
				    		layoutOffer4.setVisibility(View.GONE);
				    			
					    	if (mCQCloudData.getUserPoints() >= storeOffersData.get(0).getPoints()) {
					    		redeemButton1.setVisibility(View.VISIBLE);
					    	}
					    		
					    	// The cost and the offer text go into separate views. A cost of 40
					    	// shows "40pts - " followed by the offer in the detail view.
					    	offerPoints1.setText(String.format("%dpts - ", storeOffersData.get(0).getPoints()));
					    	offerDetail1.setText(storeOffersData.get(0).getOffer());
					    	mOfferID1 = storeOffersData.get(0).getOfferID();
			    		    				   
			    		} else if (storeOffersData.size() == 2) {
			    				    				    	
			    			layoutOffer3.setVisibility(View.GONE);
			    			layoutOffer4.setVisibility(View.GONE);
			    				    		
			    			// Example with offers costing 50 and 150 and a balance of 100 points:
			    			// the first test fails, the second passes, and only button 1 appears.
			    			if (mCQCloudData.getUserPoints() >= storeOffersData.get(1).getPoints()) {
			    				redeemButton1.setVisibility(View.VISIBLE);
								redeemButton2.setVisibility(View.VISIBLE);
			    			} else if (mCQCloudData.getUserPoints() >= storeOffersData.get(0).getPoints()) {
			    				redeemButton1.setVisibility(View.VISIBLE);
						    }				    			
			    				    	
			    			offerPoints1.setText(String.format("%dpts - ", storeOffersData.get(0).getPoints()));
			    			offerDetail1.setText(storeOffersData.get(0).getOffer());
			    			mOfferID1 = storeOffersData.get(0).getOfferID();
			    				    	
			    			offerPoints2.setText(String.format("%dpts - ", storeOffersData.get(1).getPoints()));
			    			offerDetail2.setText(storeOffersData.get(1).getOffer());
			    			mOfferID2 = storeOffersData.get(1).getOfferID();	
					    	
			    		} else if (storeOffersData.size() == 3) {
				    				    	
			    			layoutOffer4.setVisibility(View.GONE);	
			    				    		
			    			// Example with offers costing 50, 100 and 200 and a balance of 120
			    			// points: the first test fails (120 < 200), the second fails because
			    			// 120 is not below 100, and the third passes, so buttons 1 and 2
			    			// appear.
			    			if (mCQCloudData.getUserPoints() >= storeOffersData.get(2).getPoints()) {
			    				redeemButton1.setVisibility(View.VISIBLE);
								redeemButton2.setVisibility(View.VISIBLE);
								redeemButton3.setVisibility(View.VISIBLE);
			    			} else if (mCQCloudData.getUserPoints() >= storeOffersData.get(0).getPoints() && mCQCloudData.getUserPoints() < storeOffersData.get(1).getPoints()) {
			    				redeemButton1.setVisibility(View.VISIBLE);
							} else if (mCQCloudData.getUserPoints() >= storeOffersData.get(1).getPoints()) {
								redeemButton1.setVisibility(View.VISIBLE);
								redeemButton2.setVisibility(View.VISIBLE);
							}		
			    				
		    				offerPoints1.setText(String.format("%dpts - ", storeOffersData.get(0).getPoints()));
					    	offerDetail1.setText(storeOffersData.get(0).getOffer());
					    	mOfferID1 = storeOffersData.get(0).getOfferID();
						       		
					    	offerPoints2.setText(String.format("%dpts - ", storeOffersData.get(1).getPoints()));
					    	offerDetail2.setText(storeOffersData.get(1).getOffer());
					    	mOfferID2 = storeOffersData.get(1).getOfferID();
					    				
					    	offerPoints3.setText(String.format("%dpts - ", storeOffersData.get(2).getPoints()));
					    	offerDetail3.setText(storeOffersData.get(2).getOffer());
					    	mOfferID3 = storeOffersData.get(2).getOfferID();
					    	
			    		} else {
			    				    			
			    			// if user points >= fourth offer's points
			    			if (mCQCloudData.getUserPoints() >= storeOffersData.get(3).getPoints()) {
			    				// This branch handles four or more offers, and only indexes 0 to 3
			    				// are used. Example with costs 50, 100, 200 and 400 and a balance
			    				// of 250 points: the 400 test fails, the two range tests fail, and
			    				// the test against 200 passes, so buttons 1 to 3 appear. A balance
			    				// below 50 shows none.
			    				redeemButton1.setVisibility(View.VISIBLE);
								redeemButton2.setVisibility(View.VISIBLE);
								redeemButton3.setVisibility(View.VISIBLE);
								redeemButton4.setVisibility(View.VISIBLE);
			    			} else if (mCQCloudData.getUserPoints() >= storeOffersData.get(0).getPoints() && mCQCloudData.getUserPoints() < storeOffersData.get(1).getPoints()) {
			    				redeemButton1.setVisibility(View.VISIBLE);
			    			} else if (mCQCloudData.getUserPoints() >= storeOffersData.get(1).getPoints() && mCQCloudData.getUserPoints() < storeOffersData.get(2).getPoints()) {
			    				redeemButton1.setVisibility(View.VISIBLE);
								redeemButton2.setVisibility(View.VISIBLE);
						    } else if (mCQCloudData.getUserPoints() >= storeOffersData.get(2).getPoints()) {
						    	redeemButton1.setVisibility(View.VISIBLE);
								redeemButton2.setVisibility(View.VISIBLE);
								redeemButton3.setVisibility(View.VISIBLE);
						    }
			    				        		
			    			offerPoints1.setText(String.format("%dpts - ", storeOffersData.get(0).getPoints()));
					    	offerDetail1.setText(storeOffersData.get(0).getOffer());
					    	mOfferID1 = storeOffersData.get(0).getOfferID();
					    	
					    	offerPoints2.setText(String.format("%dpts - ", storeOffersData.get(1).getPoints()));
					    	offerDetail2.setText(storeOffersData.get(1).getOffer());
					    	mOfferID2 = storeOffersData.get(1).getOfferID();
					    	
					    	offerPoints3.setText(String.format("%dpts - ", storeOffersData.get(2).getPoints()));
					    	offerDetail3.setText(storeOffersData.get(2).getOffer());
					    	mOfferID3 = storeOffersData.get(2).getOfferID();
					    	
					    	offerPoints4.setText(String.format("%dpts - ", storeOffersData.get(3).getPoints()));
					    	offerDetail4.setText(storeOffersData.get(3).getOffer());
					    	mOfferID4 = storeOffersData.get(3).getOfferID();   	
			    		}
			    		     
					} catch (Exception e) {
						Log.e(TAG, String.format("Error(s) Handling Loyalty Info Data: %s", e));
						Log.e(TAG, Log.getStackTraceString(e));
					}		    			    	
				} else {							
					// With no offers, or a null list, all four offer rows are hidden and no redeem
					// listeners are registered.
					layoutOffer1.setVisibility(View.GONE);
		    		layoutOffer2.setVisibility(View.GONE);
		    		layoutOffer3.setVisibility(View.GONE);
		    		layoutOffer4.setVisibility(View.GONE);
				}
				
				if (mCQCloudData.getCity() != null) {
					TextView viewAddress2 = (TextView) findViewById(R.id.StoreAddress2);
					// The second address line is built only when the city is non-null. It joins
					// city, state and zip as "city, state zip", and a null state or zip prints as
					// "null".
					viewAddress2.setText(String.format("%s, %s %s", mCQCloudData.getCity(), mCQCloudData.getState(), mCQCloudData.getZip()));
					
					try {
						// The Static Maps request uses the full address, UTF-8 encoded, both as
						// the map centre and as a red marker. "%7C" is the URL-encoded pipe that
						// separates the marker style from the marker location.
						String googleMapsImageURL = String.format("http://maps.googleapis.com/maps/api/staticmap?scale=2&center=%s&zoom=13&size=600x300&maptype=roadmap&sensor=false&markers=%s&key=YOUR_API_KEY", URLEncoder.encode(String.format("%s, %s, %s %s", mCQCloudData.getAddress1(), mCQCloudData.getCity(), mCQCloudData.getState(), mCQCloudData.getZip()), "UTF-8"), "color:red%7C" + URLEncoder.encode(String.format("%s, %s, %s %s", mCQCloudData.getAddress1(), mCQCloudData.getCity(), mCQCloudData.getState(), mCQCloudData.getZip()), "UTF-8"));
						ImageView map = (ImageView) findViewById(R.id.ImageViewMap);
						// The map view gets a fixed height of 500 pixels by editing its existing
						// layout params.
						map.getLayoutParams().height = 500;
						mImageDownloader = new ImageDownloader();
						mImageDownloader.download(googleMapsImageURL, map);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "Exception while creating Google Maps Static Api URL: " + e);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, String.format("Error(s) Displaying UI: %s", ex));
		}
	}
	
	@Override
	public void onClick(View v) {

		// The redeem cases can fire only when the store has offers, because their listeners are
		// set only in that branch of onCreate.
		switch (v.getId()) {

			case R.id.RedeemBtnOffer1:
				Log.d(TAG, "Redeem Button 1 Click");				
				// Every caller in this class passes true for callWS, so a tap always sends a
				// server request once the redemption goes through.
				redeemOffer(mOfferID1, true);				
				break;
				
			case R.id.RedeemBtnOffer2:
				Log.d(TAG, "Redeem Button 2 Click");				
				redeemOffer(mOfferID2, true);
				break;
				
			case R.id.RedeemBtnOffer3:
				Log.d(TAG, "Redeem Button 3 Click");				
				redeemOffer(mOfferID3, true);
				break;
				
			case R.id.RedeemBtnOffer4:
				Log.d(TAG, "Redeem Button 4 Click");				
				redeemOffer(mOfferID4, true);
				break;

			case R.id.PhoneButton:
				Log.d(TAG, "Phone Button Tap");
				// ACTION_DIAL opens the dialer with the number already filled in. It does not
				// place the call, so no call permission is involved.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mCQCloudData.getPhone()));
				startActivity(callIntent);				
				break;
				
			case R.id.DirectionsButton:
				Log.d(TAG, "Directions Button Tap");
				
				try {
					// The destination is address1, a newline, then the city, ",state" and " zip".
					// Each of the last three parts is left out when it is null or empty.
					String addressStr = mCQCloudData.getAddress1() + "\n" + (mCQCloudData.getCity() != null && mCQCloudData.getCity().length() > 0 ? mCQCloudData.getCity() : "") + (mCQCloudData.getState() != null && mCQCloudData.getState().length() > 0 ? "," + mCQCloudData.getState() : "") + (mCQCloudData.getZip() != null && mCQCloudData.getZip().length() > 0 ? " "  + mCQCloudData.getZip() : "");
					// Only the destination is URL-encoded. The start is the "lat,lon" text from
					// getCurrentLocationCoords, or an empty string if that lookup failed.
					String url = "http://maps.google.com/maps?saddr=" + getCurrentLocationCoords() + "&daddr=" + URLEncoder.encode(addressStr, "UTF-8");
					Log.d(TAG, "URL: " + url);
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The intent targets the Maps app's activity directly instead of letting the
					// system choose a handler for the URL.
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Exception while creating Google Maps URL: " + e);
				}
				break;
			
			// Tapping the store message title or the store redeem action both redeem at store
			// level with ID 0, which skips the code dialog.
			case R.id.offer_title:
			case R.id.actionRedeemBtn:
				Log.d(TAG, "Redeem Button Store Message Click");				
				redeemOffer(0, true);
				break;
		}		
	}
	
	/**
	 * An offerID of 0 sends a store-level redemption at once. Any other ID first opens a dialog
	 * that asks for a redeem code. callWS only decides whether the server request is sent; the
	 * success toast does not depend on it.
	 */
	private void redeemOffer(final int offerID, final boolean callWS) {
    	
		if (offerID == 0) {
			// Submit stamp (Store)
			if (callWS) {
				// The request runs on a new thread so the network call stays off the UI thread.
				// The value returned by getData is never read.
				Thread thread = new Thread(new Runnable() {
					@Override 
					public void run() {
						CQHttpManager manager = new CQHttpManager();
						Map<String, String> params;
						String submissionURL;
						try {
							// Construct data needed to perform request
							params = new HashMap<String, String>(2);
							// The store-level request sends only store_id.
							params.put("store_id", String.valueOf(mCQCloudData.getStoreId()));
							// The URL is built from the activity and the params. A null result is
							// treated as not configured and is only logged.
							submissionURL = CQConfiguration.getRedeemLoyaltyStoreProgramDataServiceURL(OfferActivity.this, params);
							if (submissionURL != null) {
								manager.getData(submissionURL);
							} else {
								Log.e(TAG, "Submission URL (cq_data_service_url_loyalty_store) not defined");
							}
						} catch(Exception ex) {
							Log.e(TAG, "Error(s) submitting redeem store in store data: " + ex);
						}
					}
				});
				thread.start();
			}
			
			// The toast appears right after the thread starts, before the request has finished and
			// whatever its outcome.
			Toast.makeText(OfferActivity.this, "Thank you. You have successfully redeemed this offer.", Toast.LENGTH_LONG).show();
    	} else {
			// Submit stamp (Coupon)
			LinearLayout alertBody = (LinearLayout)getLayoutInflater().inflate(R.layout.redeem_dialog, null);
			// The EditText comes from a layout inflated fresh for this dialog. Each call to
			// redeemOffer creates a new dialog and points the field at that dialog's EditText.
			mRedeemCodeTextView = (EditText)alertBody.findViewById(R.id.redeem_code);
			
	    	new AlertDialog.Builder(OfferActivity.this)
			    .setTitle(R.string.redeem_dialog_title)
			        .setView(alertBody)
			        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        })
			        .setPositiveButton("Stamp", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	Log.d(TAG, String.format("Redeem Code Entered: %s", mRedeemCodeTextView.getText().toString()));
			                
			            	// The entered code is checked on the device against the redeem code
			            	// carried in the store data, with both sides lower-cased, so "AbC"
			            	// matches "abc". A null stored code always leads to the "not correct"
			            	// toast.
			            	if (mCQCloudData.getRedeemCode() != null && mRedeemCodeTextView != null 
							&& mRedeemCodeTextView.getText() != null
							&& mRedeemCodeTextView.getText().toString().toLowerCase().equals(mCQCloudData.getRedeemCode().toLowerCase())) {
			            		
			            		if (callWS) {
			            			// The coupon request sends store_id, the entered code and the
			            			// offer ID. The worker thread reads the code from the EditText
			            			// field when it runs.
			            			Thread thread = new Thread(new Runnable() {
										@Override 
										public void run() {
											CQHttpManager manager = new CQHttpManager();
											Map<String, String> params;
											String submissionURL;
											try {
												// Construct data needed to perform request
												params = new HashMap<String, String>(2);
												params.put("store_id", String.valueOf(mCQCloudData.getStoreId()));
												params.put("code", mRedeemCodeTextView.getText().toString());
												params.put("offerID", String.valueOf(offerID));
												submissionURL = CQConfiguration.getRedeemLoyaltyProgramDataServiceURL(OfferActivity.this, params);
												if (submissionURL != null) {
													manager.getData(submissionURL);
												} else {
													Log.e(TAG, "Submission URL (cq_data_service_url_loyalty) not defined");
												}
											} catch(Exception ex) {
												Log.e(TAG, "Error(s) submitting redeem in store data: " + ex);
											}
										}
					            	 });
			            			thread.start();
			            		}
			            		
			            		// The success toast is shown as soon as the code matches, without
			            		// waiting for the server response.
			            		Toast.makeText(OfferActivity.this, "Thank you. You have successfully redeemed this coupon.", Toast.LENGTH_LONG).show();
			                    dialog.dismiss();
			            	} else {
			            		Toast.makeText(OfferActivity.this, "The code you have entered is not correct.", Toast.LENGTH_SHORT).show();
			            	}
			            }
			        }).show();
    	}
    }
	
	/**
	 * Coordinates are looked up in a fixed order. First the "lat" and "lon" preferences are used.
	 * Only when both are empty does it fall back to "lat_geoservice" and "lon_geoservice", and
	 * only when those are both empty does it ask the device. A pair with one empty side is used as
	 * it is, so a latitude with no longitude gives "lat,".
	 */
	private String getCurrentLocationCoords() {
		String currentCoords = "";
		
		try {
			String lat = preferences.getString("lat", "");
			String lon = preferences.getString("lon", "");
			
			if (lat.length() == 0 && lon.length() == 0) {				
				lat = preferences.getString("lat_geoservice", "");
				lon = preferences.getString("lon_geoservice", "");
				Log.d(TAG, "Using GeoService Coords from Settings: Lat=" + lat + ",Lon=" + lon);
			}
			
			// Get location from preferences
			String[] coordinates = new String[]{lat, lon};
			
			// If not found preferences, get from device
			if (coordinates[0].length() == 0 && coordinates[1].length() == 0) {
				// The device lookup must return at least two elements. A null or shorter array
				// throws, the exception is caught below, and the method returns an empty string.
				coordinates = CQLocationUtils.getCurrentLocationCoordinates(OfferActivity.this);
			}
			currentCoords = coordinates[0] + "," + coordinates[1]; 
		} catch (Exception ex) {
			Log.e(TAG, "Error(s) trying to get GPS location from the preferences: " + ex);
		}
		// The result is "lat,lon" on success and an empty string whenever an exception was caught.
		return currentCoords;
	}
}
