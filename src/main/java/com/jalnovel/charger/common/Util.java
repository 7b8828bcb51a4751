/*
 * Static helpers with no shared state: date formatting, Base64 conversion of bitmaps, an MD5 hex
 * digest, pattern checks for mobile numbers and six-digit codes, dialer and Baidu Map navigation
 * intents, and a haversine distance with a display form. calculationDistance builds its text on
 * getDistanceInMeter.
 */
package com.jalnovel.charger.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static String formatDate(Date date) {
        // A new SimpleDateFormat per call means no formatter is shared between threads; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Null when the text is not Base64 or not an image.
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, caught below;
            // decodeByteArray returns null when the bytes are not an image.
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect; NO_WRAP keeps the result on one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 and padding to two digits gives 32 hex characters for the
                // 16-byte digest.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isMobileNO(String mobile) {
        // matches needs the whole string: 11 digits, a 1, then 3 to 9, then nine more digits.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    public static boolean isValidSMS(String sms) {
        return sms != null && sms.matches("\\d{6}");
    }

    public static void call(Context context, String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled until
        // the user does it.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void mapNavigation(Context context, LatLng from, LatLng to, String startName, String endName) {
        if (from == null || to == null) {
            Toast.makeText(context, "位置未知，无法导航", Toast.LENGTH_SHORT).show();
            return;
        }
        // The start and end names are URL-encoded; the coordinates go in as plain decimal numbers.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?origin=latlng:"
                + from.latitude + "," + from.longitude + "|name:" + Uri.encode(startName)
                + "&destination=latlng:" + to.latitude + "," + to.longitude + "|name:" + Uri.encode(endName)
                + "&mode=driving"));
        // Without an app that handles the baidumap scheme, startActivity would throw
        // ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "未找到可用的导航应用", Toast.LENGTH_SHORT).show();
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Great-circle distance; Double.MAX_VALUE when the current position is unknown.
     */
    public static double getDistanceInMeter(LatLng current, double latitude, double longitude) {
        if (current == null) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(current.latitude);
        double lat2 = Math.toRadians(latitude);
        // Haversine with an Earth radius of 6,371 km: a = sin²(Δlat/2) + cos lat1 cos lat2
        // sin²(Δlon/2), distance = 2R·asin(√a). Points one degree of latitude apart give about
        // 111,195 m.
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(Math.toRadians(longitude - current.longitude) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    public static String calculationDistance(LatLng current, double latitude, double longitude) {
        // A zero latitude or longitude counts as unknown, just like a missing current position.
        if (current == null || latitude == 0 || longitude == 0) {
            return "未知";
        }
        double meters = getDistanceInMeter(current, latitude, longitude);
        // Below 1000 m the metres are truncated, so 999.9 gives 999m; from 1000 m on it shows
        // kilometres to one decimal, so 1549 gives 1.5km.
        return meters < 1000 ? (int) meters + "m" : String.format(Locale.US, "%.1fkm", meters / 1000);
    }
}
