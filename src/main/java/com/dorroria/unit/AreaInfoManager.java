/*
 * Holds one shared instance that requests area info for code "-1" through HttpRestClient as soon
 * as the class is initialized. The JSON array stays null until the success callback stores it.
 */
package com.dorroria.unit;

import com.dorroria.http.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;

public class AreaInfoManager {
    public static AreaInfoManager areaInfoManager = new AreaInfoManager("-1");
    private String areaCode;
    private JSONArray areaInfoArray;

    AreaInfoManager(String areaCode) {
        this.areaCode = areaCode;
        loadAreaInfo();
    }

    private void loadAreaInfo() {
        HttpRestClient.getAreaInfo(areaCode, "", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                super.onSuccess(response);
                areaInfoArray = response;
                // Runs only after areaInfoArray has been set from the response.
                changeAreaCode();
            }
        });
    }


    private void changeAreaCode() {


    }
}
