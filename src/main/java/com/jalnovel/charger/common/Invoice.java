/*
 * Converts one invoice JSON object into display-ready strings. Amounts get a currency prefix, a
 * zero delivery cost becomes a fixed label, and the numeric status becomes one of three status
 * labels.
 */
package com.jalnovel.charger.common;

import java.io.Serializable;

import org.json.JSONObject;

public class Invoice implements Serializable{

    public String money;
    public String time;
    public String invoiceStatus;//发票状态
    public String title;
    public String content;
    public String deliverFee;
    public String deliverItemNumber;
    public String deliverCompany;
    public String contactName;
    public String contactPhone;
    public String address;


    public static Invoice convert(JSONObject json){

        Invoice invoice=new Invoice();
        invoice.time=json.optString("apply_time");
        // A missing amount makes optDouble return NaN, so the text reads as the prefix followed by
        // NaN.
        invoice.money="￥"+json.optDouble("amount");
        invoice.title=json.optString("head");
        invoice.content=json.optString("content");
        invoice.deliverCompany=json.optString("courier_company");
        invoice.deliverItemNumber=json.optString("courier_number");
        // This is also NaN when the key is missing. NaN never equals 0, so it gets the prefix
        // rather than the zero-cost label.
        double deliverPrice=json.optDouble("courier_cost");
        invoice.deliverFee=deliverPrice==0?"包邮":"￥"+deliverPrice;
        invoice.contactName=json.optString("addressee");
        invoice.contactPhone=json.optString("addressee_phone");
        invoice.address=json.optString("address");
        // Status 1 and status 2 each pick their own label; 0, a missing key or any other code
        // falls through to the third label.
        int status=json.optInt("status");
        if(status==1){
            invoice.invoiceStatus="待邮寄";
        }else if(status==2){
            invoice.invoiceStatus="已邮寄";
        }else{
            invoice.invoiceStatus="待审核";
        }
        return invoice;
    }
}
