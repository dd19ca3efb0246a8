/*
 * Feeds a two-page pager of SinglePicFragment pages numbered 1 and 2, both built from the same
 * file path, size and style flag. It also records which page fragments currently exist, so a
 * caller can reach a live page through getCreatedFragment.
 */
package com.gartavan.camera;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gartavan.camera.model.PicSize;

/**
 * 保存页的两页：1 电子照，2 排版照
 */
public class PicPreviewFragmentAdapter extends FragmentPagerAdapter {

    private final PicSize picSize;
    private final String filePath;
    private final boolean isOriginalStyle;
    /**
     * Position-to-fragment map filled in instantiateItem and cleared in destroyItem.
     */
    private final SparseArray<SinglePicFragment> createdFragments = new SparseArray<>();

    public PicPreviewFragmentAdapter(FragmentManager fm, PicSize picSize, String filePath, boolean isOriginalStyle) {
        // Only the visible page is resumed; the other page stays at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.picSize = picSize;
        this.filePath = filePath;
        this.isOriginalStyle = isOriginalStyle;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Pages get a 1-based number, so position 0 becomes page 1.
        return SinglePicFragment.newInstance(position + 1, filePath, picSize, isOriginalStyle);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The super call may return a fragment the FragmentManager restored without calling
        // getItem, so recording here also catches restored pages.
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof SinglePicFragment) {
            createdFragments.put(position, (SinglePicFragment) fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        createdFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public SinglePicFragment getCreatedFragment(int position) {
        // Returns null for a page that has not been instantiated yet or was already destroyed.
        return createdFragments.get(position);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
