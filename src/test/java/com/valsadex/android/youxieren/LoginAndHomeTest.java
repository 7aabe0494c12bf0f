/*
 * Tests the SMS login against the stub server and the screens reached from MyHomeActivity. askCode
 * requests a code and waits for the button's countdown, and logIn submits a code. A successful
 * login shows up as the activity finishing, after which the "user" preferences and static Constant
 * fields hold what MyHomeActivity displays. Tests reset those statics first because they persist
 * across tests in the same process.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsadex.android.youxieren.activity.AboutActivity;
import com.valsadex.android.youxieren.activity.CheckOrderActivity;
import com.valsadex.android.youxieren.activity.EventActivity;
import com.valsadex.android.youxieren.activity.FeedBackActivity;
import com.valsadex.android.youxieren.activity.LoginActivity;
import com.valsadex.android.youxieren.activity.MyAddressActivity;
import com.valsadex.android.youxieren.activity.MyHomeActivity;
import com.valsadex.android.youxieren.activity.MyNoticeActivity;
import com.valsadex.android.youxieren.activity.OrderManagerActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.RedPaperActivity;
import com.valsadex.android.youxieren.util.Constant;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginAndHomeTest extends ShopTestCase {

	/** Asks for a code for TEL and waits until the app holds it (its countdown starts right after). */
	private static LoginActivity askCode(Intent intent) {
		LoginActivity login = open(LoginActivity.class, intent);
		((EditText) login.findViewById(R.id.et_tel)).setText(TEL);
		click(login, R.id.btn_code);
		Button code = login.findViewById(R.id.btn_code);
		waitUntil(() -> code.getText().toString().endsWith("s"));
		return login;
	}

	private static void logIn(LoginActivity login, String code) {
		((EditText) login.findViewById(R.id.et_code)).setText(code);
		click(login, R.id.btn_login);
	}

	/** Phone, order count, red paper count and registration time as MyHomeActivity shows them. */
	private static String shown(MyHomeActivity home) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.tv_tel, R.id.tv_order_num, R.id.tv_redpaper_num, R.id.tv_reg_time }) {
			// A space goes before every value but the first, giving a string like TEL + " 3 2
			// 2015-01-01".
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) home.findViewById(id)).getText());
		}
		return sb.toString();
	}

	@Test
	public void loginWithTheSmsCodeOpensMyHome() throws InterruptedException {
		// Blanking these statics means the later assertions can only pass if this login fills them
		// in.
		Constant.listAddress = new ArrayList<HashMap<String, Object>>();
		Constant.order_num = Constant.redpaper_num = Constant.reg_time = "";
		LoginActivity login = askCode(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));

		// A wrong code must leave the user logged out, start nothing and keep the login screen
		// open.
		logIn(login, "0000");
		// A refusal cannot be awaited like a success, so a fixed half-second allows for the reply
		// and idling the main looper then runs its pending callbacks.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", login.getSharedPreferences("user", 0).getString("isLogin", ""));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());

		// This is the code the stub server last issued for TEL, the one askCode just requested.
		logIn(login, StubServer.lastCode(TEL));
		waitUntil(login::isFinishing);
		SharedPreferences user = login.getSharedPreferences("user", 0);
		assertEquals(TEL, user.getString("tel", ""));
		assertEquals("1", user.getString("isLogin", ""));
		assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
		// The successful login also fills the address list and the order and red-paper counts, one
		// of each.
		assertEquals(1, Constant.listAddress.size());
		assertEquals("阳光小区3幢201", Constant.listAddress.get(0).get("address"));
		assertEquals("1", Constant.order_num);
		assertEquals("1", Constant.redpaper_num);

		// The started intent opens MyHomeActivity, which shows TEL, both counts and the
		// registration time.
		MyHomeActivity home = open(MyHomeActivity.class, nextStarted(login));
		assertEquals(TEL + " 1 1 2015-01-01", shown(home));
	}

	@Test
	public void loginFromTheCartOpensTheCheckout() {
		// A two-unit line at 12 each matches totalPrice 24 and cartNum 2.
		HashMap<String, Object> line = new HashMap<String, Object>();
		line.put("goods_id", "101");
		line.put("goods_name", "红富士苹果");
		line.put("price", "12");
		line.put("num", "2");
		ProductActivity.listCart = new ArrayList<HashMap<String, Object>>();
		ProductActivity.listCart.add(line);
		ProductActivity.totalPrice = 24;
		ProductActivity.cartNum = 2;
		// With the product extra, a successful login leads to checkout rather than the home
		// screen.
		LoginActivity login = askCode(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("product", "1"));
		logIn(login, StubServer.lastCode(TEL));
		waitUntil(login::isFinishing);
		Intent next = nextStarted(login);
		assertEquals(CheckOrderActivity.class.getName(), next.getComponent().getClassName());
		CheckOrderActivity checkout = open(CheckOrderActivity.class, next);
		ListView lines = checkout.findViewById(R.id.lv_order);
		assertEquals(3, lines.getAdapter().getCount()); // head, the goods line, footer
		assertTrue(texts(checkout).contains("红富士苹果"));
	}

	@Test
	public void myHomeRowsOpenTheirScreensAndLogOut() {
		login();
		// The call row dials this number, as the tel: URI below shows.
		Constant.cs = "4000000000";
		Constant.order_num = "3";
		Constant.redpaper_num = "2";
		Constant.reg_time = "2015-01-01";
		MyHomeActivity home = open(MyHomeActivity.class);
		assertEquals(TEL + " 3 2 2015-01-01", shown(home));
		// rows[i] must start screens[i], so the two arrays have to stay in the same order.
		int[] rows = { R.id.rl_address, R.id.rl_about, R.id.rl_notice, R.id.rl_feedbick, R.id.rl_order, R.id.rl_redpaper };
		Class<?>[] screens = { MyAddressActivity.class, AboutActivity.class, MyNoticeActivity.class, FeedBackActivity.class,
				OrderManagerActivity.class, RedPaperActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(home, rows[i]);
			assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
		}
		click(home, R.id.rl_tel);
		Intent dial = nextStarted(home);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:4000000000"), dial.getData());

		// Logout writes isLogin as "0", not an empty string, and closes the screen.
		click(home, R.id.rl_logout);
		assertEquals("0", home.getSharedPreferences("user", 0).getString("isLogin", ""));
		assertTrue(home.isFinishing());
	}

	@Test
	public void noticesListAndFeedbackIsSentNotEmpty() {
		login();
		MyHomeActivity home = open(MyHomeActivity.class);
		click(home, R.id.rl_notice);
		MyNoticeActivity notices = open(MyNoticeActivity.class, nextStarted(home));
		// The list is filled from a server reply after the screen opens, so the test waits for a
		// notice's text before reading it.
		waitForText(notices, "春节期间正常配送。");
		// Each row shows the notice text with its date on the next line.
		assertTrue(texts(notices).contains("满50元免运费。\n2015-01-05"));

		click(home, R.id.rl_feedbick);
		FeedBackActivity feedback = open(FeedBackActivity.class, nextStarted(home));
		// An empty send is refused on the spot and leaves the screen open, and only a successful
		// send finishes it.
		click(feedback, R.id.rl_send);
		assertEquals("您还没有填写意见!", ShadowToast.getTextOfLatestToast());
		assertTrue(!feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.et_feedback)).setText("配送很快");
		click(feedback, R.id.rl_send);
		waitForToast("意见发送成功!");
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void noticesAreListedOnceAfterAReturn() {
		login();
		// A controller is used instead of open so the activity can be driven through a stop and
		// restart.
		ActivityController<MyNoticeActivity> controller = Robolectric.buildActivity(MyNoticeActivity.class).setup();
		waitForText(controller.get(), "春节期间正常配送。");
		// Coming back reloads the notices, and a count of 2 afterwards shows the reload replaces
		// the list rather than appending to it.
		controller.pause().stop().restart().start().resume();
		// The reload shows a loading dialog, and once it is hidden the second reply has been
		// applied.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil(() -> !loading.isShowing());
		assertEquals(2, ((ListView) controller.get().findViewById(R.id.lv_notice)).getAdapter().getCount());
	}

	@Test
	public void aboutAndEventPagesLoad() {
		// No login is done here, because the about page loads a fixed URL.
		MyHomeActivity home = open(MyHomeActivity.class);
		click(home, R.id.rl_about);
		AboutActivity about = open(AboutActivity.class, nextStarted(home));
		assertEquals("http://shop.example/api/newapp/aboutus.php",
				shadowOf((WebView) about.findViewById(R.id.wv_about)).getLastLoadedUrl());

		// EventActivity loads whatever url extra it is given.
		String url = "http://shop.example/event/spring.html";
		EventActivity event = open(EventActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("url", url));
		assertEquals(url, shadowOf((WebView) event.findViewById(R.id.wv_event)).getLastLoadedUrl());
	}
}
