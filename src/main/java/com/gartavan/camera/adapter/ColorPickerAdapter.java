/*
 * Shows a list of named colour swatches with one row selected, starting with the first. A tap
 * moves the selection and rebinds the old and the new row, so only the new row gets the dark
 * frame. It then reports the colour and position to the listener, if one is set.
 */
package com.gartavan.camera.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavan.camera.R;

import java.util.List;

/**
 * 背景颜色选择列表：点击色块后选中它并回调颜色
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.VH> {

    public static class ColorItem {
        public int color;
        public String name;

        public ColorItem(int color, String name) {
            this.color = color;
            this.name = name;
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color, int position);
    }

    private final List<ColorItem> colors;
    /**
     * Starts at 0, so the first colour shows as selected before any tap.
     */
    private int selectedPosition = 0;
    private OnColorSelectedListener listener;

    public ColorPickerAdapter(List<ColorItem> colors) {
        this.colors = colors;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ColorItem item = colors.get(position);
        holder.colorView.setBackgroundColor(item.color);
        holder.nameView.setText(item.name);
        // 选中的色块加深色边框
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        holder.frameView.setBackgroundColor(selected ? Color.DKGRAY : Color.TRANSPARENT);
        // The click listener is set again on every bind and reads the holder's current position,
        // because the position passed to bind can be stale after changes.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // NO_POSITION occurs while the row is being removed or the adapter is mid-update; the
            // tap is ignored then.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            int old = selectedPosition;
            selectedPosition = pos;
            // Both rows are rebound so the old one loses its frame and the new one gains it;
            // tapping the selected row rebinds it twice and reports it again.
            notifyItemChanged(old);
            notifyItemChanged(pos);
            if (listener != null) {
                listener.onColorSelected(colors.get(pos).color, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * Caches the frame, swatch and name views found once when the row is created.
     */
    static class VH extends RecyclerView.ViewHolder {
        final View frameView;
        final View colorView;
        final TextView nameView;

        VH(View itemView) {
            super(itemView);
            frameView = itemView.findViewById(R.id.color_frame);
            colorView = itemView.findViewById(R.id.color_view);
            nameView = itemView.findViewById(R.id.color_name);
        }
    }
}
