/*
 * Main screen holding a sliding left menu and a tab host. Picking menu entry menuIdx retitles the
 * action bar and rebuilds the tabs from that entry's title array, each tab a SubFragment told its
 * menuIdx and subIndex through arguments. On creation it takes the session and area code from
 * LoginActivity's intent extras or from the "login" preferences. It then parses the properties and
 * area files LoginActivity wrote into entities and derives a display name for the area, which
 * child fragments read through the public getters. Once stopped, it finishes itself two minutes
 * later unless restarted.
 */
package com.dorroria.eduinfo;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorroria.Controller;
import com.dorroria.base.ActionBarFragmentActivity;
import com.dorroria.entity.Area;
import com.dorroria.entity.AreaEntity;
import com.dorroria.entity.PropertyEntity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarFragmentActivity {

    private final String TAG = "MainActivity";

    private SlidingMenu mSlidingMenu;
    private FragmentTabHost mTabHost;
    /**
     * Index into titleIds and idArray, so it must stay between 0 and 3; addTab copies it into
     * every tab it creates.
     */
    private int menuIdx;
    private String sessionId;
    private String areaCode;
    private String newsAreaCode; //用来标记新闻的请求区域
    private String areaName;
    /**
     * Holds the delayed-finish thread started by the latest onStop, so onRestart can interrupt it.
     */
    private Thread finishThread;

    private Controller controller;

    /**
     * Parallel arrays: entry i gives the action-bar title and the tab-title array for menu entry
     * i.
     */
    int[] titleIds = new int[]{R.string.news, R.string.teaching, R.string.school, R.string.space};
    int[] idArray = new int[]{R.array.news_title, R.array.teaching_title, R.array.school_title, R.array.space_title};

    private PropertyEntity propertyEntity = new PropertyEntity();
    private AreaEntity areaEntity = new AreaEntity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "---->>onCreate");
        setContentView(R.layout.activity_main);

        menuIdx = 0;

        mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        // The tab host is set up before createTabs, which adds tabs to it.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        createSlidingMenu();

        createTabs();

        findViewById(R.id.actionbar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingMenu.toggle();
            }
        });

        // Controller must exist before loadLocalInfo, which reads the files through it.
        controller = new Controller(this);

        // Only LoginActivity's handler sends isFirst true; the launch from LoginActivity.onCreate
        // sends no extras, so the default false selects the preferences.
        boolean isFirst = getIntent().getBooleanExtra("isFirst", false);
        Log.d(TAG,""+isFirst);
        if (isFirst) {
            areaCode = getIntent().getStringExtra("areaCode");
            sessionId = getIntent().getStringExtra("sessionId");
        }
        else {
            SharedPreferences pf = getSharedPreferences("login", MODE_PRIVATE);
            //从配置中读取配置信息
            areaCode = pf.getString("areaCode", "");
            sessionId = pf.getString("sessionId", "");
        }
        loadLocalInfo();
        // Copied once here, so the news area stays the start-up area even after setAreaCode
        // changes areaCode.
        newsAreaCode = areaCode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and only opens or closes the menu, so it never leaves the activity.
            mSlidingMenu.toggle();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void createSlidingMenu() {
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        try {
            // Display.getSize throws NoSuchMethodError on platforms older than it, where the
            // deprecated getWidth and getHeight give the same size.
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        Drawable drawable = getResources().getDrawable(R.drawable.new_icon_nor);
        int drawableWidth = 0;

        if (drawable != null) drawableWidth = drawable.getIntrinsicWidth();
        // The behind offset is how much of the content stays visible with the menu open; a
        // 1080-pixel screen and a 120-pixel icon give 960, leaving a menu strip as wide as the
        // icon.
        int leftWidth = size.x - drawableWidth;

        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setBehindOffset(leftWidth);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mSlidingMenu.setMenu(R.layout.layout_left_menu);


        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MainMenuFragment(this)).commit();
        // Runs the committed transaction now rather than later, so the menu fragment is in place
        // when onCreate continues.
        getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * menuIdx is stored before createTabs because addTab copies the field into each tab's
     * arguments.
     */
    public void menuBtnChecked(int menuIdx) {
        this.menuIdx = menuIdx;
        createTabs();
        mSlidingMenu.toggle();
    }

    private void createTabs() {

        TextView titleTV = (TextView) findViewById(R.id.actionbar_title);
        titleTV.setText(titleIds[menuIdx]);

        String[] titles = getResources().getStringArray(idArray[menuIdx]);

        // Clearing first keeps the previous entry's tabs from piling up; the tab count then equals
        // the length of the chosen title array.
        mTabHost.clearAllTabs();
        for (int i = 0; i < titles.length; i++) {
            addTab(titles[i], i);
        }
    }

    private void addTab(String name, int subIndex) {
        View indicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        assert indicator != null;
        ((TextView) indicator.findViewById(R.id.textView)).setText(name);
        Bundle bundle = new Bundle();
        bundle.putInt("menuIdx", menuIdx);
        bundle.putInt("subIndex", subIndex);
        // The display name also serves as the tab's tag.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(name).setIndicator(indicator);
        // SubFragment reads menuIdx and subIndex from this bundle to choose its inner tabs.
        mTabHost.addTab(tabSpec, SubFragment.class, bundle);
    }

    private void loadLocalInfo() {

        /**加载属性文件**/
        String properties = controller.readFile("properties"); //获取属性文件
        assert properties != null;
        try {
            // A JSONException is only printed, leaving propertyEntity as parsing left it, and
            // loading goes on with the area file.
            propertyEntity.parseJson(new JSONObject(properties)); //解析属性
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /******加载区域信息******/
        String areaInfo = controller.readFile("area");
        assert areaInfo != null;
        try {
            areaEntity.parseJson(new JSONArray(areaInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Builds areaName from the node matching areaCode. A parent code of "-2" or "-1" marks the
        // top level, so only the node name is used. Otherwise the parent name is joined with "·",
        // and if the parent code is six characters long, the grandparent is prefixed too, giving
        // "A·B·C". A parent missing from the list leaves the node name alone.
        List<Area> areaList = areaEntity.getAreaList();

        if (areaList != null) {
            for (Area area : areaList) { //区域关系表
                String code = area.getNodeCode();
                // Every node whose code matches sets areaName again, so with duplicate codes the
                // last match wins.
                if(code.equals(areaCode)) {
                    String parentCode = area.getParentCode(); //上级地市代码
                    if (parentCode.equals("-2") || parentCode.equals("-1")) {
                        areaName = area.getNodeName(); //如果地市代码为-2或-1表明是省则市不需要显示
                    }
                    else {
                        areaName = area.getNodeName();
                        for (Area area1 : areaList) {
                            if (area1.getNodeCode().equals(parentCode)) {
                                areaName = area1.getNodeName() + "·" + area.getNodeName();
                                if (parentCode.length() == 6) {
                                    for (Area area2 : areaList) {
                                        if (area2.getNodeCode().equals(area1.getParentCode())) {
                                            // The grandparent is looked up by the parent node's
                                            // own parent code, and each match adds one more
                                            // prefix.
                                            areaName = area2.getNodeName() + "·" + areaName;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.d(TAG,areaName);
                    setAreaName(areaName);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back before the two minutes are up cancels the pending finish.
        if (finishThread != null) finishThread.interrupt();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Two minutes (1000 * 60 * 2 = 120000 ms) after the activity stops, it is finished from a
        // background thread, unless it is restarted first.
        finishThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000 * 60 * 2);
                    // finish runs on this background thread after the sleep; an interrupt from
                    // onRestart lands in the catch instead and skips it.
                    MainActivity.this.finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        finishThread.start();

    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }

    /**
     * Changes the code returned by getAreaCode, but not newsAreaCode or areaName.
     */
    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaCode() {
        return this.areaCode;
    }

    public String getNewsAreaCode() {
        return newsAreaCode;
    }


    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the instance filled in loadLocalInfo, not a copy, so callers share it.
     */
    public PropertyEntity getPropertyEntity() {
        return propertyEntity;
    }

    public AreaEntity getAreaEntity() {
        return areaEntity;
    }
}
