/*
 * A fragment that shows every ShopItem.getAllItem() entry in a two-column grid. It adapts to its
 * host: inside ShopListActivity it shows a title and a back button and hides inner_view, and
 * otherwise it shows inner_view. Tapping an entry asks for confirmation, then sends an ACTION_VIEW
 * intent for the item's path. If starting that intent throws, a toast is shown instead.
 */
package com.gartavan.camera.v2.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gartavan.camera.R;
import com.gartavan.camera.model.ShopItem;
import com.gartavan.camera.v2.ShopListActivity;
import com.gartavan.camera.v2.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

public class ShopFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateView() {
        // Inflated with no parent. All wiring happens afterwards in onViewCreated, which receives
        // this view.
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_shop, null, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        QMUITopBarLayout mineTopBar = view.findViewById(R.id.mine_topbar);
        View innerView = view.findViewById(R.id.inner_view);
        RecyclerView mRvList = view.findViewById(R.id.rv_list);
        mRvList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRvList.setAdapter(new ShopAdapter(getActivity()));
        // The host activity type decides the chrome. Only ShopListActivity gets the title and the
        // back button.
        if (getActivity() instanceof ShopListActivity) {
            mineTopBar.setTitle("商家");
            innerView.setVisibility(View.GONE);
            mineTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button hands off to the activity's own back handling rather than
                    // popping anything itself.
                    getActivity().onBackPressed();
                }
            });
        } else {
            innerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The adapter calls ShopItem.getAllItem() on every count and bind call. That list is its only
     * data source, and the adapter holds no copy of it.
     */
    public static class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopHolder> {

        private Context context;

        public ShopAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ShopHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop, parent, false);
            return new ShopHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ShopHolder holder, int position) {
            // The position indexes straight into the list. This relies on getAllItem returning the
            // same order and size that getItemCount reported.
            holder.initView(ShopItem.getAllItem().get(position));
        }


        @Override
        public int getItemCount() {
            return ShopItem.getAllItem().size();
        }

        public static class ShopHolder extends RecyclerView.ViewHolder {

            private View itemView;

            FrameLayout adLayout;

            public ShopHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            /**
             * Sets the name, loads the icon, and installs the click handler. Because the listener
             * is replaced on every bind, a recycled holder's click always uses the item it
             * currently shows.
             */
            public void initView(ShopItem shopItem) {
                ((TextView) itemView.findViewById(R.id.tv_name)).setText(shopItem.name);
                ImageView ivShop = itemView.findViewById(R.id.iv_shop);
                // A 6-pixel corner radius is applied through a bitmap transform before the icon is
                // drawn into ivShop.
                Glide.with(ivShop).asBitmap().apply(RequestOptions.bitmapTransform(new RoundedCorners(6))).load(shopItem.icon).into(ivShop);
                itemView.setOnClickListener(v -> {
                    QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(v.getContext());
                    builder.setMessage("是否打开外部应用淘宝？")
                            .addAction(new QMUIDialogAction("取消", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            }))

                            .addAction(new QMUIDialogAction("确定", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                    // If no installed app handles the parsed URI, startActivity
                                    // throws ActivityNotFoundException. That exception is caught
                                    // here and reported as a short toast.
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri content_url = Uri.parse(shopItem.path);
                                        intent.setData(content_url);
                                        itemView.getContext().startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(itemView.getContext(), "需要安装淘宝App", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }));
                    QMUIDialog qmuiDialog = builder.create();
                    qmuiDialog.show();

                });
            }
        }


    }


}
