/*
 * Supplies the pages of a ViewPager from a fixed array of layout resources, one page per entry.
 * The pager asks for a page when it needs one; the page is then inflated, added to the container
 * and made clickable as a whole, and a tap reports its position to the listener. destroyItem takes
 * the page out of the container again.
 */
package tr.com.jalratro.coinpush.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import tr.com.jalratro.coinpush.R;
import tr.com.jalratro.coinpush.listener.SliderAdapterListener;

public class SliderViewPagerAdapter extends PagerAdapter {

    private final int[] layouts;
    private final Context context;
    private final SliderAdapterListener listener;

    public SliderViewPagerAdapter(int[] slideLayouts, Context context, SliderAdapterListener listener) {
        this.layouts = slideLayouts;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // The page object is the inflated view itself, so an identity check is enough.
        return view == o;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layouts[position], container, false);
        container.addView(view);
        // Every slide layout needs a view with the id slide_mainCl; otherwise this is null and
        // setting the listener throws.
        ConstraintLayout mainCl = view.findViewById(R.id.slide_mainCl);
        mainCl.setOnClickListener(v -> listener.onNextClicked(position));
        return view;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
    }

}
