/*
 * Maps one JSON record of an account transaction onto public fields: time, amount, type, display
 * text, name, unit price and kWh.
 */
package com.jalnovel.charger.common;

import org.json.JSONObject;

public class Transaction {
    public int id;
    public String type;
    public String disp;
    public String time;
    public double money;
    public String name;
    public double kwh;
    public double unitPrice;

    public static Transaction convert(JSONObject json) {
        Transaction transaction = new Transaction();
        transaction.time = json.optString("time");
        // With no default given, optDouble returns NaN when "amount" is absent, whereas unit_price
        // and kwh fall back to 0.
        transaction.money = json.optDouble("amount");
        transaction.type = json.optString("type");
        transaction.disp = json.optString("disp");
        transaction.name = json.optString("name");
        // A JSON null can come back from optString as the text "null", so that text is turned into
        // a real Java null.
        if( "null".equals(transaction.name) ) {
            transaction.name = null;
        }
        transaction.unitPrice = json.optDouble("unit_price", 0D);
        transaction.kwh = json.optDouble("kwh", 0D);
        return transaction;
    }

}
