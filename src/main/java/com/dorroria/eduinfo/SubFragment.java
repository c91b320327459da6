/*
 * Inner tab page for one top-level tab of MainActivity: its arguments menuIdx and subIndex choose
 * which fragment classes fill a nested FragmentTabHost. Several choices pair a chart tab with a
 * list tab, the teaching staff choice adds a third search tab, and choices with a single tab hide
 * the tab bar. Values outside the known cases fall back to a single list or news tab.
 */
package com.dorroria.eduinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorroria.News.NewsFragment;
import com.dorroria.News.NoticeFragment;
import com.dorroria.People.PlatformChartFragment;
import com.dorroria.People.PlatformListFragment;
import com.dorroria.People.SpaceChartFragment;
import com.dorroria.People.SpaceListFragment;
import com.dorroria.School.CampusChartFragment;
import com.dorroria.School.CampusListFragment;
import com.dorroria.School.MultipleMediaChartFragment;
import com.dorroria.School.MultipleMediaListFragment;
import com.dorroria.Teaching.InstallChartFragment;
import com.dorroria.Teaching.InstallListFragment;
import com.dorroria.Teaching.ResourceChartFragment;
import com.dorroria.Teaching.ResourceListFragment;
import com.dorroria.Teaching.TeacherChartFragment;
import com.dorroria.Teaching.TeacherListFragment;
import com.dorroria.Teaching.TeacherSearchFragment;

public class SubFragment extends Fragment {

    private int menuIdx;
    private int subIndex;

    /**
     * Kept from onCreateView so the addTab helpers can inflate tab indicators later.
     */
    private LayoutInflater inflater;

    /**
     * Exposed through getmTabHost; it is null until onCreateView has run.
     */
    private FragmentTabHost mTabHost;

    public SubFragment() {}

    public FragmentTabHost getmTabHost() {
        return mTabHost;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;
        Bundle bundle = getArguments();
        // These come from the bundle MainActivity.addTab attaches; missing keys default to 0.
        menuIdx = bundle.getInt("menuIdx",0);
        subIndex = bundle.getInt("subIndex",0);

        View layout = inflater.inflate(R.layout.fragment_sub, container, false);
        assert layout != null;
        mTabHost = (FragmentTabHost) layout.findViewById(R.id.tabHost);
        // The child fragment manager makes the inner tabs' fragments children of this fragment
        // rather than of the activity.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        //判断分别添加标签页
        createTabs();
        return layout;
    }

    private void createTabs() {
        // The cases follow MainActivity's titleIds order: news, teaching, school, space; any other
        // value falls back to news.
        switch (menuIdx) {
            case 0: //新闻
                createNewsTabs();
                break;
            case 1: //教学管理
                createTeachingTabs();
                break;
            case 2: //校园管理
                createSchoolTabs();
                break;
            case 3: //空间管理
                createSpaceTabs();
                break;
            default:
                createNewsTabs();
        }
    }


    private void createNewsTabs() {
        // Every news choice yields one tab, NewsFragment or NoticeFragment, so the tab bar is
        // hidden for all of them.
        switch (subIndex) {
            case 0:
                addTab(NewsFragment.class,0); //新闻
                break;
            case 1:
                addTab(NoticeFragment.class,0); //公告
                break;
            default:
                addTab(NewsFragment.class,0);
        }

        /*这个方法把tabWidget隐藏*/
        mTabHost.getTabWidget().setVisibility(View.GONE);
    }

    private void createTeachingTabs() {
        switch (subIndex) {
            case 0: //设备安装管理
                addTab(InstallChartFragment.class, 0);
                addTab(InstallListFragment.class, 1);
                break;
            case 1: //资源情况
                addTab(ResourceChartFragment.class, 0);
                addTab(ResourceListFragment.class, 1);
                break;
            case 2: //师资情况
                // The staff choice uses addTeacherTab to get three indicators: chart, list and
                // search.
                addTeacherTab(TeacherChartFragment.class, 0);
                addTeacherTab(TeacherListFragment.class, 1);
                addTeacherTab(TeacherSearchFragment.class, 2);
                break;
            case 3: //班班通校验
                addTab(InstallListFragment.class,0);
                // A single tab needs no tab bar, so it is hidden.
                mTabHost.getTabWidget().setVisibility(View.GONE);
                break;
            default:
                addTab(InstallListFragment.class,0);
                mTabHost.getTabWidget().setVisibility(View.GONE);
                break;
        }
    }

    private void createSchoolTabs() {
        switch (subIndex) {
            case 0: //校园栏目
                addCampusTab(CampusChartFragment.class, 0);
                addCampusTab(CampusListFragment.class, 1);
                break;
            case 1: //多媒体资源
                addTab(MultipleMediaChartFragment.class, 0);
                addTab(MultipleMediaListFragment.class, 1);
                break;
            default:
                addTab(MultipleMediaListFragment.class, 0);
                mTabHost.getTabWidget().setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The platform and usage choices pair chart and list tabs; any other sub-index shows only
     * SpaceListFragment.
     */
    private void createSpaceTabs() {
        switch (subIndex) {
            case 0: //空间平台分情况
                addTab(PlatformChartFragment.class,0);
                addTab(PlatformListFragment.class,1);
                break;
            case 1: //空间使用情况
                addTab(SpaceChartFragment.class,0);
                addTab(SpaceListFragment.class,1);
                break;
            default:
                addTab(SpaceListFragment.class,0);
                mTabHost.getTabWidget().setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Index 0 gets the left indicator and index 1 the right list one; the left layout is inflated
     * first and replaced for index 1. Tags are "Tab0" and "Tab1", and the fragments get no
     * arguments.
     */
    private void addTab(Class<?> classType, int idx) {
        View view = inflater.inflate(R.layout.bottom_tab_left_indicator, null);
        if (idx == 1) { //如果是列表界面，则加载另一种图标
            view = inflater.inflate(R.layout.bottom_tab_right_list_indicator, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("Tab" + idx).setIndicator(view),classType,null);
    }

    /**
     * Three positions: 0 uses the left indicator, 1 the middle list one and 2 the teacher list
     * one, with tags "Tab0" to "Tab2".
     */
    private void addTeacherTab(Class<?> classType, int idx) {
        View view = inflater.inflate(R.layout.bottom_tab_left_indicator, null);
        if (idx == 1) { //如果是列表界面，则加载另一种图标
            view = inflater.inflate(R.layout.bottom_tab_middle_list_indicator, null);
        }
        else if (idx == 2) {
            view = inflater.inflate(R.layout.bottom_tab_teacher_list_indicator, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("Tab" + idx).setIndicator(view),classType,null);
    }

    /**
     * Same layout choice as addTab: the left indicator for index 0 and the right list one for
     * index 1.
     */
    private void addCampusTab(Class<?> classType, int idx) {
        View view = inflater.inflate(R.layout.bottom_tab_left_indicator, null);
        if (idx == 1) { //如果是列表界面，则加载另一种图标
            view = inflater.inflate(R.layout.bottom_tab_right_list_indicator, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("Tab" + idx).setIndicator(view),classType,null);
    }


}
