/*
 * Maps one car record from JSON: style is read from the models key and plate from licence_plate.
 * Missing keys give 0 for id and an empty string for the text fields.
 */
package com.jalnovel.charger.common;

import java.io.Serializable;

import org.json.JSONObject;

public class CarInfo implements Serializable {
    public int id;
    public String brand;
    public String style;
    public String plate;

    public static CarInfo convert(JSONObject object) {
        CarInfo info = new CarInfo();
        info.id = object.optInt("id");
        info.brand = object.optString("brand");
        info.style = object.optString("models");
        info.plate = object.optString("licence_plate");
        return info;
    }
}
