package com.heinrichreimersoftware.materialintro.slide;

// Stand-in for the material intro library's slide type (not served by the registry): a page of the
// intro, given as a support Fragment and a background colour.

import android.support.v4.app.Fragment;

public interface Slide {

    Fragment getFragment();

    int getBackground();

    int getBackgroundDark();
}
