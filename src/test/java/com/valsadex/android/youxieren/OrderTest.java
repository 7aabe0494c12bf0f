/*
 * Covers the order flow against the stub server: listing, paying through WebAlipayActivity, order
 * details, the older order list, the success screens and the bottom tabs. Most tests log in first,
 * since the lists show the logged-in user's orders, and they wait for server text before touching
 * views. SN is the serial number of the single order listed for TEL, and it travels as the
 * order_sn extra to the pay page and the detail.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsadex.android.youxieren.activity.CheckOrderActivity;
import com.valsadex.android.youxieren.activity.OrderActivity;
import com.valsadex.android.youxieren.activity.OrderDetailActivity;
import com.valsadex.android.youxieren.activity.OrderManagerActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.SuccessActivity;
import com.valsadex.android.youxieren.activity.SuccessOrderActivity;
import com.valsadex.android.youxieren.activity.TabhostActivity;
import com.valsadex.android.youxieren.activity.WebAlipayActivity;
import com.valsadex.android.youxieren.util.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderTest extends ShopTestCase {

	private static final String SN = "2015020100001";

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	@Test
	public void ordersArePaidThroughThePayPageAndOpenTheirDetail() {
		login();
		OrderManagerActivity orders = open(OrderManagerActivity.class);
		waitForText(orders, "￥32");
		assertTrue(texts(orders).contains("阳光小区3幢201\n待发货"));
		ListView list = orders.findViewById(R.id.lv_order);
		// The first row is taken straight from the adapter so its buttons can be clicked without
		// any scrolling or layout.
		View row = list.getAdapter().getView(0, null, list);

		row.findViewById(R.id.btn_pay).performClick();
		// Pay starts its activity only after some delay, hence the wait before reading the started
		// intent.
		waitUntil(() -> shadowOf(orders).peekNextStartedActivity() != null);
		Intent pay = nextStarted(orders);
		assertEquals(WebAlipayActivity.class.getName(), pay.getComponent().getClassName());
		WebAlipayActivity page = open(WebAlipayActivity.class, pay);
		// The pay page URL ends with the order serial number.
		assertEquals("http://api.orders.example/pay/page?order_sn=" + SN,
				shadowOf((WebView) page.findViewById(R.id.wv_zhuanti)).getLastLoadedUrl());
		assertEquals("支付订单", ((TextView) page.findViewById(R.id.tv_zhuanti)).getText().toString());
		// Back returns true and asks for confirmation instead of leaving, and nothing starts until
		// the positive button is pressed.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您即将离开支付页面回到首页!", shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(page).getNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click before the test checks that ProductActivity was
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ProductActivity.class.getName(), nextStarted(page).getComponent().getClassName());
		assertTrue(page.isFinishing());

		// The same row also opens the detail, whose order number appears once the stub answers.
		row.findViewById(R.id.rl_order).performClick();
		OrderDetailActivity detail = open(OrderDetailActivity.class, nextStarted(orders));
		waitForText(detail, "订单号：" + SN);
		String shown = texts(detail);
		for (String s : new String[] { "状态：待发货", "地址：阳光小区3幢201", "金额：￥32", "下单时间：2015-02-01 10:00",
				"红富士苹果 x1  ￥12", "香蕉 x1  ￥6", "砀山梨 x1  ￥8" }) {
			// Each expected field must be followed by a line break, so a longer value that merely
			// starts the same way fails.
			assertTrue(s, shown.contains(s + "\n"));
		}
	}

	@Test
	public void unknownOrderShowsTheServersMessage() {
		login();
		// The stub does not know this order number, so its message is shown as a toast and the
		// serial field stays empty.
		OrderDetailActivity detail = open(OrderDetailActivity.class, intent(OrderDetailActivity.class).putExtra("order_sn", "2099"));
		waitForToast("订单不存在");
		assertEquals("", ((TextView) detail.findViewById(R.id.tv_order_sn)).getText().toString());
	}

	@Test
	public void olderOrderListShowsTheLoggedInUsersOrders() {
		OrderActivity orders = open(OrderActivity.class);
		// Opened before login, so the first load must end with the empty-state image showing.
		waitUntil(() -> orders.findViewById(R.id.img_null).getVisibility() == View.VISIBLE);
		// an empty first load (not logged in yet) can be refreshed
		login();
		click(orders, R.id.tv_refresh);
		ListView list = orders.findViewById(R.id.lv_order);
		// Both conditions must hold: one order loaded and the list made visible in place of the
		// empty image.
		waitUntil(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE);
		list.getAdapter().getView(0, null, list).performClick();
		Intent detail = nextStarted(orders);
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The row passes both the serial and the price to the detail as extras.
		assertEquals(SN, detail.getStringExtra("order_sn"));
		assertEquals("32", detail.getStringExtra("price"));
	}

	@Test
	public void successScreensShowTheTipsAndGoOn() {
		// Tips come from the server when ProductActivity loads, and blanking them first means the
		// wait proves a fresh load.
		Constant.tips = "";
		open(ProductActivity.class);
		waitUntil(() -> Constant.tips.length() > 0);
		SuccessOrderActivity placed = open(SuccessOrderActivity.class);
		String tips = ((TextView) placed.findViewById(R.id.tv_remark)).getText().toString();
		assertTrue(tips, tips.startsWith("订单提交成功"));
		click(placed, R.id.btn_toOrder);
		assertEquals(TabhostActivity.class.getName(), nextStarted(placed).getComponent().getClassName());
		// With show set to "2", the button closes the screen instead of starting TabhostActivity.
		placed = open(SuccessOrderActivity.class, intent(SuccessOrderActivity.class).putExtra("show", "2"));
		click(placed, R.id.btn_toOrder);
		assertNull(shadowOf(placed).getNextStartedActivity());
		assertTrue(placed.isFinishing());

		// "{x}" is replaced by the day and time range chosen at checkout, joined with no space.
		Constant.tips = "预计{x}送达";
		CheckOrderActivity.timeLeft = "今天";
		CheckOrderActivity.timeRight = "10:00-12:00";
		SuccessActivity done = open(SuccessActivity.class);
		assertEquals("预计今天10:00-12:00送达", ((TextView) done.findViewById(R.id.tv_tips)).getText().toString());
		click(done, R.id.btn_toOrder);
		assertEquals(OrderManagerActivity.class.getName(), nextStarted(done).getComponent().getClassName());
	}

	@Test
	public void tabsSwitchByTheBottomRows() {
		// rl_01 to rl_03 select the main, order and myhome tabs, and the sequence ends back on
		// main.
		TabhostActivity tabs = open(TabhostActivity.class);
		assertEquals("main", tabs.getTabHost().getCurrentTabTag());
		click(tabs, R.id.rl_02);
		assertEquals("order", tabs.getTabHost().getCurrentTabTag());
		click(tabs, R.id.rl_03);
		assertEquals("myhome", tabs.getTabHost().getCurrentTabTag());
		click(tabs, R.id.rl_01);
		assertEquals("main", tabs.getTabHost().getCurrentTabTag());
	}
}
