package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroria.Teaching.InstallChartFragment;
import com.dorroria.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AreaPickerTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PopupWindow openPicker(MainActivity main) {
        main.findViewById(R.id.actionbar_right).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void provinceWheelRefillsCitiesAndOkReloadsPageForChosenCity() {
        MainActivity main = AppTestSupport.openMain("province", "province123");
        SubFragment sub = AppTestSupport.openTab(main, R.id.menu_teaching, R.array.teaching_title, 0);
        InstallChartFragment chart = AppTestSupport.innerTab(sub, "Tab0");
        View root = chart.getView();
        AppTestSupport.waitFor(() -> "32".equals(text(root, R.id.total_school)));

        PopupWindow picker = openPicker(main);
        View wheels = picker.getContentView();
        WheelView province = (WheelView) wheels.findViewById(R.id.province);
        WheelView city = (WheelView) wheels.findViewById(R.id.city);
        // the root level empties the city wheel; the province fills it again, led by "不限"
        province.setCurrentItem(0);
        province.setCurrentItem(1);
        city.setCurrentItem(2);
        wheels.findViewById(R.id.ok).performClick();

        assertEquals("101002", main.getAreaCode());
        assertEquals("东原省·丰河市", main.getAreaName());
        AppTestSupport.waitFor(() -> "16".equals(text(root, R.id.total_school)));
        assertEquals("10", text(root, R.id.installed_school_num));
        assertEquals("2", text(root, R.id.unsign_school_num));

        // the root entry alone chooses every area again
        picker = openPicker(main);
        ((WheelView) picker.getContentView().findViewById(R.id.province)).setCurrentItem(0);
        picker.getContentView().findViewById(R.id.ok).performClick();
        assertEquals("-1", main.getAreaCode());
    }
}
