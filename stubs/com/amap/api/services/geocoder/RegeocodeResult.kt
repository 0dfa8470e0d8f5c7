// Stands in for AMap's RegeocodeResult (com.amap.api.services.geocoder).
package com.amap.api.services.geocoder

class RegeocodeResult internal constructor(val regeocodeAddress: RegeocodeAddress)
