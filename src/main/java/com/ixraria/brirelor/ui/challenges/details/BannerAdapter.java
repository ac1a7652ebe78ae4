/*
 * Wraps a list adapter and inserts a banner row after every fixed number of real rows, shifting
 * all other positions to match. With banners on, every position i where (i + 1) is a multiple of
 * distance + 1 is a banner, and the row at i maps to real row i minus i / (distance + 1). A list
 * too short for even one regular banner gets a single banner at its end. Whether banners appear at
 * all is read once from the "SHOW_BANNERS" preference, which defaults to true.
 */
package com.ixraria.brirelor.ui.challenges.details;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.util.Utilities;

import java.util.concurrent.TimeUnit;

public class BannerAdapter implements ListAdapter {

    /**
     * Position of the trailing banner used for short lists; getCount sets it, and
     * Integer.MAX_VALUE means no such banner. Position checks rely on getCount having run since
     * the data last changed.
     */
    int lastBanner = Integer.MAX_VALUE;
    ArrayAdapter<Model> realAdapter;
    /**
     * Keeps up to 10 banner views, each for 10 seconds after it is built, so scrolling back over a
     * banner position reuses its view instead of building a new one.
     */
    Cache<Integer, View> banners = CacheBuilder.newBuilder().maximumSize(10).expireAfterWrite(10, TimeUnit.SECONDS).build();
    private Context context;
    private int distance;
    /**
     * Size of one block of real rows plus its banner; with a distance of 4, every is 5.
     */
    private int every;
    private final boolean showBanners;

    public BannerAdapter(Context context, ArrayAdapter<Model> realAdapter, int distance) {
        this.every = distance + 1;
        this.context = context;
        this.realAdapter = realAdapter;
        this.distance = distance;
        showBanners = BrireLorService.getPreferences().getBoolean("SHOW_BANNERS", true);
    }

    /**
     * Observers are attached to the wrapped adapter, so changes in the real data reach the list
     * without any work here.
     */
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        realAdapter.registerDataSetObserver(dataSetObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        realAdapter.unregisterDataSetObserver(dataSetObserver);
    }


    @Override
    public int getCount() {
        int bannerSize = 0;
        if (showBanners) {
            // Example with distance 4: 10 real rows give 10 / 4 = 2 banners, a count of 12, and
            // banners at positions 4 and 9. With 3 real rows the division gives 0, so one banner
            // is added at position 3 and the count is 4.
            bannerSize = realAdapter.getCount() / (every - 1);
            if (bannerSize == 0) {
                bannerSize = 1;
                lastBanner = realAdapter.getCount();
            } else {
                lastBanner = Integer.MAX_VALUE;
            }
        }
        return realAdapter.getCount() + bannerSize;
    }

    @Override
    public Object getItem(int i) {
        return isBannerPosition(i) ? null : realAdapter.getItem(getRealPosition(i));
    }

    private int getRealPosition(int i) {
        // Example with every 5: position 11 has 11 / 5 = 2 banners before it and maps to real row
        // 9.
        int numBanners = showBanners ? i / every : 0;
        return i - numBanners;
    }

    private boolean isBannerPosition(int i) {
        return showBanners && ((lastBanner == i) || ((i + 1) % every == 0));
    }

    @Override
    public long getItemId(int i) {
        return isBannerPosition(i) ? 0 : realAdapter.getItemId(getRealPosition(i));
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (isBannerPosition(i)) {
            View bannerView = banners.getIfPresent(i);
            if (bannerView == null) {
                bannerView = Utilities.bannerView(context, convertView, viewGroup);
                banners.put(i, bannerView);
            }
            return bannerView;
        } else {
            return realAdapter.getView(getRealPosition(i), convertView, viewGroup);
        }
    }

    @Override
    public int getViewTypeCount() {
        // The extra view type, the last index, is kept for banners so their views are never
        // recycled into real rows.
        return realAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return isBannerPosition(position) ? getViewTypeCount() - 1 : realAdapter.getItemViewType(getRealPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return isBannerPosition(position) ? false : realAdapter.isEnabled(getRealPosition(position));
    }
}
