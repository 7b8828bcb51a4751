/*
 * Mutable record of a brand's letter, name, logo string and style names.
 */
package com.jalnovel.charger.adapter;

import java.util.ArrayList;

public class CarBrand {
    public String letter;
    public String name;
    public String logo;
    public ArrayList<String> carStyleList = new ArrayList<String>();

}
