/*
 * Tests the area picker in two ways. The first goes through the app with the province account and
 * checks that choosing a province and a city sets MainActivity's area code and name and reloads
 * the installation chart for it. The second calls WheelMain directly with a hand-built area list
 * and checks the entries of the county wheel. The first test depends on the figures the server
 * returns for that account.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorroria.Teaching.InstallChartFragment;
import com.dorroria.entity.AreaEntity;
import com.dorroria.widget.wheel.WheelAdapter;
import com.dorroria.widget.wheel.WheelMain;
import com.dorroria.widget.wheel.WheelView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AreaPickerTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The picker is the latest popup the application shows after the action bar's right button is
     * tapped.
     */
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
        // The chart first loads for every area; waiting for its total keeps that load from racing
        // the reload checked below.
        AppTestSupport.waitFor(() -> "32".equals(text(root, R.id.total_school)));

        PopupWindow picker = openPicker(main);
        View wheels = picker.getContentView();
        WheelView province = (WheelView) wheels.findViewById(R.id.province);
        WheelView city = (WheelView) wheels.findViewById(R.id.city);
        // the root level empties the city wheel; the province fills it again, led by "不限"
        province.setCurrentItem(0);
        // setCurrentItem reports to the wheel's listeners before it returns, so the city wheel is
        // already refilled for the next line.
        province.setCurrentItem(1);
        // Index 2 is the second real city, because the leading entry takes index 0.
        city.setCurrentItem(2);
        wheels.findViewById(R.id.ok).performClick();

        // The code is the chosen city's, and the name joins the province with the city.
        assertEquals("101002", main.getAreaCode());
        assertEquals("东原省·丰河市", main.getAreaName());
        // Waiting for the new total shows that the page reloaded for the chosen area.
        AppTestSupport.waitFor(() -> "16".equals(text(root, R.id.total_school)));
        assertEquals("10", text(root, R.id.installed_school_num));
        assertEquals("2", text(root, R.id.unsign_school_num));

        // the root entry alone chooses every area again
        picker = openPicker(main);
        ((WheelView) picker.getContentView().findViewById(R.id.province)).setCurrentItem(0);
        picker.getContentView().findViewById(R.id.ok).performClick();
        assertEquals("-1", main.getAreaCode());
    }

    @Test
    public void countyUserSeesEachCountyOnceWhenAnotherProvinceFollows() throws Exception {
        // The parent codes form the tree: the root under -2, two provinces under the root, and one
        // city with two counties under the first province.
        AreaEntity areas = new AreaEntity();
        areas.parseJson(new JSONArray("[" + area("-1", "全国", "-2") + "," + area("101", "东原省", "-1") + ","
                + area("102", "西岭省", "-1") + "," + area("101001", "青石市", "101") + ","
                + area("101001001", "北林县", "101001") + "," + area("101001002", "南湖县", "101001") + "]"));
        Activity activity = Robolectric.setupActivity(Activity.class);
        View popup = activity.getLayoutInflater().inflate(R.layout.activity_popupwindow_bottom, null);

        // Two counties exist in all, so a count of 2 shows neither was added twice, even though
        // another province follows.
        new WheelMain(popup.findViewById(R.id.wheel)).initAreaPicker(areas.getAreaList(), "101001001", "101001001");
        // Read by reflection from the adapter field of the region wheel.
        WheelAdapter counties = ReflectionHelpers.getField(popup.findViewById(R.id.region), "adapter");
        assertEquals(2, counties.getItemsCount());
        // Index 1 holds the second county, in the order the JSON lists them.
        assertEquals("南湖县", counties.getItem(1));
    }

    private static String area(String code, String name, String parent) {
        // Builds one node as JSON by concatenation, so codes and names must not contain quotes or
        // backslashes.
        return "{\"nodeCode\":\"" + code + "\",\"nodeName\":\"" + name + "\",\"parentCode\":\"" + parent + "\"}";
    }
}
