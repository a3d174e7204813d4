/*
 * Builds a shop screen from a fixed, in-memory list of rows and shows it in a swipe-to-refresh
 * list. initView finds the refresh layout and the TwoWayView. initData then builds the rows
 * through buildRecycleItems, which nests buildBannerTags inside the first row, and hands them to
 * ShopRecycleAdapter. The rows are a banner row, section title rows and product rows, told apart
 * by the ids set on them. A refresh fetches nothing: after a one-second delay it stops the spinner
 * and redraws the same list.
 */
package com.calretec.action.fragment;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.adapter.ShopRecycleAdapter;
import com.calretec.action.entity.RecycleItem;
import com.calretec.action.entity.ShopHeadImgTag;
import com.calretec.action.util.JListKit;

import java.util.List;

import org.lucasr.twowayview.widget.TwoWayView;

public class ShopFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private TwoWayView listView;

    private ShopRecycleAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    private List<Object> objects;
    private List<Object> extraObjects;

    /**
     * Filled by buildBannerTags and nested inside the first row. It is never cleared, so its
     * entries build up if the builder runs more than once.
     */
    private List<ShopHeadImgTag> bannerTags;
    /**
     * The list returned by buildRecycleItems and shown by the adapter. Like bannerTags, it is only
     * appended to and never cleared.
     */
    private List<RecycleItem> recycleItems;
    private View placeholderView = null;

    public ShopFragment2() {
        objects = JListKit.newArrayList();
        extraObjects = JListKit.newArrayList();

        bannerTags = JListKit.newArrayList();

        recycleItems = JListKit.newArrayList();

    }

    /**
     * Appends four tags, each holding an image URL string, to the bannerTags field and returns
     * that same list rather than a new one. A second call would return eight entries, with the
     * first four repeated.
     */
    private List<ShopHeadImgTag> buildBannerTags() {

        ShopHeadImgTag tag1 = new ShopHeadImgTag();
        tag1.setTag("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1487221110004&di=d6043e4b0c90ddf3ea5096c3d8eb8f58&imgtype=0&src=http%3A%2F%2Fimage.tianjimedia.com%2FuploadImages%2F2014%2F067%2F5116EPAUD762_1000x500.jpg");
        bannerTags.add(tag1);
        ShopHeadImgTag tag2 = new ShopHeadImgTag();
        tag2.setTag("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1487221129421&di=c085432cf7c15836f8a6479138740f39&imgtype=0&src=http%3A%2F%2Fimage85.360doc.com%2FDownloadImg%2F2015%2F05%2F0517%2F53199602_2.jpg");
        bannerTags.add(tag2);
        ShopHeadImgTag tag3 = new ShopHeadImgTag();
        tag3.setTag("https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1487221161254&di=fbb99c5dad3d5a2a2c8b0b44e8c0e081&imgtype=0&src=http%3A%2F%2Fimage.tianjimedia.com%2FuploadImages%2F2013%2F255%2FP52AOTE73EIG_1000x500.jpg");
        bannerTags.add(tag3);

        ShopHeadImgTag tag4 = new ShopHeadImgTag();
        tag4.setTag("http://img.mp.itc.cn/upload/20160408/97fdd200274f4a299e17b2ac25d9d931_th.jpg");
        bannerTags.add(tag4);

        return bannerTags;
    }

    /**
     * Appends rows in display order to the recycleItems field and returns it: a banner row, a
     * title row, six product rows, a second title row, then six more product rows, fifteen rows in
     * all.
     */
    private List<RecycleItem> buildRecycleItems() {
        RecycleItem recycleItem0 = new RecycleItem();
        // The banner row carries the whole tag list instead of an image URL of its own.
        recycleItem0.setHeadImgTags(buildBannerTags());
        // item type id of the banner row
        recycleItem0.setId(65281);
        recycleItems.add(recycleItem0);
//精品推荐
        RecycleItem recycleItem1 = new RecycleItem();
        recycleItem1.setTitle("精品推荐");
        // item type id of a section title row
        recycleItem1.setId(65282);
        recycleItems.add(recycleItem1);

        // Product rows set no id. Their image URL, two text lines and two price strings are stored
        // through these setters exactly as written.
        RecycleItem recycleItem2 = new RecycleItem();
        recycleItem2.setImageUrl("http://ezvivi.com/manage/0/product/205339/4-62.jpg");
        recycleItem2.setPriceText("宜居云面包机");
        recycleItem2.setDetailUrl("BM1353TB-3C");
        recycleItem2.setOriginalPrice("云食谱智能面包机");
        recycleItem2.setBadge("¥899");
        recycleItem2.setTag("¥899");
        recycleItems.add(recycleItem2);

        RecycleItem recycleItem3 = new RecycleItem();
        recycleItem3.setImageUrl("http://p.ishowx.com/uploads/allimg/160902/47-160Z2161321-50.jpg");
        recycleItem3.setPriceText("宜居云面包机");
        recycleItem3.setDetailUrl("BM2353TB-3C");
        recycleItem3.setOriginalPrice("云食谱智能面包机");
        recycleItem3.setBadge("¥799");
        recycleItem3.setTag("¥599");
        recycleItems.add(recycleItem3);

        RecycleItem recycleItem4 = new RecycleItem();
        recycleItem4.setImageUrl("http://imgsrc.baidu.com/baike/pic/item/eab9044c02653cb2d72afc93.jpg");
        recycleItem4.setPriceText("宜居云面包机");
        recycleItem4.setDetailUrl("BM2353TB-3C");
        recycleItem4.setOriginalPrice("云食谱智能面包机");
        recycleItem4.setBadge("¥799");
        recycleItem4.setTag("¥599");
        recycleItems.add(recycleItem4);

        RecycleItem recycleItem5 = new RecycleItem();
        recycleItem5.setImageUrl("http://gb.cri.cn/mmsource/images/2015/12/08/50/10085750568890980066.jpg");
        recycleItem5.setPriceText("宜居云牛扒机");
        recycleItem5.setDetailUrl("BM2345TB-3A");
        recycleItem5.setOriginalPrice("云食谱智能牛扒机");
        recycleItem5.setBadge("¥999");
        recycleItem5.setTag("¥799");
        recycleItems.add(recycleItem5);


        RecycleItem recycleItem6 = new RecycleItem();
        recycleItem6.setImageUrl("http://npic7.edushi.com/cn/zixun/zh-chs/2015-12/24/1450948717669.png");
        recycleItem6.setPriceText("宜居云牛扒机");
        recycleItem6.setDetailUrl("BM2345TB-3D");
        recycleItem6.setOriginalPrice("云食谱智能牛扒机");
        recycleItem6.setBadge("¥599");
        recycleItem6.setTag("¥399");
        recycleItems.add(recycleItem6);

        RecycleItem recycleItem7 = new RecycleItem();
        recycleItem7.setImageUrl("http://img5.imgtn.bdimg.com/it/u=1741799862,255870305&fm=206&gp=0.jpg");
        recycleItem7.setPriceText("宜居云牛扒机");
        recycleItem7.setDetailUrl("BM2345TB-3F");
        recycleItem7.setOriginalPrice("云食谱智能牛扒机");
        recycleItem7.setBadge("¥899");
        recycleItem7.setTag("¥699");
        recycleItems.add(recycleItem7);

        RecycleItem recycleItem8 = new RecycleItem();
        recycleItem8.setTitle("热销商品");
        // Reuses the title-row id, so this row gets the same row type as recycleItem1.
        recycleItem8.setId(65282);
        recycleItems.add(recycleItem8);


        // The product rows from here on set no detail URL, unlike the first six.
        RecycleItem recycleItem9 = new RecycleItem();
        recycleItem9.setImageUrl("http://img01.9yaocn.com/2016-06/30/5774c1b2/5774c1b257e1b67c1bd49162/1467275831878_172244.jpg");
        recycleItem9.setPriceText("宜居云牛扒机");
        recycleItem9.setOriginalPrice("云食谱智能牛扒机");
        recycleItem9.setBadge("¥799");
        recycleItem9.setTag("¥699");
        recycleItems.add(recycleItem9);

        RecycleItem recycleItem10 = new RecycleItem();
        recycleItem10.setImageUrl("http://www.bapi123.com/uploads/allimg/c160915/14I9311Q5K0-34952.jpg");
        recycleItem10.setPriceText("宜居云牛扒机");
        recycleItem10.setOriginalPrice("云食谱智能牛扒机");
        recycleItem10.setBadge("¥999");
        recycleItem10.setTag("¥799");
        recycleItems.add(recycleItem10);

        RecycleItem recycleItem11 = new RecycleItem();
        recycleItem11.setImageUrl("http://www.people.com.cn/mediafile/pic/20170319/18/2088615201746130034.jpg");
        recycleItem11.setPriceText("宜居云面包机");
        recycleItem11.setOriginalPrice("云食谱智能面包机");
        recycleItem11.setBadge("¥1099");
        recycleItem11.setTag("¥899");
        recycleItems.add(recycleItem11);

        RecycleItem recycleItem12 = new RecycleItem();
        recycleItem12.setImageUrl("http://korea.people.com.cn/NMediaFile/2016/0919/FOREIGN201609190813000375144069757.jpg");
        recycleItem12.setPriceText("宜居云牛扒机");
        recycleItem12.setOriginalPrice("云食谱智能牛扒机");
        recycleItem12.setBadge("¥699");
        recycleItem12.setTag("¥599");
        recycleItems.add(recycleItem12);

        RecycleItem recycleItem13 = new RecycleItem();
        recycleItem13.setImageUrl("http://lady.southcn.com/6/images/attachement/jpg/site4/20110524/90fba609e4270f45626e36.jpg");
        recycleItem13.setPriceText("宜居云面包机");
        recycleItem13.setOriginalPrice("云食谱智能面包机");
        recycleItem13.setBadge("¥699");
        recycleItem13.setTag("¥399");
        recycleItems.add(recycleItem13);

        RecycleItem recycleItem14 = new RecycleItem();
        recycleItem14.setImageUrl("http://img0.imgtn.bdimg.com/it/u=3384427895,309307135&fm=206&gp=0.jpg");
        recycleItem14.setPriceText("宜居云牛扒机");
        recycleItem14.setOriginalPrice("云食谱智能牛扒机");
        recycleItem14.setBadge("¥1299");
        recycleItem14.setTag("¥1099");
        recycleItems.add(recycleItem14);

        return recycleItems;
    }

    @Override
    protected void initView(View rootView) {
        this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.lay_refresh);
        // The spinner colours are colour resource ids, not raw colour values.
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Registers this fragment so that a swipe-down gesture calls onRefresh.
        refreshLayout.setOnRefreshListener(ShopFragment2.this);
        listView = (TwoWayView) rootView.findViewById(R.id.lv_shop_list);
        // Tells the RecyclerView-based list that adapter updates do not change its own size, so it
        // can skip resizing itself when items change.
        listView.setHasFixedSize(true);
        listView.setLongClickable(true);

    }

    @Override
    protected void initListener(View rootView) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_shop_2;
    }

    @Override
    protected void initData() {
        // The local list is the same object as the recycleItems field. listView must already have
        // been found by initView before this runs, or the adapter gets a null view.
        List<RecycleItem> recycleItems = buildRecycleItems();
         adapter=new ShopRecycleAdapter(getActivity(), recycleItems, listView);
        listView.setAdapter(adapter);
    }



    @Override
    public void onRefresh() {
        // new Handler() binds to the looper of the calling thread, so the runnable runs there
        // about 1000 ms later. No data is reloaded; the spinner is stopped and the same list is
        // laid out and redrawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShopFragment2.this.refreshLayout.setRefreshing(false);
                listView.requestLayout();

                adapter.notifyDataSetChanged();
            }
        }, 1000);
    }
}
