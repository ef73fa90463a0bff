package com.garrotor.droid.lockerroom.v2.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;

import com.garrotor.capi.HttpClientTestRunner;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.paywall.wehco.WehcoPaywallHandler;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpClientTestRunner.class)
public class PaywallUtilsTest {
	private static final int DEV_DISABLE_PAYWALL = 0x7f7ffff0;

	@Test
	public void unknownVendorFallsBackToDefaultThatAllowsEverything() throws Exception {
		PaywallHandler handler = PaywallTests.handler("paywall", "acme, premium=1, free=5");
		assertTrue(handler instanceof DefaultPaywallHandler);
		assertFalse(PaywallUtils.isPaywallConfigured());
		PaywallTests.Events events = new PaywallTests.Events();
		handler.authorizeContent(PaywallTests.block(42), PaywallTests.articles().get(0), events);
		handler.login(events);
		assertEquals("[authorized, login]", events.list.toString());
		assertNull(handler.getLoginIntent());
		assertNull(PaywallTests.logOutFromSettings());
	}

	@Test
	public void vendorWithoutItsSettingsFallsBackToDefault() throws Exception {
		PaywallHandler handler = PaywallTests.handler("paywall", "Syncronex, premium=1", "syncronex_authorize_url", "http://127.0.0.1:9/authorize");
		assertTrue(handler instanceof DefaultPaywallHandler);
		assertFalse(PaywallUtils.isPaywallConfigured());
		assertTrue(PaywallUtils.getHandleIsPremium());
	}

	@Test
	public void developerSwitchDisablesAConfiguredPaywall() throws Exception {
		String[] wehco = {"paywall", "wehco", "wehco_authentication_url", "http://127.0.0.1:9/verify", "wehco_registration_url",
				"http://127.0.0.1:9/register", "wehco_pub_group", "democrat_gazette", "wehco_free_page_views", "2"};
		assertTrue(PaywallTests.handler(wehco) instanceof WehcoPaywallHandler);
		assertTrue(PaywallUtils.isPaywallConfigured());
		developerSwitch(true);
		assertTrue(PaywallUtils.createPaywallHandler() instanceof DefaultPaywallHandler);
		assertFalse(PaywallUtils.isPaywallConfigured());
		assertNull(PaywallTests.logOutFromSettings());
	}

	/** Sets the app's dev_disable_paywall bool, as a build's resources would. */
	private static void developerSwitch(final boolean on) throws Exception {
		final Resources app = VerveApplication.getInstance().getResources();
		@SuppressWarnings("deprecation")
		Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String packageName) {
				return "dev_disable_paywall".equals(name) && "bool".equals(type) ? DEV_DISABLE_PAYWALL : super.getIdentifier(name, type, packageName);
			}

			@Override
			public boolean getBoolean(int id) {
				return id == DEV_DISABLE_PAYWALL ? on : super.getBoolean(id);
			}
		};
		Object base = ((ContextWrapper) VerveApplication.getInstance()).getBaseContext();
		Method set = base.getClass().getDeclaredMethod("setResources", Resources.class);
		set.setAccessible(true);
		set.invoke(base, resources);
	}
}
