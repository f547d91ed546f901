/*
 * Builds its screen in code: a pager over the slides list above a bar of Back and Next buttons,
 * where Next turns to Done on the last slide and the bar takes that slide's dark colour.
 */
package com.heinrichreimersoftware.materialintro.app;

// Stand-in for the material intro library's IntroActivity (not served by the registry): pages
// through the added slides in a ViewPager (swipe, or the back/next buttons). Past the last slide it
// finishes with RESULT_OK; going back from the first slide finishes with RESULT_CANCELED.

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    public static final int BUTTON_BACK_FUNCTION_SKIP = 0;
    public static final int BUTTON_BACK_FUNCTION_BACK = 1;

    // fixed, so that fragments restored after a restart find their pager again
    private static final int PAGER_ID = 0x00ff1701;

    private final List<Slide> slides = new ArrayList<>();
    private int buttonBackFunction = BUTTON_BACK_FUNCTION_SKIP;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout buttonBar;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        Button back = new Button(this);
        back.setText("Back");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonBackFunction == BUTTON_BACK_FUNCTION_BACK) {
                    onBackPressed();
                } else {
                    pager.setCurrentItem(slides.size() - 1);
                }
            }
        });
        next = new Button(this);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });

        buttonBar = new LinearLayout(this);
        buttonBar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void addSlide(Slide slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void setButtonBackFunction(int function) {
        buttonBackFunction = function;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void nextSlide() {
        int position = pager.getCurrentItem();
        if (position < slides.size() - 1) {
            pager.setCurrentItem(position + 1);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        int position = pager.getCurrentItem();
        if (position > 0) {
            pager.setCurrentItem(position - 1);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void updateButtons() {
        int position = pager.getCurrentItem();
        next.setText(position < slides.size() - 1 ? "Next" : "Done");
        // With no slides yet the current item is 0 and the list is empty, so the colour lookup is
        // skipped.
        if (position < slides.size()) {
            buttonBar.setBackgroundColor(ContextCompat.getColor(this, slides.get(position).getBackgroundDark()));
        }
    }
}
