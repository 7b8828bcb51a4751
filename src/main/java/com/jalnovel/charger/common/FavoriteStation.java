/*
 * Holds just a station id and nothing else.
 */
package com.jalnovel.charger.common;

public class FavoriteStation {
    public int stationId;
}
