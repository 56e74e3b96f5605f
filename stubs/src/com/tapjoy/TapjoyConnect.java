/* Stand-in for Tapjoy's SDK: the connect request is logged, not sent. */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i("TapjoyConnect", "connect asked for app " + appId);
	}
}
