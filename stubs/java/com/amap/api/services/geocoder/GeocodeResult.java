// Stand-in for AMap search SDK com.amap.api.services.geocoder.GeocodeResult (forward geocoding
// is never asked for, so this only fills the listener's signature).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
