/*
 * Wraps a site as an item for the map clustering library. The position, title and snippet fixed at
 * construction answer the ClusterItem getters, and getSite returns the Site the item was built
 * for.
 */
package es.beltelor.mural.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyItem implements ClusterItem {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final Site mSite;

    public MyItem(double lat, double lng, String title, String snippet, Site site) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
        mSite = site;

    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public Site getSite() {
        return mSite;
    }
}
