/*
 * Feeds JSON arrays of store objects to CQFileParser.parse and checks the CQCloudData list it
 * returns. The tests cover how fields map, the defaults for missing or mistyped fields, rounding
 * of distances to a tenth, sorting by distance, and what survives a bad loyalty field or a
 * malformed entry. Each call goes through the parse helper, which builds a new parser every time,
 * so no parser state carries from one test to the next.
 */
package com.cq.android.http;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CQFileParser.parse. */
@RunWith(RobolectricTestRunner.class)
public class CQFileParserTest {

	/**
	 * A new parser per call, so a result can't depend on what an earlier parse left behind.
	 */
	private static ArrayList<CQCloudData> parse(String json) {
		return new CQFileParser().parse(json);
	}

	@Test
	public void parsesStoresWithOffersSortedByDistance() {
		// store_id and distance arrive as a number in one store and as a string in the other, so
		// the parser has to accept both forms.
		ArrayList<CQCloudData> stores = parse("[{\"store_id\":102,\"store_name\":\"Far\",\"distance\":\"2.25\"},"
				+ "{\"store_id\":\"101\",\"store_name\":\"Near\",\"storeMessage\":\"Hi\",\"operation_hours\":\"9-5\","
				+ "\"address1\":\"12 Riverside Ave\",\"city\":\"Hartford\",\"state\":\"CT\",\"zip\":\"06103\","
				+ "\"phone\":\"860\",\"code\":\"BEAN42\",\"points\":\"7\",\"distance\":0.04,"
				+ "\"loyalty_info_objects\":[{\"offer_id\":10,\"offer\":\"Coffee\",\"points\":4}]}]");
		assertEquals(2, stores.size());
		// The second store in the input comes first here because its distance, 0.04, is smaller
		// than 2.25.
		CQCloudData near = stores.get(0);
		assertEquals(101, near.getStoreId());
		assertEquals("Near", near.getStoreName());
		assertEquals("Hi", near.getStoreMessage());
		assertEquals("9-5", near.getOperationHours());
		assertEquals("12 Riverside Ave", near.getAddress1());
		assertEquals("Hartford", near.getCity());
		assertEquals("CT", near.getState());
		assertEquals("06103", near.getZip());
		assertEquals("860", near.getPhone());
		assertEquals("BEAN42", near.getRedeemCode());
		assertEquals(7, near.getUserPoints());
		// The distance 0.04 rounds to one decimal and shows as "0.0".
		assertEquals("0.0", near.getDistanceString());
		assertEquals(1, near.getOfferInfoMap().size());
		assertEquals(10, near.getOfferInfoMap().get(0).getOfferID());
		assertEquals("Coffee", near.getOfferInfoMap().get(0).getOffer());
		assertEquals(4, near.getOfferInfoMap().get(0).getPoints());
		// The stored distance is rounded too, not only its string: "2.25" reads back as 2.3.
		assertEquals(2.3, stores.get(1).getDistance(), 0);
	}

	@Test
	public void missingFieldsBecomeEmptyOrZeroAndDistanceDefaults() {
		// A non-numeric store_id becomes 0, a missing name becomes "" and missing points become 0,
		// while a missing distance takes the default 0.1 rather than 0.
		CQCloudData store = parse("[{\"store_id\":\"x\"}]").get(0);
		assertEquals(0, store.getStoreId());
		assertEquals("", store.getStoreName());
		assertEquals(0, store.getUserPoints());
		assertEquals(0.1, store.getDistance(), 0);
		assertEquals("0.1", store.getDistanceString());
	}

	@Test
	public void distancesRoundToATenthAndUnreadableOnesSortFirst() {
		// 0.15 shows as 0.1, and the unreadable "far" takes the 0.1 default. 2 and 1.96 both show
		// as 2.0. The expected order, acbd, shows that stores with equal rounded distances keep
		// their input order.
		ArrayList<CQCloudData> stores = parse("[{\"store_name\":\"a\",\"distance\":\"0.15\"},{\"store_name\":\"b\",\"distance\":\"2\"},"
				+ "{\"store_name\":\"c\",\"distance\":\"far\"},{\"store_name\":\"d\",\"distance\":\"1.96\"}]");
		assertEquals("0.1 0.1 2.0 2.0", stores.get(0).getDistanceString() + " " + stores.get(1).getDistanceString()
				+ " " + stores.get(2).getDistanceString() + " " + stores.get(3).getDistanceString());
		assertEquals("acbd", stores.get(0).getStoreName() + stores.get(1).getStoreName()
				+ stores.get(2).getStoreName() + stores.get(3).getStoreName());
	}

	@Test
	public void aBadLoyaltyFieldKeepsTheStoreWithoutOffers() {
		// The first store's loyalty field is a string rather than an array, and the second store's
		// only offer has no points.
		ArrayList<CQCloudData> stores = parse("[{\"store_name\":\"a\",\"loyalty_info_objects\":\"none\"},"
				+ "{\"store_name\":\"b\",\"loyalty_info_objects\":[{\"offer_id\":1,\"offer\":\"x\"}]}]");
		assertEquals(2, stores.size());
		assertEquals(0, stores.get(0).getOfferInfoMap().size());
		// An offer without points is dropped, but its store is still kept.
		assertEquals(0, stores.get(1).getOfferInfoMap().size());
	}

	@Test
	public void malformedJsonKeepsTheStoresAlreadyRead() {
		// The bare 7 stops the parse, so store c after it is lost. The two stores read before it
		// are kept and still sorted, with a (distance 1) ahead of b (distance 3).
		ArrayList<CQCloudData> stores = parse("[{\"store_name\":\"b\",\"distance\":3},{\"store_name\":\"a\",\"distance\":1},7,{\"store_name\":\"c\"}]");
		assertEquals(2, stores.size());
		assertEquals("a", stores.get(0).getStoreName());
		// Input that is not JSON gives an empty list, not null.
		assertEquals(0, parse("not json").size());
	}
}
