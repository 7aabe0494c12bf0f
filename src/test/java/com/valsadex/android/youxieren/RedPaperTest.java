/*
 * Runs the red paper screen against the stub server for a logged-in user. It checks the two seeded
 * papers, where only the second is marked past. It then expects a banner tap to add one paper and
 * a second tap to be refused, and the share button to open a send chooser.
 */
package com.valsadex.android.youxieren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valsadex.android.youxieren.activity.RedPaperActivity;

import org.junit.Test;

public class RedPaperTest extends ShopTestCase {

	/**
	 * Builds a fresh row from the adapter, so the check does not depend on which rows the ListView
	 * has laid out as children.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsTheUsersRedPapersReceivesOneOnceAndShares() {
		login();
		RedPaperActivity red = open(RedPaperActivity.class);
		ListView list = red.findViewById(R.id.lv_redpaper);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		waitUntil(() -> ((ImageView) red.findViewById(R.id.img_redpaper_banner)).getDrawable() != null);
		assertTrue(texts(red).contains("新人津贴") && texts(red).contains("过期津贴"));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.img_past).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_past).getVisibility());

		click(red, R.id.img_redpaper_banner);
		waitForToast("领取成功，获得3元津贴");
		// The server appends the received paper and flags the user as received. The list grows to
		// three, and the second tap must get the already-received refusal with the count
		// unchanged.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		waitForText(red, "分享津贴");
		click(red, R.id.img_redpaper_banner);
		waitForToast("您已经领取过了");
		waitUntil(() -> list.getAdapter().getCount() == 3);

		click(red, R.id.ll_share);
		Intent chooser = nextStarted(red);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("下单立减，快来领取！") && text.contains("http://shop.example/event/spring.html"));
	}
}
