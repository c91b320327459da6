/*
 * Sends the app's requests through one shared asynchronous HTTP client. Every path is appended to
 * BASE_URL, query parameters travel in RequestParams, and results reach the caller only through
 * its AsyncHttpResponseHandler, never as a return value. The named helpers build parameters for
 * fixed server paths: the chart helpers take areaCode and sessionId, while the search helpers send
 * the caller's RequestParams as given.
 */
package com.dorroria.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class HttpRestClient {
	public static final String BASE_URL = "http://stats.example";

	/**
	 * One client instance serves every static method, so any setting changed on it applies to all
	 * later requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}
	
	public static void post(Context context ,String url ,  Header[] headers , RequestParams params ,
			AsyncHttpResponseHandler responseHandler) {
		// The null argument is the content type, so none is passed explicitly alongside the given
		// headers and params.
		client.post(context, getAbsoluteUrl(url), headers, params, null ,responseHandler);
	}
	
	public static void post(Context context , String url   , HttpEntity entity ,String header , 
			AsyncHttpResponseHandler responseHandler) {
		// Posts a ready-made body with header used as its content type, for example
		// application/json from login.
		client.post(context, getAbsoluteUrl(url), entity, header ,responseHandler);
	}

	/**
	 * Plain concatenation with no separator, so a relative path has to begin with a slash:
	 * "/base/padLoginServlet" yields BASE_URL followed directly by that path.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
	
	/**
	 * Sends the credentials as a JSON body rather than as query parameters: the map becomes an
	 * object with loginName and password, its bytes form the entity, and it is posted with no
	 * Context and content type application/json.
	 */
	public static void login(String name , String password  , AsyncHttpResponseHandler responseHandler) {
		HashMap<String , String> hashMap = new HashMap<String, String>();
		hashMap.put("loginName", name);
		hashMap.put("password", password);
		String json = new JSONObject(hashMap).toString();
		// getBytes uses the platform default charset, so non-ASCII names or passwords are encoded
		// in whatever that charset is.
		HttpEntity entity = new ByteArrayEntity(json.getBytes());
		post(null, "/base/padLoginServlet", entity , "application/json", responseHandler);
	}
	
	/**
	 * Fetches area_tree.jsp with areaCode and sessionId as query parameters; every named helper
	 * that takes a sessionId sends it this way.
	 */
	public static void getAreaInfo(String areaCode, String sessionId ,AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/properties/area_tree.jsp", params, responseHandler);
	}
	
	/**
	 * Same two parameters as getAreaInfo, sent to properties_data.jsp.
	 */
	public static void getProperties(String areaCode, String sessionId ,AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/properties/properties_data.jsp", params, responseHandler);
	}
	
	/**
	 * Looks up a single school by schoolId instead of by area.
	 */
	public static void getSchoolDetailInfo(String schoolId, String sessionId , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("schoolId", schoolId);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/schoolLink/school_info.jsp", params, responseHandler);
	}
	
	/**
	 * pageNo is passed as a string chosen by the caller; all three values go out in the query
	 * string.
	 */
	public static void getNoticeInfo(String areaCode , String sessionId ,  String pageNo , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("pageNo", pageNo);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/note/note_list.jsp", params, responseHandler);
	}
	
	/**
	 * Fetches a single notice by noteId.
	 */
	public static void getNoticeDetailInfo(String noteId, String sessionId , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("noteId", noteId);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/note/note_view.jsp", params, responseHandler);
	}
	
	public static void getNewsInfo(AsyncHttpResponseHandler responseHandler) {
		// Uses a full address on another host, so BASE_URL is skipped and no parameters are sent.
		client.get("http://feed.example/nsapp/index.jhtml", null, responseHandler);
	}
	
	//安装进度
	public static void getInstallInfo(String areaCode, String sessionId , AsyncHttpResponseHandler responseHandler) {
		// Builds the same areaCode and sessionId pair as the other chart requests; the matching
		// school list comes from getInstallSearchInfo.
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/teachingSchool/jxd_azjd_chart.jsp", params, responseHandler);
	}
	
	/**
	 * Nothing is added to params, so sessionId and any filters reach the server only if the caller
	 * put them there.
	 */
	public static void getInstallSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/teachingSchool/jxd_azjd_school.jsp", params, responseHandler);
	}
	//资源应用
	public static void getResourceInfo(String areaCode, String sessionId , AsyncHttpResponseHandler responseHandler) {
		// The two-argument RequestParams constructor seeds areaCode, so this ends with the same
		// two parameters as the put-based helpers.
		RequestParams params = new RequestParams("areaCode" , areaCode);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/teachingSchool/jxd_zyyy_chart.jsp", params, responseHandler);
	}
	public static void getResourceSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/teachingSchool/jxd_zyyy_school.jsp", params, responseHandler);
	}
	//教师培养
	public static void getTeacherInfo(String areaCode, String sessionId , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams("areaCode" , areaCode);
		params.put("sessionId", sessionId);
		get("/base/service/statistical/teachingSchool/jxd_szpx_chart.jsp", params, responseHandler);
	}
	/**
	 * School list for teacher data, with the parameters exactly as the caller built them.
	 */
	public static void getTeacherSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/teachingSchool/jxd_szpx_school.jsp", params, responseHandler);
	}
	/**
	 * Teacher-level list; like the other search calls, params pass through unchanged.
	 */
	public static void getTeacherListInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/teachingSchool/jxd_szpx_teacher.jsp", params, responseHandler);
	}

	
	//校园网
	public static void getCampusInfo(String areaCode, String sessionId , String schoolType,  AsyncHttpResponseHandler responseHandler) {
		// The campus, multimedia, platform and space charts add a third parameter,
		// querySchoolType, taken from schoolType.
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("querySchoolType", schoolType);
		get("/base/service/statistical/schoolLink/wlxxt_xyw_chart.jsp", params, responseHandler);
	}
	
	public static void getCampusSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/schoolLink/wlxxt_xyw_list.jsp", params, responseHandler);
	}
	
	//多媒体
	public static void getMultipleMediaInfo(String areaCode, String sessionId  ,String schoolType , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("querySchoolType", schoolType);
		get("/base/service/statistical/multimedia/zybbt_dmtjs_chart.jsp", params, responseHandler);
	}
	
	public static void getMultipleMediaSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/multimedia/zybbt_dmtjs_school.jsp", params, responseHandler);
	}

	//云平台
	public static void getPlatformInfo(String areaCode, String sessionId  ,String schoolType , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("querySchoolType", schoolType);
		get("/base/service/statistical/peopleLink/kjrrt_ptjs_chart.jsp", params, responseHandler);
	}
	
	public static void getPlatformSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/peopleLink/kjrrt_ptjs_list.jsp", params, responseHandler);
	}
	
	//空间应用
	public static void getSpaceInfo(String areaCode, String sessionId  ,String schoolType , AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("areaCode", areaCode);
		params.put("sessionId", sessionId);
		params.put("querySchoolType", schoolType);
		get("/base/service/statistical/peopleLink/kjrrt_kjyy_chart.jsp", params, responseHandler);
	}
	
	/**
	 * Last of the list-style calls: params go to kjrrt_kjyy_list.jsp unchanged.
	 */
	public static void getSpaceSearchInfo(RequestParams params , AsyncHttpResponseHandler responseHandler) {
		get("/base/service/statistical/peopleLink/kjrrt_kjyy_list.jsp", params, responseHandler);
	}
}
