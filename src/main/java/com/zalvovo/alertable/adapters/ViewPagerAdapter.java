/*
 * Feeds a ViewPager one full-size ImageView per image URL, created when the pager asks for a page
 * and removed when it drops one. Picasso loads each image into its view asynchronously, and the
 * page's caption becomes the view's content description. The length of imageUrls sets the page
 * count, so captions needs at least as many entries.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

/**
 * One page per image URL of the alert's image carousel, loaded with Picasso. The caption of a page
 * is its content description; the activity shows it under the pager.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final String[] imageUrls;
    private final String[] captions;

    public ViewPagerAdapter(Context context, String[] imageUrls, String[] captions) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.captions = captions;
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the page key, so a key matches only its
        // own view.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription(captions[position]);
        Picasso.get().load(imageUrls[position]).into(imageView);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key is the ImageView returned by instantiateItem, so it can be removed from the
        // container directly.
        container.removeView((View) object);
    }
}
