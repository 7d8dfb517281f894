package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market56581 {

    public void runIntent(Context context){
        final Resources resources = context.getApplicationContext().getResources();
        String sublink = resources.getString(R.string.Market56581_sublink);

        if (DeviceIntents.isAmazon()){
            String myAppId = DeviceIntents.getAppId(sublink);
            if (myAppId.length() > 0) {
                DeviceIntents.openLink(context, "amzn://apps/"+myAppId, "http://www.amazon.com/gp/mas/dl/"+myAppId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (DeviceIntents.isAlternativeStore()){
            String storeLink = DeviceIntents.getAlternativeStoreLink(context, sublink);
            // A null or empty link opens nothing and shows no message.
            if (storeLink != null && !storeLink.equals("")){
                DeviceIntents.openLink(context, storeLink, storeLink);
            }

            return;
        }

        String webPrefix;
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")){
            webPrefix = "http://play.google.com/store/apps/";
        } else if (sublink.startsWith("dev?")){
            webPrefix = "https://play.google.com/store/apps/";
        } else {
            webPrefix = "http://play.google.com/store/";
        }
        DeviceIntents.openLink(context, "market://"+sublink, webPrefix+sublink);
    }
}
