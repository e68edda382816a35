/*
 * Contract for a view of type T that can be pulled to zoom, exposing its header, zoom and root
 * views, styled-attribute handling and state queries.
 */
package com.bravozo.ifeilu.ifeilu.util.pullZoomView;

import android.content.res.TypedArray;
import android.view.View;

public interface IPullToZoom<T extends View> {

    View getHeaderView();

    T getRootView();

    View getZoomView();

    void handleStyledAttributes(TypedArray arrayType);

    boolean isHideHeader();

    boolean isParallax();

    boolean isPullToZoomEnabled();

    boolean isZooming();

}
