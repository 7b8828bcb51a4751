/*
 * Holds one serializable top-banner advertisement: a picture string, a link and a due date, kept
 * both as text and as a parsed Date. It can be built from three strings, which also parses the
 * date, or from a JSON object through convert, which copies only the strings and leaves dueDate
 * null.
 */
package com.jalnovel.charger.common;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TopAdvertisement implements Serializable {
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    public String pictureString;
    public String url;
    public String dueDateString;
    public Date dueDate;

    public TopAdvertisement() {
    }

    public TopAdvertisement(String picture, String url, String dueDateString) {
        this.pictureString = picture;
        this.url = url;
        this.dueDateString = dueDateString;
        try {
            // The date text must be in yyyy-MM-dd form; on a parse failure or a null string, the
            // exception is swallowed and dueDate stays null.
            dueDate = sdf.parse(dueDateString);
        } catch(Exception e) {

        }
    }

    public static TopAdvertisement convert(JSONObject obj) {
        TopAdvertisement ads = new TopAdvertisement();
        ads.pictureString = obj.optString("picture");
        ads.url = obj.optString("url");
        ads.dueDateString = obj.optString("due_date");
        return ads;
    }

}
