/*
 * Checks the points exchange, the profile form and the address entry, mostly against the stub
 * server. openPoints waits until the balance label shows an exact value, so each step knows the
 * server's reply has arrived. In these tests TEL starts at 2500 points, and an exchange lowers the
 * balance seen when the screen is next opened. Exchange input is checked locally first and then
 * against the balance on the server, and the profile is checked both by its own messages and by
 * the server's refusal.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.valsadex.android.youxieren.activity.IntegralActivity;
import com.valsadex.android.youxieren.activity.IntegralBillActivity;
import com.valsadex.android.youxieren.activity.PersonalActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.SearchAddressActivity;
import com.valsadex.android.youxieren.activity.SuccessActivity;
import com.valsadex.android.youxieren.activity.TypeActivity;
import com.valsadex.android.youxieren.util.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The older screens for points, the profile and the address entry. */
public class PointsAndProfileTest extends ShopTestCase {

	private static IntegralActivity openPoints(String balance) {
		IntegralActivity points = open(IntegralActivity.class);
		TextView shown = points.findViewById(R.id.tv_integral);
		// Waiting for an exact value, not just some text, keeps a balance from before an exchange
		// from ending the wait.
		waitUntil(() -> balance.equals(shown.getText().toString()));
		return points;
	}

	private static void exchange(IntegralActivity points, String point) {
		((EditText) points.findViewById(R.id.et_integral)).setText(point);
		click(points, R.id.btn_submit);
	}

	@Test
	public void exchangedPointsLeaveTheBalanceAndShowInTheBill() {
		login();
		IntegralActivity points = openPoints("2500");
		assertTrue(texts(points).contains("满1000分可兑换10元津贴"));
		// 2000 is a multiple of 1000 and within 2500, so the exchange succeeds and leaves 500.
		exchange(points, "2000");
		waitUntil(points::isFinishing);
		Intent success = nextStarted(points);
		assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
		open(SuccessActivity.class, success);

		IntegralActivity again = openPoints("500");
		click(again, R.id.tv_integral_bill);
		IntegralBillActivity bill = open(IntegralBillActivity.class, nextStarted(again));
		waitForText(bill, "-2000");
		// The bill lists both the 2500 credited and the 2000 spent.
		assertTrue(texts(bill).contains("积分兑换") && texts(bill).contains("+2500"));
	}

	@Test
	public void exchangeTakesOnlyMultiplesOf1000WithinTheBalance() {
		login();
		IntegralActivity points = openPoints("2500");
		// 1500 is not a multiple, 0 is refused with the same message although it divides evenly,
		// and a value too large for an int still gets that message rather than an error.
		String[][] cases = { { "", "请输入积分！" }, { "1500", "请输入1000的整数倍！" }, { "0", "请输入1000的整数倍！" },
				{ "99999999999", "请输入1000的整数倍！" } };
		for (String[] c : cases) {
			exchange(points, c[0]);
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		// 3000 passes the local checks but exceeds the 2500 balance, so only the server refuses it
		// and the balance stays the same.
		exchange(points, "3000");
		waitForToast("积分不足");
		assertFalse(points.isFinishing());
		assertEquals("2500", openPoints("2500").<TextView>findViewById(R.id.tv_integral).getText().toString());
	}

	@Test
	public void profileShowsTheUserAndTheServersRegistrationTimeAndSaves() {
		login();
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
		// Name and address are read from these preferences, and the registration time from
		// Constant once ProductActivity has loaded it.
		user.edit().putString("name", "张三").putString("address", "阳光小区3幢201").commit();
		Constant.reg_time = "";
		open(ProductActivity.class);
		waitUntil(() -> "2015-01-01".equals(Constant.reg_time));

		PersonalActivity profile = open(PersonalActivity.class);
		assertEquals("张三\n" + TEL + "\n阳光小区3幢201\n2015-01-01",
				String.join("\n", text(profile, R.id.edit_person), text(profile, R.id.edit_phone),
						text(profile, R.id.edit_address), text(profile, R.id.tv_time)));
		((EditText) profile.findViewById(R.id.edit_address)).setText("湖畔花园1幢101");
		// Saving writes the new address back to the same preferences.
		click(profile, R.id.btn_update);
		waitUntil(profile::isFinishing);
		assertEquals("湖畔花园1幢101", user.getString("address", ""));
	}

	@Test
	public void profileChecksItsFormAndTellsWhenTheServerRefuses() {
		String[][] cases = { { "", TEL, "地址", "请填写联系人!" }, { "张三", "", "地址", "请填写联系电话" },
				{ "张三", TEL, "", "请填写联系地址！" } };
		// No login is done in this test, and the valid form below still gets the failure toast.
		PersonalActivity profile = open(PersonalActivity.class);
		int[] fields = { R.id.edit_person, R.id.edit_phone, R.id.edit_address };
		for (String[] c : cases) {
			for (int i = 0; i < fields.length; i++) {
				((EditText) profile.findViewById(fields[i])).setText(c[i]);
			}
			click(profile, R.id.btn_update);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		((EditText) profile.findViewById(R.id.edit_address)).setText("地址");
		click(profile, R.id.btn_update);
		waitForToast("更新失败!");
		assertFalse(profile.isFinishing());
	}

	@Test
	public void addressEntryOpensTheCategoriesForThatAddress() {
		SearchAddressActivity search = open(SearchAddressActivity.class);
		((EditText) search.findViewById(R.id.edit_address)).setText("湖畔花园");
		click(search, R.id.ll_ok);
		Intent next = nextStarted(search);
		assertEquals(TypeActivity.class.getName(), next.getComponent().getClassName());
		open(TypeActivity.class, next);
		// The typed address ends up in TypeActivity's static field.
		assertEquals("湖畔花园", TypeActivity.address);
	}

	/**
	 * Reads a view's text as a String for the joined comparison in the profile test.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
