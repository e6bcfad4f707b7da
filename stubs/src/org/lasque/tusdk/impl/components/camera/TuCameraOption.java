// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.impl.components.camera.TuCameraOption.
// There are no filters, album or compression here, so the options change nothing.
package org.lasque.tusdk.impl.components.camera;

public class TuCameraOption {

    public void setSaveToAlbum(boolean value) {
    }

    public void setOutputCompress(int value) {
    }

    public void setEnableFilters(boolean value) {
    }

    public void setEnableFilterConfig(boolean value) {
    }

    public void setSaveLastFilter(boolean value) {
    }

    public void setAutoSelectGroupDefaultFilter(boolean value) {
    }

    public void setEnableFiltersHistory(boolean value) {
    }

    public void setEnableOnlineFilter(boolean value) {
    }

    public void setDisplayFiltersSubtitles(boolean value) {
    }

    public TuCameraFragment fragment() {
        return new TuCameraFragment();
    }
}
