// Stand-in for com.facebook.appevents.AppEventsLogger of the Facebook SDK (left out: no Facebook
// analytics service is reachable here): events go to the log (tag "AppEventsLogger") instead.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        StringBuilder text = new StringBuilder(packageName).append(" fb_mobile_purchase ")
                .append(purchaseAmount.toPlainString()).append(' ').append(currency.getCurrencyCode());
        if (parameters != null) {
            for (String key : parameters.keySet()) text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i("AppEventsLogger", text.toString());
    }
}
