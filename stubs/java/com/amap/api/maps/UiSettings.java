// Stand-in for AMap map SDK com.amap.api.maps.UiSettings: the map's control switches.
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControls = true;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;

    /**
     * Stored only, while AMap would hide its zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }
}
