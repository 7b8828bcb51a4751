/*
 * Holds a city's display name and its pinyin, both public and set in the constructor; getPinyi
 * returns the pinyin.
 */
package com.jalnovel.charger.common;

public class City {
    public String name;
    public String pinyin;

    public City(String name, String pinyin) {
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getPinyi() {
        return pinyin;
    }
}
