/*
 * Robolectric tests of the address screens, using the helpers of ShopTestCase and an account that
 * starts with one saved address. They drive the newer list (MyAddressActivity), the chooser used
 * while ordering, the update form and the older manager screen, and check what each list shows
 * after an edit, a delete or an add. The newer list shows addresses converted to full-width, while
 * the older one shows them as typed, so only the newer list's expected strings go through wide.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsadex.android.youxieren.activity.AddressAddActivity;
import com.valsadex.android.youxieren.activity.AddressEditActivity;
import com.valsadex.android.youxieren.activity.AddressManagerActivity;
import com.valsadex.android.youxieren.activity.AddressUpdateActivity;
import com.valsadex.android.youxieren.activity.ChooseAddressActivity;
import com.valsadex.android.youxieren.activity.MyAddressActivity;
import com.valsadex.android.youxieren.util.Constant;
import com.valsadex.android.youxieren.util.PublicUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends ShopTestCase {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** An address as the newer lists show it (full-width). */
	private static String wide(String address) {
		// ToSBC leaves Chinese characters alone but widens digits, so '2' (50) becomes U+FF12;
		// expected text must go through the same conversion to compare equal.
		return PublicUtil.ToSBC(address);
	}

	/** Taps row pos of the list, as the user's finger would. */
	private static Intent tapRow(Activity activity, ListView list, int pos) {
		// Builds the row's view from the adapter, as the list would, and clicks it; the returned
		// Intent is the screen that click started.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return nextStarted(activity);
	}

	/** Fills AddressAddActivity's form and saves it, waiting until the screen closes. */
	private static AddressAddActivity addAddress(Intent intent, String address) {
		AddressAddActivity add = open(AddressAddActivity.class, intent);
		type(add, R.id.edit_name, "李四");
		type(add, R.id.edit_tel, "1390000000");
		type(add, R.id.edit_address, address);
		click(add, R.id.rl_save);
		// The first save uses a ten-digit phone, which the form rejects with this toast while
		// staying open; the eleven-digit number then goes through.
		assertEquals("请输入正确的手机号!", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_tel, "13900000000");
		click(add, R.id.rl_save);
		// Saving is asynchronous, so the test waits for the screen to close before checking the
		// success toast.
		waitUntil(add::isFinishing);
		assertEquals("添加成功!", ShadowToast.getTextOfLatestToast());
		return add;
	}

	@Test
	public void myAddressesEditDeleteAndAdd() {
		login();
		// Built through a controller so the screen can be paused and resumed; the later checks
		// resume it to make it show the changes.
		ActivityController<MyAddressActivity> screen = Robolectric.buildActivity(MyAddressActivity.class).setup();
		MyAddressActivity mine = screen.get();
		ListView list = mine.findViewById(R.id.lv_address);
		waitForText(mine, wide("阳光小区3幢201"));
		// A row shows the contact name and the logged-in phone on separate lines.
		assertTrue(texts(mine).contains("张三\n" + TEL));

		Intent edit = tapRow(mine, list, 0);
		assertEquals(AddressEditActivity.class.getName(), edit.getComponent().getClassName());
		AddressEditActivity form = open(AddressEditActivity.class, edit);
		assertEquals("阳光小区3幢201", ((EditText) form.findViewById(R.id.edit_address)).getText().toString());
		type(form, R.id.edit_address, "阳光小区3幢202");
		click(form, R.id.rl_save);
		waitUntil(form::isFinishing);
		screen.pause().resume();
		waitForText(mine, wide("阳光小区3幢202"));
		assertTrue(!texts(mine).contains(wide("阳光小区3幢201")));

		// A long press asks for confirmation in a dialog whose confirm button has the id
		// btn_update.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定删除该地址吗?", ((TextView) confirm.findViewById(R.id.tipTextView)).getText().toString());
		confirm.findViewById(R.id.btn_update).performClick();
		waitForToast("删除成功");
		// Removing the account's only address makes the empty-list image visible.
		waitUntil(() -> mine.findViewById(R.id.img_no_address).getVisibility() == View.VISIBLE);

		click(mine, R.id.btn_add);
		addAddress(nextStarted(mine), "湖畔花园5幢101");
		screen.pause().resume();
		waitForText(mine, wide("湖畔花园5幢101"));
	}

	@Test
	public void chooserPicksAnAddressAndClosesAfterAnAdd() {
		// Two addresses seeded directly into the shared list, with no login, are enough to test
		// picking.
		Constant.listAddress = new ArrayList<HashMap<String, Object>>();
		for (String address : new String[] { "阳光小区3幢201", "湖畔花园5幢101" }) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", "张三");
			map.put("tel", TEL);
			map.put("address", address);
			Constant.listAddress.add(map);
		}
		Constant.listAddressPosition = 0;
		ChooseAddressActivity chooser = open(ChooseAddressActivity.class);
		ListView list = chooser.findViewById(R.id.lv_address);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Picking row 1 stores its index and closes the chooser with result code 1.
		assertEquals(1, Constant.listAddressPosition);
		assertEquals(1, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());

		login();
		chooser = open(ChooseAddressActivity.class);
		click(chooser, R.id.btn_add);
		Intent add = nextStarted(chooser);
		assertEquals(AddressAddActivity.class.getName(), add.getComponent().getClassName());
		addAddress(add, "湖畔花园6幢302");
		assertTrue(chooser.isFinishing());
		assertEquals(3, Constant.listAddress.size());
		// An address added from the chooser is appended to Constant.listAddress and becomes the
		// selection (index 2 of 3), and the chooser closes as well.
		assertEquals(2, Constant.listAddressPosition);
		assertEquals("湖畔花园6幢302", Constant.listAddress.get(2).get("address"));
	}

	@Test
	public void updateFormAddsAnAddressWithItsContact() {
		login();
		AddressUpdateActivity form = open(AddressUpdateActivity.class);
		type(form, R.id.et_name, "王五");
		type(form, R.id.et_tel, "13700137000");
		type(form, R.id.et_address, "湖畔花园7幢707");
		click(form, R.id.btn_submit);
		waitUntil(form::isFinishing);
		MyAddressActivity mine = open(MyAddressActivity.class);
		waitForText(mine, wide("湖畔花园7幢707"));
		// Opened without extras, the form creates a new address, and the newer list shows its
		// name, phone and widened address on three lines.
		assertTrue(texts(mine).contains("王五\n13700137000\n" + wide("湖畔花园7幢707")));
	}

	@Test
	public void olderAddressScreensUseTheLoggedInPhone() {
		login();
		ActivityController<AddressManagerActivity> screen = Robolectric.buildActivity(AddressManagerActivity.class).setup();
		AddressManagerActivity manager = screen.get();
		// The older screen shows addresses as typed, not widened.
		waitForText(manager, "阳光小区3幢201");

		click(manager, R.id.rl_add);
		addAddress(nextStarted(manager), "湖畔花园5幢101");
		screen.pause().resume();
		waitForText(manager, "湖畔花园5幢101");

		ListView list = manager.findViewById(R.id.lv_address);
		Intent update = tapRow(manager, list, 0);
		assertEquals(AddressUpdateActivity.class.getName(), update.getComponent().getClassName());
		AddressUpdateActivity form = open(AddressUpdateActivity.class, update);
		// Tapping a row opens the update form filled in with that address's contact.
		assertEquals("张三", ((EditText) form.findViewById(R.id.et_name)).getText().toString());
		type(form, R.id.et_address, "阳光小区3幢202");
		click(form, R.id.btn_submit);
		waitUntil(form::isFinishing);
		screen.pause().resume();
		waitForText(manager, "阳光小区3幢202");
		assertTrue(texts(manager).contains("湖畔花园5幢101"));
	}
}
