/*
 * Pages through a fixed set of advert screens, each built from one image, one title and one body
 * text resource taken at the same index. instantiateItem inflates a page, fills it in and adds it
 * to the ViewPager, then returns the view itself as the page key. destroyItem removes that same
 * view.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

public class AdvertPagerAdapter extends PagerAdapter {

    private Context context;

    /**
     * Parallel to advertTitles and advertTexts. The page count comes from this array, so all three
     * arrays must keep the same length.
     */
    private Integer[] advertImages = new Integer[]{
            R.drawable.yougiver_advert_1,
            R.drawable.yougiver_advert_2,
            R.drawable.yougiver_advert_3
    };

    private Integer[] advertTitles = new Integer[]{
            R.string.yougiver_name,
            R.string.yougiver_advert_title_2,
            R.string.yougiver_advert_title_3
    };

    private Integer[] advertTexts = new Integer[]{
            R.string.yougiver_advert_text_1,
            R.string.yougiver_advert_text_2,
            R.string.yougiver_advert_text_3
    };

    public AdvertPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return advertImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {

            // Inflated without a parent; the ViewPager gives the view its layout when addView is
            // called below.
            view = inflater.inflate(R.layout.advert_yougiver_layout, null);

            ImageView mainImage = (ImageView) view.findViewById(R.id.iv_main_picture);
            mainImage.setImageResource(advertImages[position]);

            // The body text goes to tv_info_text and the title goes to tv_title, whatever the
            // local names say.
            TextView title = (TextView) view.findViewById(R.id.tv_info_text);
            title.setText(advertTexts[position]);

            TextView info = (TextView) view.findViewById(R.id.tv_title);
            info.setText(advertTitles[position]);

            ImageView yougiverLogo = (ImageView) view.findViewById(R.id.iv_yougiver_logo);
            // The logo appears only on the first page.
            yougiverLogo.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        }

        ((ViewPager) container).addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
