/*
 * Shows the detail screen for one app whose id arrives in the launch Intent. onCreate reads the
 * id, and init requests the app record through the root LoaddingView. When that request succeeds,
 * allSuccess fills the header and builds three pager pages: detail, guide and eliteApp. It also
 * wires three tab views and a sliding indicator to those pages. The guide page fetches its own
 * list, and the eliteApp page builds its full grid, only the first time each is selected; a record
 * equal to Data.NULL sends the user back instead.
 */
package com.lanbezo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanbezo.app.APKButtonBinder;
import com.lanbezo.app.Count;
import com.lanbezo.app.DataBinder;
import com.lanbezo.app.DataLoader;
import com.lanbezo.app.R;
import com.lanbezo.app.view.AppSimpleListItemView;
import com.lanbezo.app.view.AutoLoadListView;
import com.lanbezo.app.view.LoaddingView;
import com.lanbezo.app.view.PicView;
import com.jaldatec.android.data.Data;
import com.jaldatec.android.data.formater.JsonData;
import com.jaldatec.android.tool.DeviceTool;
import com.jaldatec.android.tool.StringTool;
import com.jaldatec.android.tool.UnitTool;
import com.jaldatec.android.view.AsyncImageView;
import com.jaldatec.android.view.ViewPager;

public class App extends Base {

    /**
     * Id of the app to show, read from the "aid" extra that launch stores. It is sent as the
     * request parameter and later reported to Count.
     */
    private int aid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addView(R.layout.activity_app);
        // Must run before init, which copies aid into the request parameters.
        aid = this.getIntent().getExtras().getInt("aid");
        init();
    }

    /**
     * Tab indicator view; allSuccess sets its width and left margin, and the page listener shifts
     * it as the pager scrolls.
     */
    private View ck;
    /**
     * Kept as a field so click listeners created later can switch pages.
     */
    private ViewPager pager;

    private void init() {
        setTitle("详情");
        setBackButton(null);
        setSearchButton();

        LoaddingView loaddingView = (LoaddingView) findViewById(R.id.activity_main_app_root);
        final DataLoader.Params params = new DataLoader.Params();
        params.add("aid", String.valueOf(aid));

        // Each array holds one entry per request, read by position, so the loader makes one
        // request here and content[0] in allSuccess is its body; caching is off.
        final String[] urlList = { "http://interface.example/app/" };
        final DataLoader.Params[] paramsList = { params };
        final Boolean[] authList = { false };
        final Boolean[] forceLoginList = { false };
        final Boolean[] useCacheList = { false };

        final LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
            // Per-request callback left empty; all work waits for allSuccess.
            @Override
            public void success(int i, byte[] content, View view) {}

            @SuppressWarnings("deprecation")
            @Override
            public boolean allSuccess(byte[][] content, View view) {

                // The response is parsed as JSON and only its "data" member is used; Data.NULL
                // there means no record and falls through to goBack below.
                final Data data = JsonData.Load(StringTool.fromBytes(content[0])).get("data");
                if (data != Data.NULL) {

                    {
                        // icon
                        String url = data.get("thumbpic").toString();
                        if (url.startsWith("http://")) {
                            AsyncImageView icon = (AsyncImageView) findViewById(R.id.activity_app_icon);
                            icon.asyncLoad(url);
                        }
                    }

                    {
                        // title
                        TextView title = (TextView) findViewById(R.id.activity_app_title);
                        title.setText(data.get("title").toString());
                    }

                    {
                        // elite rating marker
                        ImageView elite = (ImageView) findViewById(R.id.activity_app_elite);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) elite.getLayoutParams();
                        // Places the marker's centre at elite tenths of its own width: for elite 7
                        // and width 40, 7*40/10 - 40/2 = 28 - 20 = 8. Multiplying before dividing
                        // keeps the integer result from truncating early.
                        lp.leftMargin = data.get("elite").toInt() * lp.width / 10 - (lp.width / 2);
                        elite.setLayoutParams(lp);
                    }

                    {
                        // info
                        TextView info = (TextView) findViewById(R.id.activity_app_info);
                        // The size is divided by 1024 with integer division, so 5000 shows as 4M.
                        info.setText(data.get("click").toInt() + "次下载  " + (data.get("download").get("size").toInt() / 1024) + "M");
                    }

                    // checker
                    ck = findViewById(R.id.activity_app_ck);
                    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ck.getLayoutParams();
                    final int w = DeviceTool.getDisplay(context).getWidth();
                    // The indicator spans a third of the screen width, one slot per tab.
                    lp.width = w / 3;

                    {
                        pager = (ViewPager) findViewById(R.id.activity_app_pager);
                        // Each tab view carries its page index as a tag, so one listener serves
                        // all three; the tags 0 to 2 must match the addPage order below.
                        OnClickListener onClickListener = new OnClickListener() {
                            public void onClick(View v) {
                                int index = (Integer) v.getTag();
                                pager.setCurrentItem(index);
                            }
                        };

                        {
                            View cv = findViewById(R.id.activity_app_c1);
                            cv.setOnClickListener(onClickListener);
                            cv.setTag(0);
                        }
                        {
                            View cv = findViewById(R.id.activity_app_c2);
                            cv.setOnClickListener(onClickListener);
                            cv.setTag(1);
                        }
                        {
                            View cv = findViewById(R.id.activity_app_c3);
                            cv.setOnClickListener(onClickListener);
                            cv.setTag(2);
                        }
                    }

                    // The three pages are inflated without a parent and attached later through
                    // pager.addPage.
                    ScrollView detail = (ScrollView) View.inflate(context, R.layout.activity_app_detail, null);
                    final ScrollView eliteApp = (ScrollView) View.inflate(context, R.layout.activity_app_eliteapp, null);
                    final LoaddingView guide = (LoaddingView) View.inflate(context, R.layout.activity_app_guide, null);

                    {
                        Data sf = data.get("sunflower");
                        // The helper block stays hidden unless sunflower.open is true.
                        if (sf.get("open").toBoolean()) {
                            {
                                detail.findViewById(R.id.activity_app_detail_sunflower).setVisibility(View.VISIBLE);
                                AsyncImageView icon = (AsyncImageView) detail.findViewById(R.id.activity_app_detail_sunflower_icon);
                                icon.asyncLoad(sf.get("icon").toString());
                            }

                            {
                                TextView title = (TextView) detail.findViewById(R.id.activity_app_detail_sunflower_title);
                                title.setText(data.get("title").toString() + "攻略助手");
                            }

                            {
                                Data download = sf.get("download");
                                // The button is wired only when a download entry exists; its tag
                                // is the whole sunflower record, not just the download entry.
                                if (download != null && download != Data.NULL) {
                                    TextView btn = (TextView) detail.findViewById(R.id.activity_app_detail_sunflower_download);
                                    btn.setTag(sf);
                                    APKButtonBinder.toTextView(btn, handler);
                                    APKButtonBinder.observe(download.get("package").toString(), download.get("url").toString());
                                }
                            }
                        }
                    }

                    {
                        // pic
                        Data pic = data.get("pic");
                        // The picture strip stays hidden when pic is missing or empty.
                        if (pic != Data.NULL && pic.getLength() > 0) {
                            LinearLayout picview = (LinearLayout) (((PicView) detail.findViewById(R.id.activity_app_detail_pic))
                                    .getChildAt(0));
                            OnClickListener onClickListener = new OnClickListener() {
                                public void onClick(View v) {
                                    // Receives the full picture list plus the tapped index, both
                                    // stored as tags on each thumbnail.
                                    Picture.launch(context, (Data) v.getTag(R.id.View_tag_1), (Integer) v.getTag(R.id.View_tag_2));
                                }
                            };

                            int m = UnitTool.DipToPixels(context, 3);
                            int c = pic.getLength();
                            LinearLayout.LayoutParams pvlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
                            for (int i = 0; i < c; i++) {
                                Data item = pic.get(i);

                                AsyncImageView pv = new AsyncImageView(context);
                                pv.setPadding(m, m, m, m);
                                // Aspect ratio is the item's width over its height, e.g. 480/800
                                // gives 0.6.
                                pv.setScale(item.get("width").toFloat() / item.get("height").toFloat());
                                pv.asyncLoad(item.get("thumb").toString());

                                pv.setTag(R.id.View_tag_1, pic);
                                pv.setTag(R.id.View_tag_2, i);
                                pv.setOnClickListener(onClickListener);

                                // One LayoutParams instance is shared by every thumbnail in the
                                // strip.
                                picview.addView(pv, pvlp);
                            }

                            detail.findViewById(R.id.activity_app_detail_pic).setVisibility(View.VISIBLE);
                        }
                    }

                    {
                        // intro
                        final TextView intro = (TextView) detail.findViewById(R.id.activity_app_detail_intro);
                        intro.setText(data.get("intro").toSpanned());
                        intro.setMovementMethod(LinkMovementMethod.getInstance());
                        detail.findViewById(R.id.activity_app_detail_more_intro).setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // Lifts the line cap on the intro so the full text shows.
                                intro.setMaxLines(100000); // no
                                                           // limit!
                            }
                        });
                    }

                    // elite
                    detail.findViewById(R.id.activity_app_detail_more_elite).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // Jumps to the eliteApp page, which builds its full grid the first
                            // time it is selected.
                            pager.setCurrentItem(2);
                        }
                    });

                    TableLayout elites = (TableLayout) detail.findViewById(R.id.activity_app_detail_elite);

                    // edata, c, tlp and p are final because the page listener reuses them to build
                    // the full grid.
                    final Data edata = data.get("eliteApp");
                    final int c = edata.getLength();
                    final TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT);
                    TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    trlp.weight = 1;
                    trlp.gravity = Gravity.CENTER;
                    final int p = UnitTool.DipToPixels(context, 3);
                    // the detail page shows only the first two rows
                    for (int i = 0; i < 6; i += 3) {
                        TableRow row = new TableRow(context);
                        for (int j = 0; j < 3; j++) {
                            // Skips slots past the end of the list.
                            if ((i + j) < c) {
                                AppSimpleListItemView item = new AppSimpleListItemView(context);
                                item.setData(edata.get(i + j));

                                item.setPadding(p, p * 3, p, p * 3);

                                row.addView(item);
                            }
                        }

                        elites.addView(row, tlp);
                    }

                    // The page order fixes the indices used by the tab tags, the more-elite button
                    // and onPageSelected: detail is 0, guide is 1 and eliteApp is 2.
                    pager.addPage("detail", detail);
                    pager.addPage("guide", guide);
                    pager.addPage("eliteApp", eliteApp);

                    pager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
                        // Flags that make each lazy page set up only once for this listener.
                        boolean initGuide = false, initEliteApp = false;

                        @Override
                        public void onPageScrollStateChanged(int state) {}

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // Slides the indicator one third of the screen per page: with w 720,
                            // position 1 and offset 0.5, the margin is 720*1.5/3 = 360.
                            lp.leftMargin = (int) (w * (position + positionOffset) / 3);
                            ck.setLayoutParams(lp);
                        }

                        @Override
                        public void onPageSelected(int id) {
                            // The guide list is requested the first time page 1 is selected.
                            if (id == 1 && !initGuide) {
                                DataLoader.Params params = new DataLoader.Params();
                                params.add("tid", "1");
                                // r carries the aid from the response, not the aid field.
                                params.add("r", data.get("aid").toString());

                                final String[] urlList = { "http://interface.example/archive/" };
                                final DataLoader.Params[] paramsList = { params };
                                final Boolean[] authList = { false };
                                final Boolean[] forceLoginList = { false };
                                final Boolean[] useCacheList = { false };

                                LoaddingView.OnLoadListener listener = new LoaddingView.OnLoadListener() {
                                    @Override
                                    public void success(int i, byte[] content, View view) {}

                                    @Override
                                    public boolean allSuccess(byte[][] content, View view) {

                                        AutoLoadListView list = (AutoLoadListView) view;
                                        // The binder receives the same URL, params and flags that
                                        // this first request used.
                                        DataBinder.toArchiveList(context, list, JsonData.Load(StringTool.fromBytes(content[0])), urlList[0],
                                                paramsList[0], authList[0], forceLoginList[0]);
                                        return true;
                                    }

                                    @Override
                                    public void error(int i) {
                                        popToast("数据加载错误");
                                    }
                                };

                                guide.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);
                                // Set right after the load starts, so selecting the page again
                                // never requests again, whether or not that load succeeded.
                                initGuide = true;
                            }
                            else if (id == 2 && !initEliteApp) {
                                TableLayout elites = (TableLayout) eliteApp.findViewById(R.id.activity_app_eliteapp);

                                // Builds every item in rows of three: c = 7 gives rows at 0, 3 and
                                // 6, and the last row holds one item.
                                for (int i = 0; i < c; i += 3) {
                                    TableRow row = new TableRow(context);
                                    for (int j = 0; j < 3; j++) {
                                        if ((i + j) < c) {
                                            AppSimpleListItemView item = new AppSimpleListItemView(context);
                                            item.setData(edata.get(i + j));

                                            item.setPadding(p, p * 3, p, p * 3);

                                            row.addView(item);
                                        }
                                    }

                                    elites.addView(row, tlp);
                                }

                                initEliteApp = true;
                            }
                        }
                    });

                    {
                        // download
                        Data download = data.get("download");

                        if (download != Data.NULL) {
                            TextView btn = (TextView) findViewById(R.id.activity_app_download);
                            // The tag is the whole app record, while observe gets the package and
                            // URL from its download entry.
                            btn.setTag(data);
                            APKButtonBinder.toTextView(btn, handler);
                            APKButtonBinder.observe(download.get("package").toString(), download.get("url").toString());
                            // The button only becomes visible when a download entry exists.
                            btn.setVisibility(View.VISIBLE);
                        }
                    }

                    {
                        // Counting runs only when the response's aid is positive, but it passes
                        // the aid field from the Intent together with the response's mid.
                        if (data.get("aid").toInt() > 0) {
                            Count.dede(aid, data.get("mid").toInt(), true);
                        }
                    }

                    return true;
                }

                // No record, so leave the screen.
                goBack();
                return true;
            }

            @Override
            public void error(int i) {
                popToast("数据加载错误");
            }
        };

        // Starts the request; everything above only configures it.
        loaddingView.load(urlList, paramsList, authList, forceLoginList, useCacheList, listener);

    }

    /**
     * Entry point that stores aid in the Intent extras so onCreate can read it back.
     */
    public static void launch(Context context, int aid) {
        Bundle bundle = new Bundle();
        bundle.putInt("aid", aid);
        Intent intent = new Intent(context, App.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
