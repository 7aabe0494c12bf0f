/*
 * Drives the registration and password screens against the stub server. A new number gets a code
 * that is also sent by SMS, and a registered number is refused. The code screen counts down,
 * resends and checks what is typed. A password reset goes through the 找回密码 code and the
 * new-password screen, which needs the password twice alike. The tests rely on NEW being unknown
 * to the server and TEL being known.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valsadex.android.youxieren.activity.EditNewPasswordActivity;
import com.valsadex.android.youxieren.activity.EditPasswordActivity;
import com.valsadex.android.youxieren.activity.LoginActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.RegisterActivity;
import com.valsadex.android.youxieren.activity.RegisterCodeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Registering a phone and setting a new password, older screens. */
public class RegisterTest extends ShopTestCase {

	/**
	 * A well-formed mobile, 1 followed by ten digits as the server's get_sms checks, which the
	 * tests treat as not yet registered.
	 */
	private static final String NEW = "13900139000";

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Submits a phone on the register screen and returns the Intent it started. The screen
	 * finishing is taken as the sign that the server answered.
	 */
	private static Intent askRegister(String phone) {
		RegisterActivity register = open(RegisterActivity.class);
		type(register, R.id.edit_register_tel, phone);
		click(register, R.id.btn_register_code);
		waitUntil(register::isFinishing);
		return nextStarted(register);
	}

	/** Asks 找回密码 for a code for the registered phone. */
	private static EditPasswordActivity askCode() {
		EditPasswordActivity edit = open(EditPasswordActivity.class);
		type(edit, R.id.edit_tel, TEL);
		click(edit, R.id.tv_get_code);
		// Waiting for this toast makes sure the server has stored a code for TEL before callers
		// read StubServer.lastCode.
		waitForToast("验证码获取成功！");
		return edit;
	}

	/**
	 * The recorded Intent names its target by component, so comparing class names tells which
	 * screen would open.
	 */
	private static void assertOpens(Class<?> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void newPhoneGetsTheCodeBySmsAndGoesOnToThePassword() {
		Intent next = askRegister(NEW);
		assertOpens(RegisterCodeActivity.class, next);
		// The code reaches the next screen as the code extra. The SMS the gateway took for NEW
		// must carry that same code between 【 and 】.
		String code = next.getStringExtra("code");
		assertTrue(StubServer.lastSms(NEW), StubServer.lastSms(NEW).contains("【" + code + "】"));

		RegisterCodeActivity check = open(RegisterCodeActivity.class, next);
		assertTrue(texts(check).contains("手机号：" + NEW));
		// The countdown is expected to start at 60 seconds as soon as the code screen is shown.
		waitForText(check, "倒计时:60s");
		type(check, R.id.edit_register_code, code);
		click(check, R.id.btn_submit);
		Intent password = nextStarted(check);
		assertOpens(EditNewPasswordActivity.class, password);
		assertEquals(NEW, password.getStringExtra("tel"));
	}

	@Test
	public void registeredPhoneIsRefused() {
		RegisterActivity register = open(RegisterActivity.class);
		type(register, R.id.edit_register_tel, TEL);
		click(register, R.id.btn_register_code);
		waitForToast("该手机号已存在！");
		assertEquals(null, StubServer.lastSms(TEL));
	}

	@Test
	public void codeScreenResendsAfterTheCountdownAndChecksTheCode() {
		RegisterCodeActivity check = open(RegisterCodeActivity.class, askRegister(NEW));
		// Sends message 1 straight to the screen's handler instead of waiting out the countdown.
		// The resend prompt and link are then expected to show.
		check.handler.sendEmptyMessage(1);
		waitForText(check, "没收到？");
		assertEquals(View.VISIBLE, check.findViewById(R.id.tv_retime).getVisibility());
		click(check, R.id.tv_retime);
		waitUntil(() -> check.findViewById(R.id.tv_retime).getVisibility() == View.GONE);
		// The resend stores a fresh code on the server, and the screen is expected to show exactly
		// that code as its toast.
		String resent = StubServer.lastCode(NEW);
		assertEquals(resent, ShadowToast.getTextOfLatestToast());

		// Server codes run from 1000 to 9999, so a certainly wrong code is 1001 when the real one
		// is 1000 and 1000 otherwise. An empty field must get its own message first.
		String[][] cases = { { "", "请填写验证码！" }, { resent.equals("1000") ? "1001" : "1000", "验证码错误，请重新输入!" } };
		for (String[] c : cases) {
			type(check, R.id.edit_register_code, c[0]);
			click(check, R.id.btn_submit);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		type(check, R.id.edit_register_code, resent);
		click(check, R.id.btn_submit);
		assertOpens(EditNewPasswordActivity.class, nextStarted(check));
	}

	@Test
	public void passwordIsResetWithTheSmsCode() {
		EditPasswordActivity edit = askCode();
		waitForText(edit, "60s");
		String code = StubServer.lastCode(TEL);
		// Same pick of a wrong code as in the resend test: 1001 if the real code is 1000, else
		// 1000.
		type(edit, R.id.edit_code, code.equals("1000") ? "1001" : "1000");
		click(edit, R.id.btn_submit);
		assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_code, code);
		click(edit, R.id.btn_submit);
		Intent next = nextStarted(edit);
		assertOpens(EditNewPasswordActivity.class, next);
		assertEquals(TEL, next.getStringExtra("tel"));

		EditNewPasswordActivity password = open(EditNewPasswordActivity.class, next);
		type(password, R.id.edit_new_password, "fruit88");
		type(password, R.id.edit_renew_password, "fruit88");
		// The server's edit_pwd stores the password on the user and answers with the success text,
		// which the screen is expected to toast before opening login.
		click(password, R.id.btn_submit);
		waitForToast("密码修改成功！");
		assertOpens(LoginActivity.class, nextStarted(password));
	}

	@Test
	public void askingForACodeLeavesTheShopsBannerPicturesLoading() {
		// Makes a 找回密码 request first, then opens the shop and waits until the first banner row's
		// picture is set.
		askCode();
		ProductActivity shop = open(ProductActivity.class);
		waitForText(shop, "蔬菜");
		ListView banners = shop.findViewById(R.id.lv_header);
		waitUntil(() -> banners.getChildCount() > 0
				&& ((ImageView) banners.getChildAt(0).findViewById(R.id.img_header)).getDrawable() != null);
	}

	@Test
	public void newPasswordMustBeGivenTwiceAlike() {
		// Opened directly with only the tel extra, the same extra the code screens are shown to
		// pass on.
		EditNewPasswordActivity password = open(EditNewPasswordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditNewPasswordActivity.class).putExtra("tel", TEL));
		// Each case gives the new password, the repeated password and the expected toast: first
		// field empty, second field empty, then two different passwords.
		String[][] cases = { { "", "fruit88", "新密码不能为空！" }, { "fruit88", "", "重复密码不能为空！" },
				{ "fruit88", "fruit89", "两次输入密码不一致！" } };
		for (String[] c : cases) {
			type(password, R.id.edit_new_password, c[0]);
			type(password, R.id.edit_renew_password, c[1]);
			click(password, R.id.btn_submit);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused inputs may open another screen.
		assertEquals(null, shadowOf(password).getNextStartedActivity());
	}
}
