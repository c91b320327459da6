/*
 * Drives the teaching menu's three pages with Robolectric while signed in as the province user.
 * Each test opens MainActivity, switches to a teaching tab, takes an inner fragment by its tag
 * (Tab0 is the chart, Tab1 and Tab2 are lists) and polls with waitFor until the figures arrive.
 * Chart tests read the chart page, then tap the first child-area row to drill into 青石市. From
 * there, the install and resource tests follow a tap on a figure into the Tab1 list, already
 * filtered. List tests press header controls and the search button, then compare the statistics
 * line, the header totals and the number of data rows. The private helpers find the pager page,
 * build rows through the adapter, count rows without header and footer, scroll to load a further
 * page and pick months in the date dialog.
 */
package com.dorroria.eduinfo;

import static com.dorroria.eduinfo.AppTestSupport.innerTab;
import static com.dorroria.eduinfo.AppTestSupport.openMain;
import static com.dorroria.eduinfo.AppTestSupport.openTab;
import static com.dorroria.eduinfo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorroria.Teaching.InstallChartFragment;
import com.dorroria.Teaching.InstallListFragment;
import com.dorroria.Teaching.ResourceChartFragment;
import com.dorroria.Teaching.ResourceListFragment;
import com.dorroria.Teaching.TeacherChartFragment;
import com.dorroria.Teaching.TeacherListFragment;
import com.dorroria.Teaching.TeacherSearchFragment;
import com.dorroria.base.BaseChartFragment;
import com.dorroria.base.BaseListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The teaching group (install, resource, teacher pages) as the province user (area 101) sees it;
 * the expected figures are those of the stand-in's schools.tsv and teachers.tsv.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachingPagesTest {

    @Test
    public void installChartShowsCountsDrillsIntoChildAreaAndOpensInstalledList() {
        MainActivity main = openMain("province", "province123");
        SubFragment sub = openTab(main, R.id.menu_teaching, R.array.teaching_title, 0);
        InstallChartFragment chart = innerTab(sub, "Tab0");
        // chartPage waits for the total before anything else is read, because the figures arrive
        // asynchronously; 21 installed + 9 not installed + 2 not reported make the 32 schools.
        View page = chartPage(chart, R.id.total_school, "32");
        assertEquals("21", text(page, R.id.installed_school_num));
        assertEquals("9", text(page, R.id.uninstall_school_num));
        assertEquals("2", text(page, R.id.unsign_school_num));
        // Rates are shares of the 32 schools, rounded to two decimals: 21/32 = 65.625 shows as
        // 65.63%, and 9/32 = 28.125 shows as 28.13%.
        assertEquals("65.63%", text(page, R.id.installed_school_rate));
        assertEquals("28.13%", text(page, R.id.uninstall_school_rate));
        // Device labels put a CRLF between the name and the figures; 13/32 = 40.625 rounds to
        // 40.63%, while 12/32 is exactly 37.5 and shows with one decimal.
        assertEquals("卫星\r\n13个 40.63%", text(page, R.id.device_wx));
        assertEquals("硬盘\r\n12个 37.5%", text(page, R.id.device_disk));
        assertEquals("网络\r\n5个 15.63%", text(page, R.id.device_net));

        // One row per child area under the header; the first drills down too.
        ListView areas = (ListView) page(chart, R.id.list);
        assertEquals(3, areas.getCount());
        // The two city rows add up to the province: 11 + 10 installed = 21, 5 + 4 = 9 and 0 + 2 =
        // 2.
        assertRow(row(areas, 1), "青石市", "11所", "5所", "0所");
        assertRow(row(areas, 2), "丰河市", "10所", "4所", "2所");
        // The drilled city's total of 16 equals its row's 11 + 5 + 0, and the assertions below
        // read the same page view, so the chart is expected to refresh that view in place.
        drillIntoFirstChild(main, chart, R.id.total_school, "16");
        assertEquals("东原省·青石市", text(page, R.id.city_name));
        assertEquals("11", text(page, R.id.installed_school_num));

        // Tapping the installed count switches the group to its Tab1 list, filtered to installed
        // schools; the count of 11 equals the city's installed figure, so the city filter carries
        // over as well.
        page.findViewById(R.id.installed_school_num).performClick();
        BaseListFragment list = listTab(sub, "符合条件的 共有 11 所学校");
        assertEquals(InstallListFragment.class, list.getClass());
        // Row 0 of the list adapter is the search header, and its install radio button shows the
        // filter passed from the chart.
        assertTrue(((RadioButton) row(list.listView, 0).findViewById(R.id.install_rb)).isChecked());
    }

    @Test
    public void chartRequestWhileServerDownShowsNetworkToastAndClosesDialog() {
        MainActivity main = openMain("province", "province123");
        // The fragment is fetched inside the server-down block so that its first request fails;
        // the test passes only once the failure toast has appeared and the loading dialog has
        // closed.
        AppTestSupport.withServerDown(() -> {
            InstallChartFragment chart = innerTab(openTab(main, R.id.menu_teaching, R.array.teaching_title, 0), "Tab0");
            waitFor(() -> "网络不给力，请检查你的网络配置".equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> !chart.loadDialog.isShowing());
        });
    }

    @Test
    public void installListFiltersByDeviceAndNamePagesAndOpensSchoolDetail() {
        MainActivity main = openMain("province", "province123");
        // The campus list leaves "all" in the shared page parameter: the install list sends it as no filter.
        innerTab(openTab(main, R.id.menu_school, R.array.school_title, 0), "Tab1");
        SubFragment sub = openTab(main, R.id.menu_teaching, R.array.teaching_title, 0);
        InstallListFragment list = innerTab(sub, "Tab1");
        // The unfiltered list counts all 32 schools but holds only its first page of 10 data rows.
        waitFor(() -> stats(list).equals("符合条件的 共有 32 所学校"));
        View header = row(list.listView, 0);
        assertEquals("覆盖教师 1603 人 学生 24620 人", text(header, R.id.textView2));
        assertEquals(10, rows(list));

        ((ViewGroup) header.findViewById(R.id.vg)).getChildAt(1).performClick(); // 卫星
        header.findViewById(R.id.search_btn).performClick();
        // The 13 satellite schools match the chart's 卫星 figure; again only 10 rows arrive until
        // the scroll asks for more.
        waitFor(() -> stats(list).equals("符合条件的 共有 13 所学校"));
        assertEquals("覆盖教师 644 人 学生 10722 人", text(header, R.id.textView2));
        assertEquals(10, rows(list));
        scrollToBottom(list);
        // The second page adds the remaining 3, so data rows 1 to 13 follow the header at position
        // 0, and row 13 is the last school.
        waitFor(() -> rows(list) == 13);
        assertEquals("卫星", text(row(list.listView, 13), R.id.txt1));

        ((EditText) header.findViewById(R.id.search_school_name)).setText("南湖");
        header.findViewById(R.id.search_btn).performClick();
        waitFor(() -> stats(list).equals("符合条件的 共有 5 所学校"));
        assertEquals(5, rows(list));
        View first = row(list.listView, 1);
        assertEquals("南湖实验小学", text(first, R.id.name));
        assertEquals("卫星", text(first, R.id.txt1));
        assertEquals("未安装", text(first, R.id.txt2));

        // Position 1 is the first school because position 0 is the header.
        click(list.listView, 1);
        // The wait also checks for the school_name view, because some other dialog, such as a
        // loading one, may be the latest dialog shown before the detail.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.school_name) != null);
        assertEquals("南湖实验小学", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.school_name))
                .getText().toString());
    }

    @Test
    public void resourceChartShowsUseAndReceivedLinkOpensReceivedList() {
        MainActivity main = openMain("province", "province123");
        SubFragment sub = openTab(main, R.id.menu_teaching, R.array.teaching_title, 1);
        ResourceChartFragment chart = innerTab(sub, "Tab0");
        View page = chartPage(chart, R.id.total_school_num, "32");
        assertEquals("已填报24所 共1603名教师", text(page, R.id.info));
        // 377 applying teachers out of 1603 give 23.518…%, which shows as 23.52%.
        assertEquals("已应用 23.52%\r\n377名", text(page, R.id.use));
        assertEquals("共有18所学校接收到资源,覆盖教师903人 学生13673人,"
                + "其中应用资源上课的教师377人 平均每校21个教师应用资源", text(page, R.id.school_info));
        ListView areas = (ListView) page(chart, R.id.list);
        assertEquals(3, areas.getCount());
        assertEquals("青石市", text(row(areas, 1), R.id.name));
        assertEquals("共211名", text(row(areas, 1), R.id.teacher_use_num));
        // Drilling into the city expects its 16 schools, the same number as on the install chart.
        drillIntoFirstChild(main, chart, R.id.total_school_num, "16");

        // Tapping the city's received-school count opens the list filtered to receiving schools.
        TextView info = page.findViewById(R.id.school_info);
        Spanned link = (Spanned) info.getText();
        // The first ClickableSpan in the school_info text is the received-schools link; calling
        // its onClick with the TextView runs what a tap on the link would run.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(info);
        // The city has 11 receiving schools, and the header's 211 applying teachers equal the city
        // row's 共211名 on the chart.
        BaseListFragment list = listTab(sub, "符合条件的 共有 11 所学校");
        assertEquals(ResourceListFragment.class, list.getClass());
        View header = row(list.listView, 0);
        assertTrue(((RadioButton) header.findViewById(R.id.receive_rb)).isChecked());
        assertEquals("覆盖教师 607 人 学生 8928 人", text(header, R.id.textView2));
        assertEquals("应用资源教师 211 人 ", text(header, R.id.textView3));
        assertEquals(10, rows(list));
    }

    @Test
    public void teacherChartShowsTrainingAndLevelsPerArea() {
        MainActivity main = openMain("province", "province123");
        SubFragment sub = openTab(main, R.id.menu_teaching, R.array.teaching_title, 2);
        TeacherChartFragment chart = innerTab(sub, "Tab0");
        // The teacher chart has no separate numeric total field, so the whole summary sentence is
        // awaited.
        View page = chartPage(chart, R.id.textView, "统计学校总数 32所 共教师1603人");
        // 55 trained teachers out of 1603 is 3.431…%, which shows as 3.43%; the four level counts
        // below add up to the same 55 (8 + 11 + 16 + 20).
        assertEquals("参加培训教师 55人 占教师总数的3.43%", text(page, R.id.textView2));
        assertEquals("已培训 3.43%\r\n55人", text(page, R.id.teacher_train));
        assertEquals("8", text(page, R.id.country_num));
        assertEquals("11", text(page, R.id.province_num));
        assertEquals("16", text(page, R.id.city_num));
        assertEquals("20", text(page, R.id.county_num));

        ListView areas = (ListView) page(chart, R.id.list);
        assertEquals(3, areas.getCount());
        View city = row(areas, 1);
        assertEquals("青石市", text(city, R.id.name));
        // 青石市 holds 809 of the 1603 teachers, and the drill below expects the same 809 on its
        // chart.
        assertEquals("809", text(city, R.id.teacher_total_num));
        assertEquals("4", text(city, R.id.country_num));
        assertEquals("12", text(city, R.id.county_num));

        drillIntoFirstChild(main, chart, R.id.textView, "统计学校总数 16所 共教师809人");
    }

    @Test
    public void teacherSchoolListShowsLevelsAndFiltersDirectSchools() {
        MainActivity main = openMain("province", "province123");
        SubFragment sub = openTab(main, R.id.menu_teaching, R.array.teaching_title, 2);
        TeacherListFragment list = innerTab(sub, "Tab1");
        waitFor(() -> stats(list).equals("符合条件的 共有 32 所学校"));
        View header = row(list.listView, 0);
        // The default list covers all 32 schools and the same 1603 teachers as the chart.
        assertEquals("覆盖教师 1603 人", text(header, R.id.textView2));
        assertEquals("国训 8 人 省训 11 人 市训 16 人 县训 20 人", text(header, R.id.textView3));
        View first = row(list.listView, 1);
        assertEquals("北林第一小学", text(first, R.id.name));
        assertEquals("68", text(first, R.id.t_num));
        assertEquals("2", text(first, R.id.s_tea_num));
        assertEquals("1", text(first, R.id.x_tea_num));

        // The direct-schools checkbox takes effect only when the search button sends a new
        // request; the 6 matching schools fit on one page, so the row count equals the school
        // count.
        header.findViewById(R.id.checkbox).performClick();
        header.findViewById(R.id.search_btn).performClick();
        waitFor(() -> stats(list).equals("符合条件的 共有 6 所学校"));
        assertEquals("覆盖教师 382 人", text(header, R.id.textView2));
        assertEquals("国训 5 人 省训 3 人 市训 3 人 县训 4 人", text(header, R.id.textView3));
        assertEquals(6, rows(list));
    }

    @Test
    public void teacherSearchNarrowsToPickedMonths() {
        MainActivity main = openMain("province", "province123");
        SubFragment sub = openTab(main, R.id.menu_teaching, R.array.teaching_title, 2);
        TeacherSearchFragment list = innerTab(sub, "Tab2");
        // Without dates, the search list counts 23 schools and 55 teachers, which matches the
        // trained total on the teacher chart.
        waitFor(() -> stats(list).equals("符合条件的 共有 23 所学校"));
        View header = row(list.listView, 0);
        assertEquals("覆盖教师 55 人", text(header, R.id.textView2));

        // Months are 0-based, so 0 and 5 give January and June 2014, shown as 2014-01 and 2014-06.
        pickMonth(header.findViewById(R.id.start_time), 2014, 0);
        pickMonth(header.findViewById(R.id.end_time), 2014, 5);
        assertEquals("2014-01", text(header, R.id.start_time));
        assertEquals("2014-06", text(header, R.id.end_time));
        header.findViewById(R.id.search_btn).performClick();
        // The statistics line counts schools, but each row is a teacher: 9 schools hold 10
        // teachers, whose levels 4 + 1 + 2 + 3 add to 10, and all 10 rows fit on the first page.
        waitFor(() -> stats(list).equals("符合条件的 共有 9 所学校"));
        assertEquals("覆盖教师 10 人", text(header, R.id.textView2));
        // This header text breaks the line after 省训, unlike the one-line text of the teacher
        // school list.
        assertEquals("国训 4 人 省训 1 人\n市训 2 人 县训 3 人", text(header, R.id.textView3));
        assertEquals(10, rows(list));
        View first = row(list.listView, 1);
        assertEquals("刘洁", text(first, R.id.t_name));
        assertEquals("北林第一初级中学", text(first, R.id.name));
        assertEquals("国家级", text(first, R.id.train_level));
        assertEquals("2014-04", text(first, R.id.train_time));
    }

    // ---- helpers

    private static String text(View root, int id) {
        // The cast is unchecked: a missing id gives a NullPointerException, and an id on a view
        // that is not a TextView gives a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The pager page (0 chart, 1 child-area list) of a chart fragment that holds the view id. */
    private static View page(BaseChartFragment chart, int id) {
        // Walks up from the view until its parent is the pager, so the result is the pager child
        // that contains it; an id outside the pager climbs to the root, where casting a parent
        // that is not a View fails.
        View view = chart.getView().findViewById(id);
        while (view.getParent() != chart.mPager) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for the row with no convertView, so the result does not depend on the
        // ListView having been laid out; tests that read a header again after a search rely on
        // position 0 giving back the live header view.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(ListView list, int position) {
        // Goes through performItemClick so the fragment's OnItemClickListener receives the same
        // position and id that a tap would give.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Data rows of a search list: its adapter's row 0 is the search header, and a footer follows. */
    private static int rows(BaseListFragment list) {
        // For example, a getCount of 12 means 10 data rows.
        return list.listView.getCount() - 2;
    }

    /** The first statistics line in a search list's header row. */
    private static String stats(BaseListFragment list) {
        return text(row(list.listView, 0), R.id.textView);
    }

    /** Waits for a chart's figure and returns the chart page holding it. */
    private static View chartPage(BaseChartFragment chart, int id, String value) {
        // The page is looked up again on each poll and once more afterwards, so the returned view
        // is the one that showed the value.
        waitFor(() -> text(page(chart, id), id).equals(value));
        return page(chart, id);
    }

    /** Taps the first child-area row and waits for the chart of 青石市 (101001) to show the value. */
    private static void drillIntoFirstChild(MainActivity main, BaseChartFragment chart, int id, String value) {
        // Uses row 1 because row 0 of the area list is its header; besides the new figure, the
        // drill must move the activity's area code from the province's 101 to the city code that
        // extends it.
        click((ListView) page(chart, R.id.list), 1);
        chartPage(chart, id, value);
        assertEquals("101001", main.getAreaCode());
    }

    /** Waits until the list tab (Tab1), opened from its chart, shows the statistics line. */
    private static BaseListFragment listTab(SubFragment sub, String line) {
        FragmentManager tabs = sub.getChildFragmentManager();
        // The instanceof check covers the time before the chart's tap has put a list fragment
        // under Tab1.
        waitFor(() -> tabs.findFragmentByTag("Tab1") instanceof BaseListFragment
                && stats((BaseListFragment) tabs.findFragmentByTag("Tab1")).equals(line));
        return (BaseListFragment) tabs.findFragmentByTag("Tab1");
    }

    private static void assertRow(View row, String area, String installed, String notInstalled,
                                  String notReported) {
        assertEquals(area, text(row, R.id.name));
        assertEquals(installed, text(row, R.id.install_num));
        assertEquals(notInstalled, text(row, R.id.not_install_num));
        assertEquals(notReported, text(row, R.id.not_tb_num));
    }

    /** Scrolls a search list to its last row once its running request has finished. */
    private static void scrollToBottom(BaseListFragment fragment) {
        waitFor(() -> fragment.hasFinished);
        ListView list = fragment.listView;
        // Robolectric's shadow exposes the scroll listener the fragment registered, so the test
        // calls it directly instead of scrolling.
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        int total = list.getCount();
        // A first visible position of total-3 with 3 rows visible ends exactly at total, reporting
        // the last rows as on screen; the test expects the idle state change that follows to start
        // the request for the next page.
        listener.onScroll(list, total - 3, 3, total);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps a date field and confirms the picker on the first day of the month (0-based). */
    private static void pickMonth(View field, int year, int month) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 1 is fixed; only the year and month reach the field, as the yyyy-MM text asserted by
        // the caller shows.
        picker.updateDate(year, month, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks so that the date listener has updated the field
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
