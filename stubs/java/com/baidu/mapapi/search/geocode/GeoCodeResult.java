// Stand-in for the Baidu search SDK's forward geocoding result (a map server, plain holder; never produced here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
