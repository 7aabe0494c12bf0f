/*
 * Tests the categories screen and the goods detail screen, using the cart helpers of
 * CatalogueTest. The cart lives in ProductActivity's static listCart, totalPrice and cartNum. Each
 * test empties the cart first and expects those values to carry over between screens. The
 * categories screen must read them again whenever it comes back to the front.
 */
package com.valsadex.android.youxieren;

import static com.valsadex.android.youxieren.CatalogueTest.num;
import static com.valsadex.android.youxieren.CatalogueTest.shop;
import static com.valsadex.android.youxieren.CatalogueTest.tap;
import static com.valsadex.android.youxieren.CatalogueTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valsadex.android.youxieren.activity.CheckOrderActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.ProductDetailActivity;
import com.valsadex.android.youxieren.activity.TypeActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The older categories screen and the goods detail. */
public class TypeAndDetailTest extends ShopTestCase {

	@Before
	public void fresh() {
		// The cart is static, so without this a previous test's goods would still be in it.
		CatalogueTest.emptyCart();
		login();
	}

	@Test
	public void typeScreenListsTheCategoriesShowsTheCartAndOpensTheShop() {
		// Fills the static cart by hand, as one line of goods_id and num with count 3 and total
		// 36. The categories screen must show these values as they are.
		HashMap<String, Object> line = new HashMap<String, Object>();
		line.put("goods_id", "101");
		line.put("num", "3");
		ProductActivity.listCart.add(line);
		ProductActivity.totalPrice = 36;
		ProductActivity.cartNum = 3;
		ActivityController<TypeActivity> controller = Robolectric.buildActivity(TypeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TypeActivity.class).putExtra("address", "阳光小区3幢201")).setup();
		TypeActivity type = controller.get();
		waitForText(type, "蔬菜");
		assertTrue(texts(type).contains("当季鲜果，产地直送"));
		assertEquals("3", text(type, R.id.tv_count));
		assertEquals("36元", text(type, R.id.total_price));

		ListView list = type.findViewById(R.id.lv_type);
		// For row 1 the stub server answers left "2", its position plus one. The shop is expected
		// to get "2" as its id extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent shop = nextStarted(type);
		assertEquals(ProductActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("2", shop.getStringExtra("id"));
		click(type, R.id.ll_submit);
		assertEquals(CheckOrderActivity.class.getName(), nextStarted(type).getComponent().getClassName());

		CatalogueTest.emptyCart();
		// Empties the cart, then cycles the screen through pause, stop, restart, start and resume.
		// The count and total must then drop to 0.
		controller.pause().stop().restart().start().resume();
		assertEquals("0", text(type, R.id.tv_count));
		assertEquals("0元", text(type, R.id.total_price));
		click(type, R.id.ll_submit);
		// With an empty cart, submitting is refused with a toast and checkout does not open.
		assertEquals("您还没有选购商品！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cartOutlivesTheShopScreenAcrossCategories() {
		ActivityController<TypeActivity> controller = Robolectric.buildActivity(TypeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TypeActivity.class).putExtra("address", "湖畔花园5幢")).setup();
		TypeActivity type = controller.get();
		waitForText(type, "蔬菜");
		ListView list = type.findViewById(R.id.lv_type);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ActivityController<ProductActivity> first = Robolectric.buildActivity(ProductActivity.class, nextStarted(type)).setup();
		tap(shop(first.get(), 1, 0), R.id.lv_right, "小白菜", R.id.rl_add, 2);
		tap(first.get(), R.id.lv_right, "菠菜", R.id.rl_add, 1);
		// Two of one vegetable and one of another are added, then the shop screen is destroyed.
		// The cart must outlive it: count 3 and total 11 on the categories screen and at checkout.
		first.pause().stop().destroy();
		controller.pause().stop().restart().start().resume();
		assertEquals("3", text(type, R.id.tv_count));
		assertEquals("11元", text(type, R.id.total_price));
		click(type, R.id.ll_submit);
		CheckOrderActivity checkout = open(CheckOrderActivity.class, nextStarted(type));
		assertEquals("2", num(checkout, R.id.lv_order, "小白菜"));
		assertEquals("1", num(checkout, R.id.lv_order, "菠菜"));
		assertEquals("11元", text(checkout, R.id.tv_total_price));

		// A second shop screen for the same category must show the counts already in the cart.
		// After one apple is added and the screen pauses, there must be three lines and a total of
		// 23, so the apple adds 12 to the earlier 11.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ActivityController<ProductActivity> second = Robolectric.buildActivity(ProductActivity.class, nextStarted(type)).setup();
		shop(second.get(), 1, 0);
		assertEquals("2", num(second.get(), R.id.lv_right, "小白菜"));
		assertEquals("1", num(second.get(), R.id.lv_right, "菠菜"));
		assertEquals("3", text(second.get(), R.id.tv_cart_num));
		tap(shop(second.get(), 0, 0), R.id.lv_right, "红富士苹果", R.id.rl_add, 1);
		second.pause();
		assertEquals(3, ProductActivity.listCart.size());
		assertEquals(23, ProductActivity.totalPrice);
	}

	@Test
	public void goodsDetailShowsTheGoodsAndCountsOnBack() {
		// Opened with goods 104 and a starting count of 1 in the extras.
		ProductDetailActivity detail = open(ProductDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("goods_id", "104").putExtra("num", "1"));
		waitForText(detail, "芒果");
		assertEquals("￥20", text(detail, R.id.tv_price));
		assertEquals("斤", text(detail, R.id.tv_unit));
		assertEquals("广西芒果，果肉细腻。", text(detail, R.id.tv_content));
		assertEquals("1", text(detail, R.id.tv_num));
		// Two taps down from 1 must leave 0, so the count does not go below zero. Two taps up then
		// give 2.
		click(detail, R.id.rl_sub);
		click(detail, R.id.rl_sub);
		assertEquals("0", text(detail, R.id.tv_num));
		click(detail, R.id.rl_add);
		click(detail, R.id.rl_add);
		assertEquals("2", text(detail, R.id.tv_num));

		// Going back must finish the screen with result code 3 and leave the final count, 2, in
		// the static ProductDetailActivity.num.
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		assertEquals(3, shadowOf(detail).getResultCode());
		assertEquals(2, ProductDetailActivity.num);
	}

	@Test
	public void goodsDetailShowsTheServersRefusal() {
		// The test relies on 999 not being a goods id in the stub data. get_goods_detail then
		// answers success 0 with 商品不存在, which the screen is expected to toast.
		open(ProductDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
				.putExtra("goods_id", "999").putExtra("num", "0"));
		waitForToast("商品不存在");
	}
}
