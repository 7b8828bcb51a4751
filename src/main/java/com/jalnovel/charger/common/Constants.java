/*
 * Builds the location broadcast action name by putting the app's package name in front of a fixed
 * suffix.
 */
package com.jalnovel.charger.common;

import android.content.Context;

public class Constants {
    public static final String LOCATION_BROATCAST=".LocationBroadcast";

    public static String getLocationBroatcast(Context ctx){
        return ctx.getPackageName()+LOCATION_BROATCAST;
    }
}
