// Stand-in for the ShareSDK library's one-key share (cn.sharesdk.onekeyshare.OnekeyShare): show()
// hands title, text, url and picture url to Android's share chooser. Settings only the ShareSDK
// platforms use (notification, comment, site, SSO) are accepted and ignored.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String title = "";
	private String text = "";
	private String url = "";
	private String imageUrl = "";

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The picture url only goes in as text, whereas the real OnekeyShare fetches it and shares
		// it as an image.
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url + "\n" + imageUrl);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
