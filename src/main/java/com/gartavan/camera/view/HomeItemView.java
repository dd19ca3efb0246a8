/*
 * A list row that shows one PicSize's name and pixel dimensions. Clicking it opens a two-item menu
 * dialog, and the chosen item is routed to one of two listeners supplied by the caller. The row
 * reacts to clicks only after setItemData, and calling it again replaces both the text and the
 * click handler.
 */
package com.gartavan.camera.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gartavan.camera.R;
import com.gartavan.camera.model.PicSize;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

/**
 * One size preset: its name and pixels. A click offers 从相册选择 (first listener) and 拍照
 * (second listener) in a menu dialog; the listeners dismiss it.
 */
public class HomeItemView extends FrameLayout {

    private TextView tvName;
    private TextView tvSize;

    public HomeItemView(Context context) {
        super(context);
        // The row fills the parent's width and takes the height of the inflated content; inflate
        // attaches view_home_item directly to this FrameLayout.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.view_home_item, this, true);
        tvName = findViewById(R.id.tv_size_name);
        tvSize = findViewById(R.id.tv_size_px);
    }

    public void setItemData(PicSize size, DialogInterface.OnClickListener albumListener,
                            DialogInterface.OnClickListener cameraListener) {
        tvName.setText(size.name);
        // For a 295×413 size this shows "295×413px".
        tvSize.setText(size.width + "×" + size.height + "px");
        setOnClickListener(v -> new QMUIDialog.MenuDialogBuilder(getContext())
                .addItems(new String[]{"从相册选择", "拍照"}, (dialog, which) -> {
                    // Index 0 is the album entry; every other index goes to the camera listener.
                    if (which == 0) {
                        albumListener.onClick(dialog, which);
                    } else {
                        cameraListener.onClick(dialog, which);
                    }
                })
                .create().show());
    }
}
