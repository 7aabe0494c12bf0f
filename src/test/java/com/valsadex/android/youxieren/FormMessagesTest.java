/*
 * Drives each input form with empty or malformed values and checks that pressing its button shows
 * the expected toast, so validation is exercised before any request is sent. The shared check
 * helper fills the listed EditTexts in order, clears earlier toasts, clicks, and compares the
 * latest toast with the last entry of each case row. The checkout test first replaces the static
 * cart and blanks the static TypeActivity fields, because those statics outlive a single test.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.valsadex.android.youxieren.activity.AddressAddActivity;
import com.valsadex.android.youxieren.activity.CheckOrderActivity;
import com.valsadex.android.youxieren.activity.EditPasswordActivity;
import com.valsadex.android.youxieren.activity.FeedBackActivity;
import com.valsadex.android.youxieren.activity.LoginActivity;
import com.valsadex.android.youxieren.activity.ProductActivity;
import com.valsadex.android.youxieren.activity.RegisterActivity;
import com.valsadex.android.youxieren.activity.SearchAddressActivity;
import com.valsadex.android.youxieren.activity.TypeActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The forms' own messages for an empty field and a bad phone number, before anything is sent. */
public class FormMessagesTest extends ShopTestCase {

	/**
	 * Ten digits long, so it is never empty but every form that checks the number must reject it
	 * as malformed.
	 */
	private static final String BAD_TEL = "1380013800";

	/** Each case: the fields' values, then the message pressing the button must show. */
	private static void check(Activity form, int button, int[] fields, String[][] cases) {
		// A row holds fields.length values followed by the expected message, so a three-field row
		// has four entries and c[fields.length] is the message.
		for (String[] c : cases) {
			for (int i = 0; i < fields.length; i++) {
				((EditText) form.findViewById(fields[i])).setText(c[i]);
			}
			// Cleared so that a toast left by an earlier case or screen cannot satisfy the
			// assertion when this click shows none.
			ShadowToast.reset();
			click(form, button);
			// The whole row joined with "|" is the failure message, which names the case that
			// broke.
			assertEquals(String.join("|", c), c[fields.length], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void loginChecksThePhoneNumberAndTheCode() {
		LoginActivity login = open(LoginActivity.class);
		EditText tel = login.findViewById(R.id.et_tel);
		// One value for each way a number can be wrong: empty, ten digits, eleven digits starting
		// with 12, twelve digits, and a letter in place of the last digit.
		for (String bad : new String[] { "", "1380000000", "12800000000", "138000000001", "2380000000a" }) {
			tel.setText(bad);
			click(login, R.id.btn_code);
			assertEquals(bad, "请输入正确的手机号码!", ShadowToast.getTextOfLatestToast());
		}
		// The last number typed is still bad, yet the empty-code message is expected, so that
		// message does not depend on a valid phone field.
		click(login, R.id.btn_login);
		assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkoutChecksContactAddressAndTel() {
		HashMap<String, Object> line = new HashMap<>();
		String[] keys = { "goods_id", "101", "goods_name", "红富士苹果", "price", "12", "num", "1", "market_price", "15", "unit", "斤", "pic", "" };
		// The index steps by two, so keys[i] is a key and keys[i + 1] its value.
		for (int i = 0; i < keys.length; i += 2) {
			line.put(keys[i], keys[i + 1]);
		}
		// The cart, total and count are static, so they are replaced outright to keep lines from
		// other tests out of this checkout.
		ProductActivity.listCart = new ArrayList<>();
		ProductActivity.listCart.add(line);
		ProductActivity.totalPrice = 12;
		ProductActivity.cartNum = 1;
		// Blanked so that only the values typed in each case decide the message.
		TypeActivity.address = TypeActivity.name = TypeActivity.tel = TypeActivity.remark = "";
		// Each of the first three rows empties one field in turn, and the last keeps all three
		// filled but uses BAD_TEL.
		check(open(CheckOrderActivity.class), R.id.btn_submit, new int[] { R.id.et_person, R.id.et_address, R.id.et_tel },
				new String[][] { { "", "阳光小区", TEL, "请填写联系人" }, { "张三", "", TEL, "请填写配送地址" },
						{ "张三", "阳光小区", "", "请填写联系电话" }, { "张三", "阳光小区", BAD_TEL, "请填写正确的联系电话" } });
	}

	@Test
	public void addressFormChecksNameTelAndAddress() {
		// AddressEditActivity has the same checks and messages.
		check(open(AddressAddActivity.class), R.id.rl_save, new int[] { R.id.edit_name, R.id.edit_tel, R.id.edit_address },
				new String[][] { { "", TEL, "阳光小区", "联系人不能为空!" }, { "张三", "", "阳光小区", "联系电话不能为空!" },
						{ "张三", BAD_TEL, "阳光小区", "请输入正确的手机号!" }, { "张三", TEL, "", "收货地址不能为空!" } });
	}

	@Test
	public void singleFieldFormsRefuseAnEmptyOrBadEntry() {
		// With one field, a row is just the value and its message.
		check(open(FeedBackActivity.class), R.id.rl_send, new int[] { R.id.et_feedback }, new String[][] { { "", "您还没有填写意见!" } });
		check(open(SearchAddressActivity.class), R.id.ll_ok, new int[] { R.id.edit_address }, new String[][] { { "", "请填写配送地址！" } });
		check(open(RegisterActivity.class), R.id.btn_register_code, new int[] { R.id.edit_register_tel },
				new String[][] { { "", "请填写手机号!" }, { BAD_TEL, "请填写正确的手机号" } });
		check(open(EditPasswordActivity.class), R.id.tv_get_code, new int[] { R.id.edit_tel },
				new String[][] { { "", "请填写手机号！" }, { BAD_TEL, "请填写正确的手机号！" } });
	}

	@Test
	public void passwordResetChecksPhoneAndCodeBeforeTheNextStep() {
		// The last row has a well-formed number and code yet still expects the failure message,
		// because this test never presses the code button before submitting.
		check(open(EditPasswordActivity.class), R.id.btn_submit, new int[] { R.id.edit_tel, R.id.edit_code },
				new String[][] { { "", "1234", "电话号码不能为空！" }, { TEL, "", "验证码不能为空！" },
						{ BAD_TEL, "1234", "请输入正确的电话号码！" }, { TEL, "1234", "获取验证码失败，请重新获取！" } });
	}
}
