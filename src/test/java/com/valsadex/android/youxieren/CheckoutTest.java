/*
 * Robolectric tests of the checkout, reached from a product screen's order button after login. The
 * helpers add goods, open the checkout, pass finished screens' results back by hand and submit the
 * order form. Each test then checks goods lines, totals, freight and deductions, and often that
 * the order list shows the amount placed. Prices match CatalogueTest (apple 12, pear 8, banana 6,
 * mango 20), and the 6 freight is dropped once the goods amount left after deductions reaches 50.
 */
package com.valsadex.android.youxieren;

import static com.valsadex.android.youxieren.CatalogueTest.num;
import static com.valsadex.android.youxieren.CatalogueTest.shop;
import static com.valsadex.android.youxieren.CatalogueTest.tap;
import static com.valsadex.android.youxieren.CatalogueTest.text;
import static com.valsadex.android.youxieren.CatalogueTest.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.valsadex.android.youxieren.activity.CheckOrderActivity;
import com.valsadex.android.youxieren.activity.ChooseRedpaperActivity;
import com.valsadex.android.youxieren.activity.CouPonActivity;
import com.valsadex.android.youxieren.activity.NewProductActivity;
import com.valsadex.android.youxieren.activity.OrderManagerActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.SuccessOrderActivity;
import com.valsadex.android.youxieren.activity.TypeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The checkout: its lines and totals, the order placed and listed, coupon, red paper, and back to the shop. */
@Config(qualifiers = "h1000dp") // the checkout's whole list (lines, form, coupon, red paper) laid out at once
public class CheckoutTest extends ShopTestCase {

	@Before
	public void fresh() {
		CatalogueTest.emptyCart();
		// Logging in first makes the order button open the checkout instead of LoginActivity.
		login();
	}

	/** Adds goods (title, count) on the shop's screen and opens the checkout its order button starts. */
	private static CheckOrderActivity order(Activity shop, Object... goods) {
		// goods alternates title and count, for example "红富士苹果", 1, "砀山梨", 2.
		for (int i = 0; i < goods.length; i += 2) {
			tap(shop, R.id.lv_right, (String) goods[i], R.id.rl_add, (Integer) goods[i + 1]);
		}
		click(shop, R.id.btn_submit);
		return open(CheckOrderActivity.class, nextStarted(shop));
	}

	/** Hands the result of a closed screen back to the screen that started it. */
	private static void answer(Activity caller, Activity screen) {
		assertTrue(screen.isFinishing());
		// Checks that the screen has closed, then passes its result code and Intent to the caller
		// through receiveResult, which reaches the caller's onActivityResult.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void submit(CheckOrderActivity checkout) {
		((EditText) checkout.findViewById(R.id.et_person)).setText("张三");
		((EditText) checkout.findViewById(R.id.et_address)).setText("阳光小区3幢201");
		// The phone field comes pre-filled with the logged-in number.
		assertEquals(TEL, text(checkout, R.id.et_tel));
		click(checkout, R.id.btn_submit);
		waitUntil(checkout::isFinishing);
		// A successful submit closes the checkout and starts SuccessOrderActivity.
		assertEquals(SuccessOrderActivity.class.getName(), nextStarted(checkout).getComponent().getClassName());
		assertTrue(checkout.isFinishing());
	}

	private static CouPonActivity coupon(CheckOrderActivity checkout, String code) {
		click(checkout, R.id.ll_coupon);
		CouPonActivity coupon = open(CouPonActivity.class, nextStarted(checkout));
		EditText field = coupon.findViewById(R.id.et_coupon);
		// Gives the coupon screen a focused view, the field itself, before the code is typed.
		shadowOf(coupon).setCurrentFocus(field);
		field.setText(code);
		click(coupon, R.id.ll_ok);
		return coupon;
	}

	@Test
	public void orderPlacedAtTheCheckoutIsListed() {
		CheckOrderActivity checkout = order(shop(ProductActivity.class, 0, 0), "红富士苹果", 1, "砀山梨", 2);
		assertEquals("1", num(checkout, R.id.lv_order, "红富士苹果"));
		assertEquals("2", num(checkout, R.id.lv_order, "砀山梨"));
		assertEquals("3", text(checkout, R.id.tv_count));
		assertEquals("28元", text(checkout, R.id.tv_total_price));
		assertEquals("6元", text(checkout, R.id.tv_freightcost));
		// 1 apple and 2 pears give 12 + 16 = 28, below 50, so adding 6 freight makes 34.
		assertEquals("34元", text(checkout, R.id.tv_real_total_price));
		submit(checkout);

		OrderManagerActivity orders = open(OrderManagerActivity.class);
		waitForText(orders, "￥34");
	}

	@Test
	public void closingTheCheckoutBringsTheShopsCountsInStep() {
		ProductActivity shop = shop(ProductActivity.class, 0, 0);
		CheckOrderActivity checkout = order(shop, "红富士苹果", 1, "砀山梨", 1);
		tap(checkout, R.id.lv_order, "砀山梨", R.id.ll_sub, 1);
		// The list's count drops to 3 once the pear's line is gone.
		waitUntil(() -> ((ListView) checkout.findViewById(R.id.lv_order)).getAdapter().getCount() == 3);
		assertEquals("1", text(checkout, R.id.tv_count));
		assertEquals("12元", text(checkout, R.id.tv_total_price));
		// One apple: 12 plus 6 freight makes 18.
		assertEquals("18元", text(checkout, R.id.tv_real_total_price));

		click(checkout, R.id.ll_back);
		answer(shop, checkout);
		// Leaving the checkout sends the changed cart back, and the shop shows 1 unit, ￥12 and 6元.
		assertEquals("1", text(shop, R.id.tv_cart_num));
		assertEquals("￥12", total(shop));
		assertEquals("6元", text(shop, R.id.tv_freight));
		assertEquals("0", num(shop, R.id.lv_right, "砀山梨"));
	}

	@Test
	public void couponCutsTheTotalOnlyFromItsThreshold() {
		CheckOrderActivity checkout = order(shop(ProductActivity.class, 0, 0), "红富士苹果", 2, "砀山梨", 1);
		// 2 apples and a pear give 24 + 8 = 32, plus 6 freight is 38.
		assertEquals("38元", text(checkout, R.id.tv_real_total_price));

		CouPonActivity coupon = coupon(checkout, "nope");
		waitForToast("优惠码无效");
		// An unknown code is refused with a toast, and the coupon screen stays open.
		assertFalse(coupon.isFinishing());

		coupon = coupon(checkout, "save10");
		waitUntil(coupon::isFinishing);
		// The coupon screen accepts this code and returns it upper-cased, but the checkout refuses
		// it for this order and keeps the total at 38.
		assertEquals("SAVE10", shadowOf(coupon).getResultIntent().getStringExtra("coupon"));
		answer(checkout, coupon);
		assertEquals("未达到优惠券使用条件！", ShadowToast.getTextOfLatestToast());
		assertEquals("38元", text(checkout, R.id.tv_real_total_price));

		coupon = coupon(checkout, "fresh5");
		waitUntil(coupon::isFinishing);
		answer(checkout, coupon);
		assertEquals("FRESH5（满20减5元）", text(checkout, R.id.tv_coupon_value));
		// FRESH5 takes 5 off orders of 20 or more: 32 - 5 + 6 = 33.
		assertEquals("33元", text(checkout, R.id.tv_real_total_price));
	}

	@Test
	public void redPaperPickedAtTheCheckoutGoesWithTheOrder() {
		CheckOrderActivity checkout = order(shop(ProductActivity.class, 0, 0), "红富士苹果", 2, "砀山梨", 1);
		click(checkout, R.id.ll_redpaper);
		ChooseRedpaperActivity chooser = open(ChooseRedpaperActivity.class, nextStarted(checkout));
		waitForText(chooser, "新人津贴");
		waitForText(chooser, "过期津贴");
		pick(chooser, 1);
		// Row 1's red paper cannot be used here, so a toast appears and the chooser stays open.
		assertEquals("您未达到使用该优惠券的使用条件!", ShadowToast.getTextOfLatestToast());
		assertFalse(chooser.isFinishing());
		pick(chooser, 0);
		answer(checkout, chooser);
		assertEquals("5元（仅抵扣商品金额）", text(checkout, R.id.tv_redpaper_value));
		// The 5 comes off the goods only: 32 - 5 = 27, plus 6 freight makes 33.
		assertEquals("33元", text(checkout, R.id.tv_real_total_price));
		submit(checkout);

		waitForText(open(OrderManagerActivity.class), "￥33");
		chooser = open(ChooseRedpaperActivity.class);
		waitForText(chooser, "新人津贴");
		pick(chooser, 0);
		// Once used on an order, the same red paper is refused.
		assertEquals("您未达到使用该优惠券的使用条件!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freightFollowsTheRedPaperAndTheCouponIntoTheOrder() {
		CheckOrderActivity checkout = order(shop(ProductActivity.class, 0, 0), "红富士苹果", 4, "砀山梨", 1);
		click(checkout, R.id.ll_redpaper);
		ChooseRedpaperActivity chooser = open(ChooseRedpaperActivity.class, nextStarted(checkout));
		waitForText(chooser, "新人津贴");
		pick(chooser, 0);
		answer(checkout, chooser);
		// 4 apples and a pear make 56; less the 5 red paper that is 51, still at least 50, so
		// freight is 0.
		assertEquals("51元", text(checkout, R.id.tv_real_total_price));
		assertEquals("0元", text(checkout, R.id.tv_freightcost));
		tap(checkout, R.id.lv_order, "红富士苹果", R.id.ll_sub, 1);
		assertEquals("45元", text(checkout, R.id.tv_real_total_price));
		// One apple fewer gives 44 - 5 = 39, under 50, so the total is 39 + 6 = 45.
		assertEquals("6元", text(checkout, R.id.tv_freightcost));
		tap(checkout, R.id.lv_order, "红富士苹果", R.id.ll_add, 1);

		CouPonActivity coupon = coupon(checkout, "fresh5");
		waitUntil(coupon::isFinishing);
		answer(checkout, coupon);
		assertEquals("52元", text(checkout, R.id.tv_real_total_price));
		// Both deductions give 56 - 5 - 5 = 46, under 50, so freight is charged and the total is
		// 52.
		assertEquals("6元", text(checkout, R.id.tv_freightcost));
		submit(checkout);
		waitForText(open(OrderManagerActivity.class), "￥52");
	}

	@Test
	public void editedAddressGoesWithTheOrder() {
		TypeActivity.address = "湖畔花园5幢101(上次使用)";
		CheckOrderActivity checkout = order(shop(ProductActivity.class, 0, 0), "红富士苹果", 1);
		// The marker appended to the last-used address does not appear in the field.
		assertEquals("湖畔花园5幢101", text(checkout, R.id.et_address));
		((EditText) checkout.findViewById(R.id.et_person)).setText("张三");
		((EditText) checkout.findViewById(R.id.et_address)).setText("湖畔花园6幢606");
		click(checkout, R.id.btn_submit);
		waitUntil(checkout::isFinishing);
		// The order list shows the edited address, not the pre-filled one.
		waitForText(open(OrderManagerActivity.class), "湖畔花园6幢606");
	}

	private static void pick(ChooseRedpaperActivity chooser, int position) {
		ListView list = chooser.findViewById(R.id.lv_redpaper);
		// Clicks a row by building its view from the adapter, the same way AddressTest's tapRow
		// does.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void newProductScreensCartReachesTheCheckoutAndFreightIsFreeFromTheThreshold() {
		NewProductActivity shop = shop(NewProductActivity.class, 0, 1);
		CheckOrderActivity checkout = order(shop, "芒果", 1, "香蕉", 6);
		assertEquals("1", num(checkout, R.id.lv_order, "芒果"));
		assertEquals("6", num(checkout, R.id.lv_order, "香蕉"));
		assertEquals("56元", text(checkout, R.id.tv_total_price));
		tap(checkout, R.id.lv_order, "香蕉", R.id.ll_sub, 1);
		// 1 mango and 6 bananas give 20 + 36 = 56; one banana fewer is exactly 50, and freight is
		// already free at 50.
		assertEquals("50元", text(checkout, R.id.tv_real_total_price));
		assertEquals("0元", text(checkout, R.id.tv_freightcost));

		click(checkout, R.id.ll_back);
		answer(shop, checkout);
		// Back in the shop, the counts follow the checkout: 5 bananas at 50 keep freight free, and
		// one more removal makes 44 and brings freight back.
		assertEquals("5", num(shop, R.id.lv_right, "香蕉"));
		assertEquals("0元", text(shop, R.id.tv_freight));
		tap(shop, R.id.lv_right, "香蕉", R.id.rl_sub, 1);
		assertEquals("6元", text(shop, R.id.tv_freight));
	}
}
