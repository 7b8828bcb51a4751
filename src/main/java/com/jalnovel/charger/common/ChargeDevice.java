/*
 * Turns one charging-device JSON object into a value object. power and payRate become display
 * strings with their units appended, while status and powerType stay numeric codes.
 */
package com.jalnovel.charger.common;

import java.io.Serializable;

import org.json.JSONObject;

public class ChargeDevice implements Serializable {
    public int deviceId;
    public int stationId;
    public String code;
    public String power;
    public int status;
    public String payRate;//单价
    public String operateTime;//运营时间
    public int powerType;
    public String reservePhone;

    public static ChargeDevice convert(JSONObject jsonObject) {
        ChargeDevice device = new ChargeDevice();
        device.stationId = jsonObject.optInt("bp_point");
        device.code = jsonObject.optString("code");
        device.deviceId = jsonObject.optInt("id");
        device.operateTime = jsonObject.optString("operate_time");
        device.power = jsonObject.optInt("power") + "kW";
        // status arrives as text. A missing key parses the default "3", but any non-numeric text
        // makes parseInt throw out of convert, as does current_type below.
        device.status = Integer.parseInt(jsonObject.optString("status", "3"));
        device.powerType = Integer.parseInt(jsonObject.optString("current_type", "0"));
        // optDouble gives 0 when cost is missing, so the text starts with 0.0; a cost of 1.5 gives
        // 1.5 followed by the unit label.
        device.payRate = jsonObject.optDouble("cost", 0) + "元/kW·h";
        device.reservePhone = jsonObject.optString("reserve_phone");
        return device;
    }
}
