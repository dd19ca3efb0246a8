/*
 * Shows a list of SizeItem rows in a RecyclerView. Each row is inflated from size_item_layout, VH
 * binds its views through ButterKnife, and onBindViewHolder copies the item's title and size into
 * them. The adapter keeps the list reference it was given rather than a copy.
 */
package com.gartavan.camera.v2.fragment.fav;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gartavan.camera.R;

import java.util.List;

public class SizeAdapter extends RecyclerView.Adapter<SizeAdapter.VH> {


    private List<SizeItem> sizeItemList;

    public SizeAdapter(List<SizeItem> sizeItemList) {
        this.sizeItemList = sizeItemList;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Passing false leaves the view unattached; RecyclerView adds it itself but still uses the
        // parent for the layout params.
        View v = inflater.inflate(R.layout.size_item_layout, viewGroup, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int i) {
        SizeItem item = sizeItemList.get(i);
        holder.title.setText(item.title);
        holder.size.setText(item.size);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return sizeItemList == null ? 0 : sizeItemList.size();
    }

    static class VH extends RecyclerView.ViewHolder {

        @BindView(R.id.size_item_title)
        TextView title;

        @BindView(R.id.size_item_size)
        TextView size;

        VH(View root) {
            super(root);
            // Fills title and size through the generated binding. Without this call both stay null
            // and binding a row throws.
            ButterKnife.bind(this, root);
        }

    }
}
