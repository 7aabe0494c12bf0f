// Stand-in for the ShareSDK library (cn.sharesdk.framework.ShareSDK): the app hands its shares to
// Android's own share chooser (see OnekeyShare), so there is nothing to set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Empty here; the real initSDK sets up the SDK.
	 */
	public static void initSDK(Context context) {
	}
}
