/*
 * Exercises the province user's news and notices tabs. News loads seven rows, opens a tapped row's
 * URL with a view intent and reloads on a pull gesture. Notices load ten rows, load the next page
 * when scrolled to the end, and show a tapped notice in a popup WebView filled from a template.
 * The helpers send the touch and scroll events that the list and the pull view react to, and count
 * rows without the load-more footer.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroria.News.NewsFragment;
import com.dorroria.News.NoticeFragment;
import com.dorroria.widget.wheel.PullDownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsNoticeTest {

    /** Rows of the list, without the load-more footer. */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static void tapRow(ListView list, int position) {
        // Builds a new row view from the adapter instead of reading a laid-out child, and passes
        // the position as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Drags the list down by 400 px and lets go, as a user pulls to refresh. */
    private static void pullDown(PullDownView view) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10, moves to 60 and then to 410, 400 px below the start, and
        // lifts there. Each event comes 50 ms after the one before.
        float[] ys = {10, 60, 410, 410};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // x stays at 100 and the meta state at 0. Each event is recycled once it has been
            // dispatched, since obtain takes it from a pool.
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static View refreshHeader(PullDownView view) {
        // The refresh header is the pull view's first child.
        return view.getChildAt(0);
    }

    /** The province user's notices tab, with its first page of ten. */
    private static NoticeFragment openNotices() {
        MainActivity main = AppTestSupport.openMain("province", "province123");
        SubFragment sub = AppTestSupport.openTab(main, R.id.menu_news, R.array.news_title, 1);
        NoticeFragment notice = AppTestSupport.innerTab(sub, "Tab0");
        // Waits because the list is filled from a request in the background.
        AppTestSupport.waitFor(() -> rows(notice.listView) == 10);
        return notice;
    }

    @Test
    public void newsListsFeedOpensTappedUrlAndRefreshesOnPull() {
        MainActivity main = AppTestSupport.openMain("province", "province123");
        SubFragment sub = AppTestSupport.openTab(main, R.id.menu_news, R.array.news_title, 0);
        NewsFragment news = AppTestSupport.innerTab(sub, "Tab0");
        AppTestSupport.waitFor(() -> rows(news.listView) == 7);
        View first = news.listView.getAdapter().getView(0, null, news.listView);
        assertEquals("全国教育信息化工作推进会召开", ((TextView) first.findViewById(R.id.item_title)).getText().toString());

        tapRow(news.listView, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://feed.example/nsapp/news/801.jhtml", open.getDataString());

        pullDown(news.pullDownView);
        assertEquals(View.VISIBLE, refreshHeader(news.pullDownView).getVisibility());
        // The header is shown while the reload runs and hidden again when it ends, and the row
        // count stays at seven.
        AppTestSupport.waitFor(() -> refreshHeader(news.pullDownView).getVisibility() == View.GONE);
        assertEquals(7, rows(news.listView));
    }

    @Test
    public void noticesPageAtBottomAndOpenDetailFromTemplate() {
        NoticeFragment notice = openNotices();
        ListView list = notice.listView;

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        int total = list.getAdapter().getCount();
        // Reports the last five of total items as visible, which is the end of the list, and then
        // the idle state, which asks for the next page.
        scroll.onScroll(list, total - 5, 5, total);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds one notice, eleven in all.
        AppTestSupport.waitFor(() -> rows(list) == 11);

        tapRow(list, 0);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        WebView web = (WebView) pop.getContentView().findViewById(R.id.notice_detail_webView);
        // Waits for the filled template, since the detail arrives after the popup has opened.
        AppTestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("发布人:"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("暑期教育信息化设备维护工作安排"));
        // The server's text goes in as it is, and no script of it runs.
        assertTrue(page.contains("US$120 计价，报价单存于 \\\\files\\维护"));
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // No %@ placeholder may be left in the page.
        assertFalse(page.contains("%@"));

        pop.getContentView().findViewById(R.id.back_btn).performClick();
        assertFalse(pop.isShowing());
    }

    @Test
    public void expiredSessionOnNoticeShowsAlert() {
        NoticeFragment notice = openNotices();

        // Sets a session id the server does not accept, so the detail request comes back as an
        // expired session.
        notice.sessionId = "expired";
        tapRow(notice.listView, 0);
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(AppTestSupport.string(R.string.session_invalid),
                shadowOf(alert).getMessage().toString());
    }
}
