/*
 * Models one charging station parsed from JSON and offers two in-place list sorts. convert fills
 * the fields, and getLatLng lazily builds a map coordinate from latitude and longitude.
 * sortByDistance first stores each station's distance from a given point, then orders the list by
 * that stored value. Stations are equal when their stationId matches, which agrees with hashCode,
 * so sets and list lookups treat two records with the same id as one station.
 */
package com.jalnovel.charger.common;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ChargeStation implements Serializable {
    public int stationId;
    /**
     * Marked transient, so it is not serialized; getLatLng rebuilds it from the serialized
     * latitude and longitude.
     */
    transient LatLng latLng;
    public double latitude;
    public double longitude;
    public String city;
    public String address;
    public String name;
    public String phoneNumber;
    public int businessType;
    /**
     * Boxed so that null can mark a count that was never set; calculateCount turns null into 0
     * before either getter returns.
     */
    private Integer jlcount;
    private Integer zlcount;
    public String pic1;
    public String pic2;
    public float price;
    public String businessStartTime;
    public String businessEndTime;
    public String operateTime;

    public int getJLCount(){
        calculateCount();
        return jlcount;
    }

    public int getZLCount(){
        calculateCount();
        return zlcount;
    }

    public void setJlcount(int jlcount) {
        this.jlcount = jlcount;
    }

    public void setZlcount(int zlcount) {
        this.zlcount = zlcount;
    }

    /**
     * Returns null while either coordinate is exactly 0, which is also what convert stores for a
     * missing coordinate. Once built, the value is cached and reused.
     */
    public LatLng getLatLng(){
        if(latLng==null && latitude!=0 && longitude!=0){
            latLng=new LatLng(latitude,longitude);
        }
        return latLng;
    }

    /**
     * Scratch value written only by sortByDistance and read by its comparator. It holds the
     * distance from whichever point was passed in last.
     */
    private double distance;


    /**
     * If either count is null, both are reset to 0. So jlcount 3 with zlcount still null makes
     * getJLCount return 0.
     */
    private void calculateCount(){
        if(jlcount==null || zlcount==null){
            jlcount=0;
            zlcount=0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof ChargeStation){
            ChargeStation other=(ChargeStation)o;
            if(other.stationId==stationId){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the id widened to long, consistent with equals comparing stationId alone.
        return new Long(stationId).hashCode();
    }

    public static ChargeStation convert(JSONObject jsonObject) {
        ChargeStation station = new ChargeStation();
        station.address = jsonObject.optString("address", null);
        station.city = jsonObject.optString("city", null);
        // current0 feeds jlcount and current1 feeds zlcount; each defaults to 0 when missing.
        station.jlcount = jsonObject.optInt("current0", 0);
        station.zlcount = jsonObject.optInt("current1", 0);
        station.stationId = jsonObject.optInt("id");
        // Coordinates arrive as strings. A missing key parses "0", which getLatLng treats as
        // having no position, and a non-numeric string throws.
        station.latitude = Double.parseDouble(jsonObject.optString("latitude", "0"));
        station.longitude = Double.parseDouble(jsonObject.optString("longitude", "0"));
        station.name = jsonObject.optString("name");
        station.phoneNumber = jsonObject.optString("phone", null);
        // A missing key maps to 0. Any value whose text is not exactly "0" maps to 1.
        station.businessType = jsonObject.optString("self", "0").equals("0") ? 0 : 1;
        station.pic1 = jsonObject.optString("pic1");
        station.pic2 = jsonObject.optString("pic2");
        // optString returns a JSON null as the text "null", so that text is turned back into a
        // real null here, for pic2, and for both business times.
        if(station.pic1!=null && "null".equals(station.pic1)){
            station.pic1 = null;
        }
        if(station.pic2!=null && "null".equals(station.pic2)){
            station.pic2 = null;
        }
        // With no reference_price, optDouble yields NaN. Float.compare in sortByPrice places NaN
        // after every number.
        station.price= (float) jsonObject.optDouble("reference_price");

        station.businessStartTime = jsonObject.optString("business_start_time");
        if("null".equals(station.businessStartTime)){
            station.businessStartTime = null;
        }

        station.businessEndTime = jsonObject.optString("business_end_time");
        if("null".equals(station.businessEndTime)){
            station.businessEndTime = null;
        }

        return station;
    }

    /**
     * Distances are computed once before sorting, so the comparator only reads stored values.
     * Collections.sort is stable, so stations at equal distance keep their prior order.
     */
    public static void sortByDistance(List<ChargeStation> chargeStations, LatLng currentLocation) {
        for(ChargeStation station : chargeStations){
            station.distance = Util.getDistanceInMeter(currentLocation, station.latitude, station.longitude);
        }

        Collections.sort(chargeStations, new Comparator<ChargeStation>() {
            @Override
            public int compare(ChargeStation lhs, ChargeStation rhs) {
                return Double.compare(lhs.distance, rhs.distance);
            }
        });
    }

    /**
     * Sorts in place, cheapest first; stations sharing a price keep their prior order.
     */
    public static void sortByPrice(List<ChargeStation> chargeStations) {
        Collections.sort(chargeStations,new Comparator<ChargeStation>() {
            @Override
            public int compare(ChargeStation lhs, ChargeStation rhs) {
                return Float.compare(lhs.price, rhs.price);
            }
        });
    }
}
