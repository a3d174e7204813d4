/*
 * Shows shop goods as horizontal RecyclerView cards: an image, the current price in red, and the
 * original price with a "¥" prefix and struck through. The structure matches the food
 * recommendation adapter: onCreateViewHolder and onBindViewHolder go through createHolder and
 * bindHolder, and an optional listener receives the clicked row's position. The ListView given to
 * the constructor is passed to AsyncImageLoader for each image.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.entity.ShopDeviceEntityList;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DisplayTool;

import java.util.List;

public class SlideShowAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnItemClickListener itemClickListener;
    private ListView listView;
    private List<ShopDeviceEntityList.ShopGoods.ListGoods> goods;

    /**
     * goods is kept by reference. A null list gives zero items rather than an error.
     */
    public SlideShowAdapter(Context context, List<ShopDeviceEntityList.ShopGoods.ListGoods> goods, ListView listView){
        this.context = context;
        this.goods = goods;
        this.listView = listView;
    }
    @Override
    public int getItemCount() { return goods == null ? 0 : goods.size();}

    /**
     * The row layout is inflated from the adapter's context and not attached to parent.
     * RecyclerView attaches it later.
     */
    public SlideShowViewHolder createHolder(ViewGroup parent, int viewType) {
        return new SlideShowViewHolder(LayoutInflater.from(context).inflate(R.layout.view_home_shop_slide_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SlideShowViewHolder) holder, position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void bindHolder(final SlideShowViewHolder holder, final int position){
        final ShopDeviceEntityList.ShopGoods.ListGoods item = goods.get(position);
        // Concatenating with "" turns the price into a String, so the CharSequence overload of
        // setText is used and the value is never read as a resource id.
        holder.username.setText(item.goodsCurrentPrice+"");
        // For example, a goodsPrice of 99 shows "¥99", drawn struck through by the holder setup.
        holder.secondTitle.setText("¥"+item.goodsPrice);
//这里就是获取图片的地方
        AsyncImageLoader.getInstance(context).setLoadingImage(R.mipmap.bg_default);
        AsyncImageLoader.getInstance(context).setErrorImage(R.mipmap.bg_default);
        // Images are requested at 80 dp squared, converted to pixels.
        AsyncImageLoader.getInstance(context).displayImage(listView,holder.avatar,item.imgUrl, DisplayTool.dpToPx(context, 80),DisplayTool.dpToPx(context, 80), 0);
        // A listener set after binding reaches only rows bound afterwards.
        if (itemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken when the click happens, so it stays right after the
                    // list shifts. It can be -1 (RecyclerView.NO_POSITION) during removal.
                    final int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    class SlideShowViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView username;
        TextView secondTitle;
        public SlideShowViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.circle_iv_slide_avatar);
            username = (TextView) itemView.findViewById(R.id.tv_slide_username);
            // The red colour and the strike-through are set once per holder. No bind code changes
            // them, so they persist across rebinds. Strike-through is added to the existing
            // paint flags.
            username.setTextColor(Color.RED);
            secondTitle = (TextView) itemView.findViewById(R.id.tv_slide_secondTitle);
            secondTitle.getPaint().setFlags(secondTitle.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View view,int position);
    }
}
