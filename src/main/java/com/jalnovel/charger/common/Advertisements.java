/*
 * Holds one advertisement entry: an id, a target url, and a picture kept as its encoded string.
 * When the entry is built through the three-argument constructor, the picture is also held as the
 * Bitmap returned by Util.stringtoBitmap.
 */
package com.jalnovel.charger.common;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONObject;

public class Advertisements implements Serializable {

    public int id;
    public Bitmap picture;
    public String pictureString;
    public String url;

    public Advertisements(){

    }

    public Advertisements(int id, String picture, String url) {
        this.id = id;
        pictureString=picture;
        this.picture = Util.stringtoBitmap(picture);
        this.url = url;
    }

    /**
     * Fills only id, pictureString and url from the JSON, so picture stays null on this path.
     */
    public static Advertisements convert(JSONObject object){
        Advertisements advertisements=new Advertisements();
        advertisements.id=object.optInt("id");
        advertisements.pictureString=object.optString("picture");
        advertisements.url=object.optString("url");

        return advertisements;
    }
}
