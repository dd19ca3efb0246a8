// Stand-in (stubs/) for QMUI's arch QMUIFragmentActivity: an AppCompatActivity whose content is a
// FrameLayout with id getContextViewId(); on first create it puts the fragment named by the
// class's @DefaultFirstFragment into it. Only the members the app calls.
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.qmuiteam.qmui.arch.annotation.DefaultFirstFragment;

public abstract class QMUIFragmentActivity extends AppCompatActivity {

    protected abstract int getContextViewId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(getContextViewId());
        setContentView(root);
        DefaultFirstFragment first = getClass().getAnnotation(DefaultFirstFragment.class);
        if (savedInstanceState == null && first != null) {
            Fragment fragment;
            try {
                fragment = first.value().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("cannot create " + first.value().getName(), e);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(getContextViewId(), fragment, first.value().getSimpleName())
                    .commitNow();
        }
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(getContextViewId());
    }
}
