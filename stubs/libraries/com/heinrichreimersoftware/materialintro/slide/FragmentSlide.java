/*
 * The builder's values go into the fragment's arguments, so a page that the pager recreates
 * rebuilds itself from them.
 */
package com.heinrichreimersoftware.materialintro.slide;

// Stand-in for the material intro library's FragmentSlide (not served by the registry): a slide
// whose page inflates a layout with the given theme on the given background colour.

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FragmentSlide implements Slide {

    private final int background, backgroundDark, layoutRes, themeRes;

    private FragmentSlide(Builder builder) {
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        layoutRes = builder.layoutRes;
        themeRes = builder.themeRes;
    }

    @Override
    public Fragment getFragment() {
        Bundle args = new Bundle();
        args.putInt("layout", layoutRes);
        args.putInt("theme", themeRes);
        args.putInt("background", background);
        Fragment fragment = new SlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    public static class Builder {
        private int background, backgroundDark, layoutRes, themeRes;

        public Builder background(int colorRes) {
            background = colorRes;
            return this;
        }

        public Builder backgroundDark(int colorRes) {
            backgroundDark = colorRes;
            return this;
        }

        public Builder fragment(int layoutRes, int themeRes) {
            this.layoutRes = layoutRes;
            this.themeRes = themeRes;
            return this;
        }

        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }

    public static class SlideFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            FrameLayout page = new FrameLayout(getContext());
            // Nothing checks that a background was set; an unset one stays 0, and no colour
            // resource has that id.
            page.setBackgroundColor(ContextCompat.getColor(getContext(), args.getInt("background")));
            inflater.cloneInContext(new ContextThemeWrapper(getContext(), args.getInt("theme")))
                    .inflate(args.getInt("layout"), page, true);
            return page;
        }
    }
}
