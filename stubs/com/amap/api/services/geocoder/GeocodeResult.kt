// Stands in for AMap's GeocodeResult (com.amap.api.services.geocoder): the answer to an address
// search, which nothing here asks for, so none is ever made.
package com.amap.api.services.geocoder

class GeocodeResult private constructor()
