/*
 * Checks the school group (campus, multimedia) and the space group (platform, space) for the
 * province user, each as a chart tab and a list tab inside one SubFragment. A chart test waits for
 * its child-area list, reads the figures, drills into the first child area and taps a count. That
 * tap switches the SubFragment to tab 1 with a filter chip already chosen. A list test taps chips
 * in the search header, which is row 0 of the list, presses search and waits for the summary text
 * to change before reading it. The sub field carries the SubFragment from open to currentTab, so
 * every test calls open first.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.People.PlatformChartFragment;
import com.dorroria.People.PlatformListFragment;
import com.dorroria.People.SpaceChartFragment;
import com.dorroria.People.SpaceListFragment;
import com.dorroria.School.CampusChartFragment;
import com.dorroria.School.CampusListFragment;
import com.dorroria.School.MultipleMediaChartFragment;
import com.dorroria.School.MultipleMediaListFragment;
import com.dorroria.base.BaseListFragment;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The school group (campus, multimedia) and the space group (platform, space) as the province user
 * (area 101) sees them; the figures are those the stand-in computes from its schools.tsv.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolSpacePagesTest {

    /**
     * Set by open and read by currentTab. JUnit makes a new instance for each test, so it never
     * carries over between tests.
     */
    private SubFragment sub;

    @Test
    public void campusChartShowsAccessOperatorsBandwidthsNarrowsByTypeAndOpensListByCount() {
        // Tab0 of school entry 0 is the campus chart.
        CampusChartFragment chart = open(R.id.menu_school, R.array.school_title, 0, "Tab0");
        View page = chart.getView();
        // Null as the earlier adapter accepts any non-empty first load. The adapter returned is
        // kept so the next wait can tell a new load from this one.
        ListAdapter rows = loaded(chart, null);
        assertEquals("32", text(page, R.id.total_campus));
        // 17 of 32 schools is 53.125%, shown with two decimals as 53.13%.
        assertEquals("已接入 53.13%\r\n17所", text(page, R.id.yj_campus_txt));
        assertEquals("7", text(page, R.id.wj_campus_num));
        assertEquals("8", text(page, R.id.wtb_campus_num));
        // The operator shares are out of the 18 schools counted by operator, 4+5+3+4+2, so 4 of 18
        // is 22.22%.
        assertEquals("电信\r\n4所 22.22%", text(page, R.id.dx));
        assertEquals("联通\r\n5所 27.78%", text(page, R.id.lt));
        assertEquals("移动\r\n3所 16.67%", text(page, R.id.yd));
        assertEquals("铁通\r\n4所 22.22%", text(page, R.id.tt));
        assertEquals("其他\r\n2所 11.11%", text(page, R.id.other));
        // The bar view's private data field is read by reflection.
        assertArrayEquals(new int[] {7, 1, 0, 1, 3, 1, 1, 1, 4, 2, 2, 1},
                (int[]) ReflectionHelpers.getField(page.findViewById(R.id.bar), "data"));
        // Row 0 is the header, so row 1 is the first child area.
        View city = row(childList(chart), 1);
        assertEquals("青石市 8 4 4", text(city, R.id.name) + " " + text(city, R.id.yj_num) + " "
                + text(city, R.id.wj_num) + " " + text(city, R.id.wt_num));

        // School type 小学 in the header dialog: 12 schools, 6 / 3 / 3.
        chooseSchoolType(page, 1);
        // Passing the earlier adapter makes the wait last until the type filter has replaced the
        // list.
        rows = loaded(chart, rows);
        assertEquals("小学", text(page, R.id.all_text));
        assertEquals("12", text(page, R.id.total_campus));
        assertEquals("6 3 3", text(page, R.id.yj_campus_num) + " " + text(page, R.id.wj_campus_num) + " "
                + text(page, R.id.wtb_campus_num));
        // 2 of the 6 connected primary schools is 33.33%.
        assertEquals("联通\r\n2所 33.33%", text(page, R.id.lt));

        // The first child row drills into 青石市.
        drillIntoFirstChild(chart, rows);
        assertEquals("6", text(page, R.id.total_campus));

        // The connected count opens the list with the 有校园网 chip chosen.
        page.findViewById(R.id.yj_campus_num).performClick();
        // The tap has switched the SubFragment to tab 1.
        CampusListFragment list = currentTab(1);
        View header = header(list);
        // The header starts with empty text, so waiting for a change from the empty string waits
        // for the first result.
        assertEquals("符合条件的 共有2个地区 8所学校", changed(() -> text(header, R.id.textView), ""));
        assertTrue(chip(header, R.id.intranet_vg, 1).isSelected());
        assertFalse(chip(header, R.id.intranet_vg, 0).isSelected());
    }

    @Test
    public void campusListFiltersByChipsAndNameAndLoadsTheNextPage() {
        CampusListFragment list = open(R.id.menu_school, R.array.school_title, 0, "Tab1");
        View header = header(list);
        // All 32 schools in 4 areas are listed before any filter is applied.
        assertEquals("符合条件的 共有4个地区 32所学校", changed(() -> text(header, R.id.textView), ""));

        chip(header, R.id.intranet_vg, 1).performClick();
        // The current text is kept so the wait below ends only when the filtered result has
        // replaced it.
        String all = text(header, R.id.textView);
        header.findViewById(R.id.search_btn).performClick();
        assertEquals("符合条件的 共有4个地区 17所学校", changed(() -> text(header, R.id.textView), all));
        // Only the first page of ten of the 17 is listed.
        assertEquals(10, schools(list));

        scrollToBottom(list);
        // Scrolling to the end loads the other seven.
        AppTestSupport.waitFor(() -> schools(list) == 17);
        // Row 11 is the eleventh school, the first one on the second page, because row 0 is the
        // header.
        assertEquals("西川第一初级中学", text(row(list.getListView(), 11), R.id.name));

        // 小学, 联通 and the name 东岗 on top of 有校园网: one school.
        chip(header, R.id.vg_type, 1).performClick();
        chip(header, R.id.operator_vg, 2).performClick();
        ((EditText) header.findViewById(R.id.search_school_name)).setText(" 东岗 ");
        header.findViewById(R.id.search_btn).performClick();
        // The old text passed is the previous search's result, so the wait is for this search's
        // result.
        assertEquals("符合条件的 共有1个地区 1所学校", changed(() -> text(header, R.id.textView),
                "符合条件的 共有4个地区 17所学校"));
        assertEquals("覆盖教师76 人 学生1620 人", text(header, R.id.textView2));
        assertEquals(1, schools(list));
        View school = row(list.getListView(), 1);
        assertEquals("东岗第一小学 是 1000M", text(school, R.id.name) + " " + text(school, R.id.lt) + " "
                + text(school, R.id.city_net));

        scrollToBottom(list);
        // With every row loaded, scrolling to the end again only shows the all-loaded toast.
        assertEquals("数据已加载完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void campusListOpenedByNotConnectedCountGoesBackToAllByItsChip() {
        CampusChartFragment chart = open(R.id.menu_school, R.array.school_title, 0, "Tab0");
        loaded(chart, null);
        // The not-connected count opens the list with its own chip chosen.
        chart.getView().findViewById(R.id.wj_campus_num).performClick();
        CampusListFragment list = currentTab(1);
        View header = header(list);
        String notConnected = changed(() -> text(header, R.id.textView), "");
        // The message carries the text so a failure shows it. Seven schools are not connected.
        assertTrue(notConnected, notConnected.endsWith(" 7所学校"));

        // Choosing chip 0 must clear chip 2, which the count tap had chosen.
        chip(header, R.id.intranet_vg, 0).performClick();
        assertTrue(chip(header, R.id.intranet_vg, 0).isSelected());
        assertFalse(chip(header, R.id.intranet_vg, 2).isSelected());
        header.findViewById(R.id.search_btn).performClick();
        // Searching with no chip filter brings back all 32 schools and the first page of ten.
        assertEquals("符合条件的 共有4个地区 32所学校", changed(() -> text(header, R.id.textView), notConnected));
        assertEquals(10, schools(list));
    }

    @Test
    public void multimediaChartShowsClassroomsAndDirectSchoolsAndOpensListByCount() {
        // School entry 1 is the multimedia chart.
        MultipleMediaChartFragment chart = open(R.id.menu_school, R.array.school_title, 1, "Tab0");
        View page = chart.getView();
        ListAdapter rows = loaded(chart, null);
        assertEquals("32", text(page, R.id.total_school));
        assertEquals("750", text(page, R.id.total_room));
        assertEquals("360", text(page, R.id.media_num));
        assertEquals("163", text(page, R.id.net_room_num));
        assertEquals("已联网\r\n54个 46.15%", text(page, R.id.jyw));
        assertEquals("未联网\r\n134个 55.14%", text(page, R.id.zww));
        assertEquals("6", text(page, R.id.direct_school));
        assertEquals("170", text(page, R.id.class_num));
        assertEquals("124", text(page, R.id.m_num));
        View city = row(childList(chart), 1);
        assertEquals("青石市 386 53 118", text(city, R.id.name) + " " + text(city, R.id.classroom_num) + " "
                + text(city, R.id.jh) + " " + text(city, R.id.zs));
        // Drilling into the first child area narrows the school total from 32 to 16.
        drillIntoFirstChild(chart, rows);
        assertEquals("16", text(page, R.id.total_school));

        // Tapping the classroom total opens the list tab for the area drilled into, so it lists 16
        // schools.
        page.findViewById(R.id.total_room).performClick();
        MultipleMediaListFragment list = currentTab(1);
        View header = header(list);
        // This summary has two spaces at the point where the campus summary names its area count.
        assertEquals("符合条件的  16所学校", changed(() -> text(header, R.id.textView), ""));
    }

    @Test
    public void multimediaListFiltersByTypeAndDirect() {
        MultipleMediaListFragment list = open(R.id.menu_school, R.array.school_title, 1, "Tab1");
        View header = header(list);
        assertEquals("符合条件的  32所学校", changed(() -> text(header, R.id.textView), ""));
        // 117 of 750 classrooms is 15.6%, and 243 of 750 is 32.4%.
        assertEquals("共有教室 750 间\r\n其中具有交互功能的多媒体教室 117 间 占 15.6%"
                + "\r\n其中具有展示功能的多媒体教室 243 间 占 32.4%", text(header, R.id.textView3));
        assertEquals(10, schools(list));

        // 完全中学, directly managed only.
        chip(header, R.id.vg, 4).performClick();
        // The checkbox limits the list to directly managed schools.
        header.findViewById(R.id.checkbox).performClick();
        header.findViewById(R.id.search_btn).performClick();
        assertEquals("符合条件的  2所学校",
                changed(() -> text(header, R.id.textView), "符合条件的  32所学校"));
        assertEquals("覆盖教师 108 人,学生 1478 人", text(header, R.id.textView2));
        // 5 of 44 classrooms is 11.36%, and 29 of 44 is 65.91%.
        assertEquals("共有教室 44 间\r\n其中具有交互功能的多媒体教室 5 间 占 11.36%"
                + "\r\n其中具有展示功能的多媒体教室 29 间 占 65.91%", text(header, R.id.textView3));
        // Row 2 is the second of the two schools, after the header.
        View school = row(list.getListView(), 2);
        assertEquals("西川实验中学 18 是", text(school, R.id.name) + " " + text(school, R.id.class_num) + " "
                + text(school, R.id.is_tb));
    }

    @Test
    public void platformChartShowsUseAndLevelsAndALevelOpensTheListWithItsChip() {
        PlatformChartFragment chart = open(R.id.menu_space, R.array.space_title, 0, "Tab0");
        View page = chart.getView();
        ListAdapter rows = loaded(chart, null);
        // 18 of 32 is 56.25%, 6 of 32 is 18.75% and 8 of 32 is 25%, which is shown without
        // decimals.
        assertEquals("已接入 56.25%\r\n18所", text(page, R.id.opened));
        assertEquals("未接入 18.75%\r\n6所", text(page, R.id.not_open));
        assertEquals("未填报 25%\r\n8所", text(page, R.id.not_tb));
        assertEquals("共32所学校\n18所学校已使用平台 56.25%", text(page, R.id.str));
        int[] levels = {R.id.level_1, R.id.level_2, R.id.level_3, R.id.level_4, R.id.level_5, R.id.level_6};
        // Each of the six levels has three schools.
        for (int level : levels) {
            assertEquals("3", text(page, level));
        }
        // 3 of the 18 schools that use a platform is 16.67%.
        assertEquals("16.67%", text(page, R.id.level_6_rate));

        // The first child row drills into 青石市.
        drillIntoFirstChild(chart, rows);
        // The rate stays 56.25% while the count falls to 9, because the city has 9 of its 16
        // schools on a platform.
        assertEquals("已接入 56.25%\r\n9所", text(page, R.id.opened));

        // 省级: its chip is chosen and the city's two such schools are listed.
        page.findViewById(R.id.level_2).performClick();
        PlatformListFragment list = currentTab(1);
        View header = header(list);
        assertEquals("符合条件的2所学校", changed(() -> text(header, R.id.fit_school_num), ""));
        // The level_2 count chooses chip 2 of vg2, and chip 0 is left unchosen.
        assertTrue(chip(header, R.id.vg2, 2).isSelected());
        assertFalse(chip(header, R.id.vg2, 0).isSelected());
        assertEquals("北林实验小学 省级", text(row(list.getListView(), 1), R.id.name) + " "
                + text(row(list.getListView(), 1), R.id.level));
    }

    @Test
    public void platformListOpenedByALevelCountGoesBackToAllByItsChip() {
        PlatformChartFragment chart = open(R.id.menu_space, R.array.space_title, 0, "Tab0");
        loaded(chart, null);
        chart.getView().findViewById(R.id.level_2).performClick();
        PlatformListFragment list = currentTab(1);
        View header = header(list);
        // Before drilling down, the same level matches three schools in the whole province.
        assertEquals("符合条件的3所学校", changed(() -> text(header, R.id.fit_school_num), ""));

        chip(header, R.id.vg2, 0).performClick();
        assertTrue(chip(header, R.id.vg2, 0).isSelected());
        assertFalse(chip(header, R.id.vg2, 2).isSelected());
        header.findViewById(R.id.search_btn).performClick();
        // With chip 0 chosen again, the search returns all 32 schools.
        assertEquals("符合条件的32所学校", changed(() -> text(header, R.id.fit_school_num), "符合条件的3所学校"));
        assertEquals(10, schools(list));
    }

    @Test
    public void platformListFiltersByTypeLevelAndPlatformName() {
        PlatformListFragment list = open(R.id.menu_space, R.array.space_title, 0, "Tab1");
        View header = header(list);
        assertEquals("符合条件的32所学校", changed(() -> text(header, R.id.fit_school_num), ""));

        // 小学, 市级 and the platform name 丰河.
        chip(header, R.id.vg, 1).performClick();
        // Chip 3 of vg2 is the city level the comment above names.
        chip(header, R.id.vg2, 3).performClick();
        ((EditText) header.findViewById(R.id.search_level_name)).setText("丰河");
        header.findViewById(R.id.search_btn).performClick();
        assertEquals("符合条件的1所学校",
                changed(() -> text(header, R.id.fit_school_num), "符合条件的32所学校"));
        // The cover figures are for the single matching school.
        assertEquals("覆盖教师76 人 学生1620 人", text(header, R.id.text));
        View school = row(list.getListView(), 1);
        assertEquals("东岗第一小学 76/39 市级", text(school, R.id.name) + " " + text(school, R.id.tea_num_space)
                + " " + text(school, R.id.level));
    }

    @Test
    public void spaceChartShowsSchoolTeacherStudentSpacesAndDrillsDownFromAChildRow() {
        SpaceChartFragment chart = open(R.id.menu_space, R.array.space_title, 1, "Tab0");
        View page = chart.getView();
        ListAdapter rows = loaded(chart, null);
        // 17 of 32 is 53.125%, shown as 53.13%. The three rows below count schools, teacher spaces
        // and student spaces.
        assertEquals("已开通 53.13%\r\n17所", text(page, R.id.opened_1));
        assertEquals("17 7 8", counts(page, R.id.opened_1, R.id.not_open_1, R.id.not_lr_1));
        assertEquals("687 586 330", counts(page, R.id.opened_2, R.id.not_open_2, R.id.not_lr_2));
        assertEquals("5572 14145 4903", counts(page, R.id.opened_3, R.id.not_open_3, R.id.not_lr_3));

        // The list view is taken before drilling down. It stays the same view while its adapter
        // changes, so row 1 below is read from the city's child list.
        ListView children = childList(chart);
        drillIntoFirstChild(chart, rows);
        assertEquals("东原省·青石市", text(page, R.id.city_name));
        // 8 of the city's 16 schools is 50%.
        assertEquals("已开通 50%\r\n8所", text(page, R.id.opened_1));
        assertEquals("366 274 169", counts(page, R.id.opened_2, R.id.not_open_2, R.id.not_lr_2));
        assertEquals("北林县", text(row(children, 1), R.id.name));
    }

    @Test
    public void spaceListFiltersBySchoolType() {
        SpaceListFragment list = open(R.id.menu_space, R.array.space_title, 1, "Tab1");
        View header = header(list);
        String all = changed(() -> text(header, R.id.label), "");
        // The summary has several lines, and only its first line is checked here.
        assertTrue(all, all.startsWith("符合条件的32所学校\n"));

        // 高级中学
        chip(header, R.id.vg, 5).performClick();
        header.findViewById(R.id.search_btn).performClick();
        assertEquals("符合条件的4所学校\n覆盖教师274人\n开通教师空间164个\n学生4526人\n开通学生空间1197个",
                changed(() -> text(header, R.id.label), all));
        // All four schools fit on the first page.
        assertEquals(4, schools(list));
        assertEquals("北林高级中学 53/40", text(row(list.getListView(), 1), R.id.name) + " "
                + text(row(list.getListView(), 1), R.id.tea_num_space));
    }

    // ---- steps

    /** Signs in as the province user and opens the inner tab of a group page. */
    private <T extends Fragment> T open(int menuEntry, int titles, int index, String tab) {
        // Each call signs in again and replaces sub.
        MainActivity main = AppTestSupport.openMain("province", "province123");
        sub = AppTestSupport.openTab(main, menuEntry, titles, index);
        return AppTestSupport.innerTab(sub, tab);
    }

    /** The inner tab a tap switched to, after checking that it is the expected one. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T currentTab(int index) {
        // Checks the tab host's index first, then runs the pending fragment transactions so the
        // tab's fragment is attached and can be found by its tag.
        assertEquals(index, sub.getmTabHost().getCurrentTab());
        sub.getChildFragmentManager().executePendingTransactions();
        return (T) sub.getChildFragmentManager().findFragmentByTag("Tab" + index);
    }

    /** The child-area list on a chart fragment's second page (header at position 0). */
    private static ListView childList(Fragment chart) {
        return (ListView) chart.getView().findViewById(R.id.list);
    }

    /** Taps the first child-area row and waits for the chart of 青石市 (101001). */
    private static void drillIntoFirstChild(Fragment chart, ListAdapter rows) {
        // Position 1, because position 0 is the header.
        tap(childList(chart), 1);
        loaded(chart, rows);
        // Drilling down sets the activity's area code to the child area's code.
        assertEquals("101001", ((MainActivity) chart.getActivity()).getAreaCode());
    }

    /** Waits until the chart has filled a new child list (other than before) and returns its rows. */
    private static ListAdapter loaded(Fragment chart, ListAdapter before) {
        ListAdapter[] now = new ListAdapter[1];
        AppTestSupport.waitFor(() -> {
            // The view or the list may not exist yet. The adapter must be a header wrapper because
            // the list has a header, and anything else counts as not loaded.
            View list = chart.getView() == null ? null : chart.getView().findViewById(R.id.list);
            ListAdapter a = list == null ? null : ((ListView) list).getAdapter();
            now[0] = a instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) a).getWrappedAdapter() : null;
            // Compares by identity, so the chart must have set a new adapter, and one with rows.
            return now[0] != null && now[0] != before && now[0].getCount() > 0;
        });
        return now[0];
    }

    private static void chooseSchoolType(View page, int index) {
        // Tapping the type label opens a dialog whose list offers the school types.
        page.findViewById(R.id.all_text).performClick();
        tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list), index);
    }

    /** The search header, which the list adapter serves as row 0. */
    private static View header(BaseListFragment list) {
        return row(list.getListView(), 0);
    }

    /** The school rows shown: the adapter's count less the search header and the load footer. */
    private static int schools(BaseListFragment list) {
        // Subtracts 2, one for the header row and one for the footer.
        return list.getListView().getAdapter().getCount() - 2;
    }

    private static View chip(View header, int group, int index) {
        return ((ViewGroup) header.findViewById(group)).getChildAt(index);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // Passes the adapter's own item id, so listeners that read the id get the real one.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Scrolls the list so its footer shows, then lets it come to rest, through its own listener. */
    private static void scrollToBottom(BaseListFragment list) {
        // Waits for hasFinished so the scroll is not sent while a load is still running.
        AppTestSupport.waitFor(() -> list.hasFinished);
        ListView view = list.getListView();
        // The listener is read by reflection from ListView's private field.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(view, "mOnScrollListener");
        int total = view.getAdapter().getCount();
        // Reports only the last row as visible, which is the end of the list, and then the idle
        // state.
        listener.onScroll(view, total - 1, 1, total);
        listener.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Waits until the value differs from the old one and returns it. */
    private static String changed(Supplier<String> value, String old) {
        // The old value must not be null, since equals is called on it.
        AppTestSupport.waitFor(() -> !old.equals(value.get()));
        // Reads the value again, so it can differ from the one that ended the wait if it is still
        // changing.
        return value.get();
    }

    /** The counts of pie labels ("label rate\r\n17所"), space-separated. */
    private static String counts(View page, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            String label = text(page, id);
            // The count sits between the line break and the unit 所.
            sb.append(sb.length() > 0 ? " " : "")
                    .append(label.substring(label.indexOf('\n') + 1, label.length() - 1));
        }
        return sb.toString();
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // A missing view reads as an empty string, which changed treats as the starting value.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
