// Stands in for AMap's RegeocodeAddress (com.amap.api.services.geocoder): the text for a point.
package com.amap.api.services.geocoder

class RegeocodeAddress internal constructor(val formatAddress: String)
