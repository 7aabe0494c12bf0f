/*
 * Robolectric tests of the two product screens, using data the server returns. The helpers open a
 * screen, wait for the catalogue, pick a sub-category in the left menu, find a goods row by title
 * and tap its + or - button, then read the totals, counts and cart badge. The assertions imply
 * these prices: an apple (红富士苹果) costs 12, a pear (砀山梨) 8, a banana 6 and a mango 20. Freight is 6
 * below 50 and 0 at 56.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsadex.android.youxieren.activity.CheckOrderActivity;
import com.valsadex.android.youxieren.activity.ChooseAddressActivity;
import com.valsadex.android.youxieren.activity.CouPonActivity;
import com.valsadex.android.youxieren.activity.LoginActivity;
import com.valsadex.android.youxieren.activity.NewProductActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.TypeActivity;
import com.valsadex.android.youxieren.util.Constant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The product screen: catalogue, + and - per goods, badge, freight, the cart panel, the order button, the update check. */
public class CatalogueTest extends ShopTestCase {

	@Before
	public void fresh() {
		// The static cart fields outlive a single test, so each test starts with an empty cart.
		emptyCart();
	}

	/** The cart and the other static state the shop's screens share, as at a fresh start. */
	static void emptyCart() {
		// Each field is replaced or zeroed rather than cleared in place, so no list from an
		// earlier test is reused.
		ProductActivity.listCart = new ArrayList<HashMap<String, Object>>();
		ProductActivity.totalPrice = 0;
		ProductActivity.cartNum = 0;
		NewProductActivity.totalPrice = 0;
		CouPonActivity.price = "0";
		CouPonActivity.cut = "0";
		TypeActivity.address = TypeActivity.name = TypeActivity.tel = TypeActivity.remark = "";
		Constant.listRedpaperIndex = -1;
	}

	/** Opens a product screen, waits for its catalogue and taps a sub-category in the left menu. */
	static <T extends Activity> T shop(Class<T> type, int group, int child) {
		return shop(open(type), group, child);
	}

	static <T extends Activity> T shop(T shop, int group, int child) {
		// The 蔬菜 category appears once the catalogue has loaded, so it marks the screen as ready.
		waitForText(shop, "蔬菜");
		ExpandableListView left = shop.findViewById(R.id.lv_left);
		// The click needs the child's flat position in the expanded list, which is computed from
		// its packed group and child position.
		left.performItemClick(left.getExpandableListAdapter().getChildView(group, child, false, null, left),
				left.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// Runs the main-looper work the click posted, for 100 ms of simulated time, so the
		// right-hand list shows the chosen goods.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shop;
	}

	/** The shown row of the list whose title is this, once it is laid out. */
	static View row(Activity activity, int list, String title) {
		ListView listView = activity.findViewById(list);
		// Lets posted layout run before searching, because rows exist only once the list has laid
		// them out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A one-slot array, because the lambda cannot assign a local variable.
		View[] found = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < listView.getChildCount(); i++) {
				TextView text = listView.getChildAt(i).findViewById(R.id.tv_title);
				// Hidden rows are skipped, so a row that has the same title but is not shown
				// cannot be returned.
				if (text != null && text.isShown() && title.contentEquals(text.getText())) {
					found[0] = listView.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Taps a button (+ or -) of the row with this title. */
	static void tap(Activity activity, int list, String title, int button, int times) {
		for (int i = 0; i < times; i++) {
			// Looks the row up again before every tap, because the list may rebuild its rows after
			// each change and a view held from before could be stale.
			row(activity, list, title).findViewById(button).performClick();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The shop's total in its bottom bar (the goods rows have a tv_price too). */
	static String total(Activity shop) {
		// Searching inside rl_bottom avoids picking up a goods row's tv_price first.
		return ((TextView) shop.findViewById(R.id.rl_bottom).findViewById(R.id.tv_price)).getText().toString();
	}

	static String num(Activity activity, int list, String title) {
		return ((TextView) row(activity, list, title).findViewById(R.id.tv_num)).getText().toString();
	}

	@Test
	public void catalogueLoadsAndGoodsChangeTotalBadgeAndFreight() {
		// Stores a position in the same form LocationService uses, before the screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("gps", 0).edit()
				.putString("lat", "30.2741").putString("lng", "120.1551").commit();
		ProductActivity shop = shop(ProductActivity.class, 0, 0);
		String shown = texts(shop);
		for (String text : new String[] { "阳光小区", "今日鲜果", "水果", "苹果梨", "热带水果", "蔬菜", "叶菜", "根茎", "红富士苹果", "砀山梨" }) {
			assertTrue(text, shown.contains(text));
		}
		assertEquals("6元", text(shop, R.id.tv_freight));
		assertEquals("50", text(shop, R.id.tv_freight_info));
		assertEquals(View.GONE, shop.findViewById(R.id.rl_cart_num).getVisibility());

		// Minus on a goods line already at 0 keeps the line at 0 and the total at ￥0.
		tap(shop, R.id.lv_right, "砀山梨", R.id.rl_sub, 1);
		assertEquals("0", num(shop, R.id.lv_right, "砀山梨"));
		assertEquals("￥0", total(shop));

		tap(shop, R.id.lv_right, "红富士苹果", R.id.rl_add, 2);
		tap(shop, R.id.lv_right, "砀山梨", R.id.rl_add, 3);
		// 2 apples at 12 and 3 pears at 8 make 48, below 50, so freight stays at 6元.
		assertEquals("￥48", total(shop));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.rl_cart_num).getVisibility());
		assertEquals("5", text(shop, R.id.tv_cart_num));
		assertEquals("6元", text(shop, R.id.tv_freight));
		tap(shop, R.id.lv_right, "砀山梨", R.id.rl_add, 1);
		// One more pear gives 48 + 8 = 56, and freight drops to 0元.
		assertEquals("￥56", total(shop));
		assertEquals("6", text(shop, R.id.tv_cart_num));
		assertEquals("0元", text(shop, R.id.tv_freight));
		tap(shop, R.id.lv_right, "红富士苹果", R.id.rl_sub, 1);
		assertEquals("1", num(shop, R.id.lv_right, "红富士苹果"));
		// Back to 1 apple and 4 pears: 12 + 32 = 44, under 50, so freight returns.
		assertEquals("￥44", total(shop));
		assertEquals("6元", text(shop, R.id.tv_freight));
	}

	@Test
	public void cartPanelShowsTheChosenLinesAndSyncsBack() {
		ProductActivity shop = shop(ProductActivity.class, 0, 0);
		tap(shop, R.id.lv_right, "红富士苹果", R.id.rl_add, 1);
		tap(shop, R.id.lv_right, "砀山梨", R.id.rl_add, 1);
		click(shop, R.id.rl_btn_cart);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.rl_cart).getVisibility());
		assertEquals("1", num(shop, R.id.lv_cart, "红富士苹果"));
		assertEquals("1", num(shop, R.id.lv_cart, "砀山梨"));

		tap(shop, R.id.lv_cart, "红富士苹果", R.id.rl_add, 1);
		assertEquals("2", num(shop, R.id.lv_cart, "红富士苹果"));
		// 2 apples and a pear give 24 + 8 = 32, and the panel's own counter shows 3 units.
		assertEquals("￥32", total(shop));
		assertEquals("3", text(shop, R.id.tv_cart_num_down));
		tap(shop, R.id.lv_cart, "红富士苹果", R.id.rl_add, 2);
		// 4 apples and a pear make 56, which is free of freight; removing 2 apples brings back 32
		// and the 6元 freight.
		assertEquals("0元", text(shop, R.id.tv_freight));
		tap(shop, R.id.lv_cart, "红富士苹果", R.id.rl_sub, 2);
		assertEquals("6元", text(shop, R.id.tv_freight));
		tap(shop, R.id.lv_cart, "砀山梨", R.id.rl_sub, 1);
		// Taking the pear to 0 removes its line from the panel, leaving apples worth 24.
		waitUntil(() -> ((ListView) shop.findViewById(R.id.lv_cart)).getCount() == 1);
		assertEquals("￥24", total(shop));

		click(shop, R.id.rl_btn_cart_down);
		assertEquals(View.GONE, shop.findViewById(R.id.rl_cart).getVisibility());
		// Closing the panel copies the cart's counts back into the goods list and the badge.
		assertEquals("2", num(shop, R.id.lv_right, "红富士苹果"));
		assertEquals("0", num(shop, R.id.lv_right, "砀山梨"));
		assertEquals("2", text(shop, R.id.tv_cart_num));

		// taking out the last line closes the panel and empties the goods list's counts
		click(shop, R.id.rl_btn_cart);
		tap(shop, R.id.lv_cart, "红富士苹果", R.id.rl_sub, 2);
		assertEquals(View.GONE, shop.findViewById(R.id.rl_cart).getVisibility());
		assertEquals("0", num(shop, R.id.lv_right, "红富士苹果"));
		assertEquals(View.GONE, shop.findViewById(R.id.rl_cart_num).getVisibility());
		assertEquals("￥0", total(shop));
	}

	@Test
	public void newProductCartPanelChangesTheTotalAndCountsUnits() {
		NewProductActivity shop = shop(NewProductActivity.class, 0, 1);
		tap(shop, R.id.lv_right, "香蕉", R.id.rl_add, 2);
		click(shop, R.id.rl_btn_cart);
		tap(shop, R.id.lv_cart, "香蕉", R.id.rl_add, 1);
		// This screen writes its total with a trailing 元: 3 bananas at 6 make ￥18元.
		assertEquals("￥18元", total(shop));
		click(shop, R.id.rl_btn_cart_down);
		assertEquals("3", text(shop, R.id.tv_cart_num));
		assertEquals("3", num(shop, R.id.lv_right, "香蕉"));

		click(shop, R.id.rl_btn_cart);
		tap(shop, R.id.lv_cart, "香蕉", R.id.rl_sub, 3);
		assertEquals(View.GONE, shop.findViewById(R.id.rl_cart).getVisibility());
		assertEquals("0", num(shop, R.id.lv_right, "香蕉"));
		assertEquals("￥0元", total(shop));
	}

	@Test
	public void catalogueReloadedForAnAddressIsShownOnce() {
		for (Class<? extends Activity> type : List.of(ProductActivity.class, NewProductActivity.class)) {
			emptyCart();
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			Activity shop = shop(screen.get(), 0, 0);
			tap(shop, R.id.lv_right, "红富士苹果", R.id.rl_add, 1);
			Intent addressPage = new Intent(shop, ChooseAddressActivity.class);
			shop.startActivityForResult(addressPage, 2);
			screen.pause();
			// Simulates ChooseAddressActivity returning an address for request code 2; on resume
			// the screen reloads its catalogue behind a loading dialog.
			shadowOf(shop).receiveResult(addressPage, Activity.RESULT_OK, new Intent().putExtra("address", "阳光小区"));
			screen.resume();
			Dialog loading = ShadowDialog.getLatestDialog();
			waitUntil(() -> !loading.isShowing());
			ExpandableListView left = shop.findViewById(R.id.lv_left);
			// The reload must not add a second header to the left menu, and the two delivery-time
			// lists must stay the same size.
			assertEquals(1, left.getHeaderViewsCount());
			assertEquals(Constant.sp_time_list.size(), Constant.sp_time_list_child.size());
			shop(shop, 0, 0);
			tap(shop, R.id.lv_right, "红富士苹果", R.id.rl_add, 1);
			click(shop, R.id.rl_btn_cart);
			// After the reload, adding the apple again still leaves a single cart line.
			assertEquals(1, ((ListView) shop.findViewById(R.id.lv_cart)).getCount());
		}
	}

	@Test
	public void orderButtonAsksForGoodsThenLoginThenOpensTheCheckout() {
		ProductActivity shop = shop(ProductActivity.class, 0, 0);
		click(shop, R.id.btn_submit);
		// With nothing chosen, the button shows a toast and starts no screen.
		assertEquals("您还没有选购商品!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shop).getNextStartedActivity());

		tap(shop, R.id.lv_right, "红富士苹果", R.id.rl_add, 1);
		click(shop, R.id.btn_submit);
		Intent login = nextStarted(shop);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// When not logged in, the button opens LoginActivity with product set to "1".
		assertEquals("1", login.getStringExtra("product"));

		login();
		click(shop, R.id.btn_submit);
		// Once logged in, the button starts the checkout for a result.
		assertEquals(CheckOrderActivity.class.getName(), shadowOf(shop).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private static Dialog updateDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The update dialog is told apart from the loading dialog by its btn_update button.
			if (dialog.isShowing() && dialog.findViewById(R.id.btn_update) != null) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void newerVersionOnTheServerShowsTheUpdateDialog() {
		// Server version 2 is newer than the installed build, so opening the screen shows the
		// dialog.
		StubServer.setLatestVersion(2);
		ProductActivity shop = open(ProductActivity.class);
		waitUntil(() -> updateDialog() != null);
		Dialog dialog = updateDialog();
		assertEquals("修复已知问题，提升稳定性。", ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
		dialog.findViewById(R.id.btn_update).performClick();
		assertFalse(dialog.isShowing());
		Intent download = nextStarted(shop);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The update button dismisses the dialog and views the download URL the server sent.
		assertEquals("http://api.appsite.example/download/youxieren.apk", download.getDataString());

		open(ProductActivity.class);
		waitUntil(() -> updateDialog() != null);
		dialog = updateDialog();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void currentVersionShowsNoDialog() {
		ProductActivity shop = open(ProductActivity.class);
		waitForText(shop, "蔬菜");
		long until = System.currentTimeMillis() + 1000;
		// The check runs on its own thread, so the test waits a second of real time before
		// asserting that no dialog appeared.
		waitUntil(() -> System.currentTimeMillis() > until);
		assertNull(updateDialog());
	}
}
