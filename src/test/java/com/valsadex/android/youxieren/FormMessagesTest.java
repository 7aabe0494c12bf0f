package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.valsadex.android.youxieren.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The forms' own messages for an empty field and a bad phone number, before anything is sent. */
public class FormMessagesTest extends ShopTestCase {

	@Test
	public void loginChecksThePhoneNumberAndTheCode() {
		LoginActivity login = open(LoginActivity.class);
		EditText tel = login.findViewById(R.id.et_tel);
		for (String bad : new String[] { "", "1380000000", "12800000000", "138000000001", "2380000000a" }) {
			tel.setText(bad);
			click(login, R.id.btn_code);
			assertEquals(bad, "请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
		}
		click(login, R.id.btn_login);
		assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());
	}
}
