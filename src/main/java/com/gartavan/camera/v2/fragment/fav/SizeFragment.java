/*
 * Displays one of the two size catalogues from Data as a vertical list. newInstance stores the
 * selector in the arguments bundle. onCreateView inflates the layout, binds mList, then calls
 * initList, which reads the selector, copies the chosen catalogue and hands it to a new
 * SizeAdapter. Binding must run before initList because mList is null until then.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartavan.camera.R;
import com.gartavan.camera.v2.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SizeFragment extends BaseFragment {


    public static final int SIGN = 0;
    public static final int ID = 1;
    private static final String ARG_PARAMS = "arg_params";

    @BindView(R.id.size_recycler_view)
    RecyclerView mList;

    private SizeAdapter adapter;

    /**
     * Stays SIGN when no arguments bundle was set.
     */
    private int arg = SIGN;

    public static SizeFragment newInstance(int arg) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARAMS, arg);
        SizeFragment fragment = new SizeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView() {
        // Inflated with no parent, so the root element's layout params are not resolved against a
        // container.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_size, null);
        ButterKnife.bind(this, root);
        initList();
        return root;
    }

    private void initList() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            arg = bundle.getInt(ARG_PARAMS, SIGN);
        }
        List<SizeItem> data = new ArrayList<>();
        // Any value other than SIGN selects the ID list, not only ID itself.
        if (arg == SIGN) {
            data.addAll(Data.genSigns());
        } else {
            data.addAll(Data.genIDs());
        }
        // The LinearLayoutManager stacks the rows vertically, one per item.
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SizeAdapter(data);
        mList.setAdapter(adapter);
    }
}
