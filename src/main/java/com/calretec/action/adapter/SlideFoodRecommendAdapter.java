/*
 * Shows food recommendations as RecyclerView cards, each with a menu name and a picture, and the
 * second title hidden. onCreateViewHolder and onBindViewHolder delegate to public createHolder and
 * bindHolder, which inflate and fill SlideFoodRecommendHolder. An optional click listener gets the
 * clicked view and its current adapter position. The ListView given to the constructor is handed
 * to AsyncImageLoader for each picture.
 */
package com.calretec.action.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.entity.FoodRecommendList;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DisplayTool;

import java.util.ArrayList;
import java.util.List;

public class SlideFoodRecommendAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnItemClickListener itemClickListener;
    private ListView listView;
    private List<FoodRecommendList.FoodRecommend> recommends = new ArrayList<>();

    /**
     * The caller's list is kept by reference, not copied. The caller must call notify methods
     * after changing it.
     */
    public SlideFoodRecommendAdapter(Context context,List<FoodRecommendList.FoodRecommend> recommends,ListView listView){
        this.context = context;
        this.recommends = recommends;
        this.listView = listView;
    }
    @Override
    public int getItemCount() { return recommends == null ? 0 : recommends.size();}

    /**
     * Inflates using the adapter's context rather than the parent's, without attaching the view to
     * parent.
     */
    public SlideFoodRecommendHolder createHolder(ViewGroup parent, int viewType) {
        return new SlideFoodRecommendHolder(LayoutInflater.from(context).inflate(R.layout.view_home_slide_item, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SlideFoodRecommendHolder) holder, position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void bindHolder(final  SlideFoodRecommendHolder holder, final int position){
        final FoodRecommendList.FoodRecommend item = recommends.get(position);
        holder.username.setText(item.menuName);
//这里就是获取图片的地方
        holder.avatar.setTag(item.pictureUrl);
        // The loader is shared through getInstance, so these placeholder settings apply to every
        // later load through it, not just this card.
        AsyncImageLoader.getInstance(context).setLoadingImage(R.mipmap.bg_default);
        AsyncImageLoader.getInstance(context).setErrorImage(R.mipmap.bg_default);
        // Pictures are requested at 90 dp squared, converted to pixels.
        AsyncImageLoader.getInstance(context).displayImage(listView,holder.avatar,item.pictureUrl, DisplayTool.dpToPx(context, 90),DisplayTool.dpToPx(context, 90), 2);
        // Hidden on every bind, because this layout is shared with views where the second title is
        // used.
        holder.secondTitle.setVisibility(View.GONE);
        // Only rows bound after setOnItemClickListener get a click handler. Rows bound earlier
        // stay unclickable until they are rebound.
        if (itemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than from the bind-time position, so it stays
                    // right after inserts or removals. It may be RecyclerView.NO_POSITION (-1)
                    // while the row is being removed.
                    final int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    class SlideFoodRecommendHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView username;
        TextView secondTitle;
        public SlideFoodRecommendHolder (View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.circle_iv_slide_avatar);
            username = (TextView) itemView.findViewById(R.id.tv_slide_username);
            secondTitle = (TextView) itemView.findViewById(R.id.tv_slide_secondTitle);
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View view,int position);
    }
}
