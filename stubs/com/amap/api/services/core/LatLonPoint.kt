// Stands in for AMap's LatLonPoint (com.amap.api.services.core): a point for the search services.
package com.amap.api.services.core

class LatLonPoint(val latitude: Double, val longitude: Double)
