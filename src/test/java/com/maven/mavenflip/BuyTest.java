/*
 * Drives the paid issue 1003 from the newsstand to its detail button, with a billing service set
 * through AppRun.billing before the newsstand binds it. paidIssue does this shared setup and
 * clicks the price button. One test passes the base BillingServiceStandIn; after the click no
 * purchase screen starts and the issue stays locked. The other passes Paid, whose buy intent is
 * launched for result and whose result goes back through onActivityResult to mark the issue
 * bought, reopen it and download it. After each test, LoginTest's settle runs.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingServiceStandIn;
import com.maven.mavenflip.model.Issue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A paid issue through Play billing (openIssueBuy / onActivityResult). */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	/** Test-only billing that sells: a buy intent for every sku. */
	static class Paid extends BillingServiceStandIn {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	/**
	 * Borrows LoginTest's per-test cleanup, so each test here ends the same way as the login
	 * tests.
	 */
	@After
	public void settle() {
		new LoginTest().settle();
	}

	/** The newsstand binds the billing service as the app's start does; then the paid issue's detail. */
	private IssueDetailActivity paidIssue(BillingServiceStandIn billing) {
		// The billing service must be set before the newsstand is built, because the newsstand
		// binds it during setup; the short idle lets the binding arrive so mService is set.
		AppRun.billing(billing);
		AppRun.synced();
		Robolectric.buildActivity(NewsStandActivity.class).setup();
		AppRun.idleFor(10);
		assertTrue(AppRun.app().mService != null);
		// Before the click, issue 1003's button shows its price rather than a download label.
		IssueDetailActivity d = LoginTest.detail(LoginTest.issue("1003"));
		assertEquals("R$ 9,90", LoginTest.button(d));
		d.findViewById(R.id.button).performClick();
		AppRun.idleFor(10);
		return d;
	}

	@Test
	public void unpaidAnswerKeepsPaidIssueLocked() {
		IssueDetailActivity d = paidIssue(new BillingServiceStandIn());
		// With the base billing answer, no purchase screen is started, neither as an intent sender
		// for result nor as a plain activity.
		assertNull(shadowOf(d).getLastIntentSenderRequest());
		assertNull(shadowOf(d).getNextStartedActivity());
		Issue i = LoginTest.issue("1003");
		assertEquals(0, i.getBuy());
		assertEquals(0, i.getDownloadStatus());
		assertEquals("R$ 9,90", LoginTest.button(d));
	}

	@Test
	public void purchaseResultMarksIssueBoughtAndOpensIt() {
		IssueDetailActivity d = paidIssue(new Paid());
		ShadowActivity.IntentSenderRequest buy = shadowOf(d).getLastIntentSenderRequest();
		// The detail launches the purchase with request code 1001, and the result below is
		// delivered with that same code.
		assertEquals(1001, buy.requestCode);
		// The purchase data names the sku stored for issue 1003; delivering it sets that issue's
		// buy flag to 1 and opens a new detail.
		shadowOf(d).callOnActivityResult(1001, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"rev_pago_1\"}"));
		assertEquals(1, LoginTest.issue("1003").getBuy());
		Activity opened = AppRun.next(d);
		assertTrue(opened instanceof IssueDetailActivity);
		// Once the issue is bought, the reopened detail offers the download label; the click
		// queues the download at status 10 or later, and the test then waits for 30, the completed
		// status.
		assertEquals(opened.getString(R.string.download), LoginTest.button(opened));
		opened.findViewById(R.id.button).performClick();
		assertTrue(LoginTest.issue("1003").getDownloadStatus() >= 10);
		AppRun.until(() -> LoginTest.issue("1003").getDownloadStatus() == 30, 30000);
	}
}
