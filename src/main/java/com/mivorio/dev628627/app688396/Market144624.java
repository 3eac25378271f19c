/*
 * Opens the store page named by the Market144624_sublink string resource. It picks Amazon if
 * available, else Samsung, else Google Play, and logs the chosen store to Analytics. StoreHelper
 * turns the sublink into a store-specific id and opens a link from a store URL and a web URL.
 * Tracking is ended and stopped after every branch.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market144624 {
	public void runIntent(Context context)
	{
		Context appContext = context.getApplicationContext();
		Resources r = appContext.getResources();
		
		String sublink = r.getString(R.string.Market144624_sublink);
		
		if (StoreHelper.isAmazonAvailable()) {
			String productId = StoreHelper.getAmazonId(sublink);
			// An empty Amazon id shows a toast instead of opening anything.
			if (productId.length() > 0) {
				String marketUrl = "amzn://apps/" + productId;
				String webUrl = "http://www.amazon.com/gp/mas/dl/" + productId;
				StoreHelper.openStoreLink(context, marketUrl, webUrl);
				Analytics.logAction("Market", marketUrl, null);
				Analytics.logDetail("Market", "Amazon", null);
				Analytics.flush();
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreHelper.isSamsungAvailable()) {
			String productId = StoreHelper.getSamsungAppId(context, sublink);
			// Samsung's id serves as both links; a null or empty id opens nothing and shows no
			// message.
			if (productId != null && !productId.equals("")) {
				StoreHelper.openStoreLink(context, productId, productId);
				Analytics.logAction("Market", productId, null);
				Analytics.logDetail("Market", "Samsung Apps", null);
				Analytics.flush();
			}
		}
		else {
		   String marketUrl = "market://";
           String webUrl;
           if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                   webUrl = "http://play.google.com/store/apps/" + sublink;
           else if (sublink.startsWith("dev?"))
                   webUrl = "https://play.google.com/store/apps/" + sublink;
           else
                   webUrl = "http://play.google.com/store/" + sublink;
           StoreHelper.openStoreLink(context, marketUrl + sublink, webUrl);
		   Analytics.logAction("Market", marketUrl + sublink, null);
		   Analytics.logDetail("Market", "Google Play", null);
		   Analytics.flush();
		}
		// Reached on every branch, including the failed Amazon and Samsung cases.
		Analytics.logEnd("Market");
		Analytics.stopTracking();
	}
}
