/*
 * Exercises CQGeoSearchService's binder API in two ways. In-process, asInterface hands back the
 * stub itself. Across a forwarding binder, asInterface gives a Proxy whose calls and results
 * travel through Parcels. In both cases a registered listener must be told exactly once per data
 * update and not after removal. The search result read back must keep every store and offer field.
 */
package com.cq.android.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cq.android.http.CQCloudData;
import com.cq.android.http.CQFileParser;
import com.cq.android.service.gps.CQGeoSearchService;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search service's binder API, in-process and through a Proxy, with results parcelled whole. */
@RunWith(RobolectricTestRunner.class)
public class CQWebServiceApiTest {

	/**
	 * One store with one offer. Each field below is checked after the result has crossed the
	 * binder, so a field that isn't written to the parcel would show up as a wrong value.
	 */
	private static final String STORE = "[{\"store_id\":201,\"store_name\":\"Elm City Bakery\",\"code\":\"CRUMB\",\"points\":3,"
			+ "\"city\":\"New Haven\",\"distance\":0.2,\"loyalty_info_objects\":[{\"offer_id\":30,\"offer\":\"Free muffin\",\"points\":5}]}]";

	/** A binder in another "process": no local interface, so asInterface wraps it in a Proxy. */
	private static IBinder remote(final IBinder local) {
		// The forwarding binder never attaches an interface, so it has no local interface. Every
		// call therefore goes through transact and is marshalled.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		};
	}

	/**
	 * Adds the listener, pushes a parsed update through the service, and expects one notification.
	 * It then checks the result field by field. After removeListener, a second update must leave
	 * the count at 1.
	 */
	private static void checkApi(CQGeoSearchService service, CQWebServiceApi api, CQWebServiceListener listener,
			AtomicInteger told) throws Exception {
		api.addListener(listener);
		service.handleDataUpdate(new CQFileParser().parse(STORE));
		assertEquals(1, told.get());
		CQCloudData store = api.getLatestSearchResult().getCloudData().get(0);
		assertEquals(201, store.getStoreId());
		assertEquals("Elm City Bakery", store.getStoreName());
		assertEquals("CRUMB", store.getRedeemCode());
		assertEquals(3, store.getUserPoints());
		assertEquals("New Haven", store.getCity());
		assertEquals(0.2, store.getDistance(), 0);
		assertEquals("Free muffin", store.getOfferInfoMap().get(0).getOffer());
		assertEquals(5, store.getOfferInfoMap().get(0).getPoints());
		api.removeListener(listener);
		service.handleDataUpdate(new CQFileParser().parse(STORE));
		assertEquals(1, told.get());
	}

	/**
	 * A listener stub that only counts how many times it is told of an update.
	 */
	private static CQWebServiceListener.Stub counter(final AtomicInteger told) {
		return new CQWebServiceListener.Stub() {
			@Override
			public void handleItemsUpdated() {
				told.incrementAndGet();
			}
		};
	}

	@Test
	public void inProcessCallsReachTheService() throws Exception {
		CQGeoSearchService service = Robolectric.buildService(CQGeoSearchService.class).create().get();
		IBinder binder = service.onBind(new Intent());
		// In the same process, asInterface returns the very binder the service gave out, so no
		// marshalling takes place.
		assertSame(binder, CQWebServiceApi.Stub.asInterface(binder));
		AtomicInteger told = new AtomicInteger();
		checkApi(service, CQWebServiceApi.Stub.asInterface(binder), counter(told), told);
	}

	@Test
	public void proxyCallsCrossTheBinderAndParcelTheResultWhole() throws Exception {
		CQGeoSearchService service = Robolectric.buildService(CQGeoSearchService.class).create().get();
		CQWebServiceApi api = CQWebServiceApi.Stub.asInterface(remote(service.onBind(new Intent())));
		// The proxy is a distinct object from the service's stub.
		assertNotSame(service.onBind(new Intent()), api);
		AtomicInteger told = new AtomicInteger();
		CQWebServiceListener listener = counter(told);
		// The listener's own Proxy reaches it too.
		CQWebServiceListener.Stub.asInterface(remote(listener.asBinder())).handleItemsUpdated();
		// getAndSet(0) resets the count, so checkApi's expectations start from zero.
		assertEquals(1, told.getAndSet(0));
		checkApi(service, api, listener, told);
	}
}
