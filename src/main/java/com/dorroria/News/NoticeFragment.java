/*
 * Lists notices page by page for the area code held by MainActivity and shows a tapped notice in a
 * full-screen popup WebView. doHttpRequest asks for page pageNo, stores the next page number from
 * the response's pageInfo and appends the entries to NoticeAdapter; a pull-down resets to page 1
 * and replaces the list. A tap reloads the index.html asset template into info, opens the popup,
 * which is built on first use, and calls getNoteDetail, which fills the template's three "%@"
 * placeholders and loads the result. The fragment must be hosted by MainActivity, and
 * createNoticeWindow must run before webView is used.
 */
package com.dorroria.News;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.Constants;
import com.dorroria.Controller;
import com.dorroria.base.BaseChartAdapter;
import com.dorroria.base.BaseListFragment;
import com.dorroria.eduinfo.MainActivity;
import com.dorroria.eduinfo.R;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.wheel.PullDownView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends BaseListFragment {

	private NoticeAdapter adapter;

	private String areaCode;
	/**
	 * Page size from the last response; used to scroll to the first row of the page just appended.
	 */
	private int pageSize;

	private Controller controller;
	private String info;

	private PopupWindow notePop;
	private WebView webView;

	private String itemId;  //通知公告id
	private Button backBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = new Controller(getActivity());

		// The cast requires a MainActivity host; the area code is read once here, so a later
		// change in the activity is seen only after the fragment is recreated.
		areaCode = ((MainActivity)getActivity()).getNewsAreaCode();

		itemId = "";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rightBtn.setVisibility(View.GONE);

		adapter = new NoticeAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A fresh template is read on every tap because getNoteDetail overwrites info with
				// the filled page, which leaves no placeholders for the next notice.
				info = controller.readAssets("index.html");
				itemId = adapter.getItem(position).get("id");

				// The popup and its WebView are built once and reused for every later notice.
				if(notePop == null)
					createNoticeWindow();
				notePop.showAtLocation(view, Gravity.RIGHT, 0, 0);

				// 清除上次的内容
				webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);

				// 网络加载
				getNoteDetail(itemId);

			}
		});
		listView.setOnScrollListener(new onScrollListener());
		pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
			@Override
			public void onUpdate() {
				if (hasFinished) {
					// A refresh restarts from page 1 so that the replaced list begins with the
					// first page.
					pageNo = 1;
					accessType = Constants.PULL_DOWN_TYPE;
					doHttpRequest();
				}
			}
		});
		pageNo = 1;
		doHttpRequest();
	}

	/**
	 * 获取通知公告详细内容
	 */
	private void getNoteDetail(final String itemId) {

		HttpRestClient.getNoticeDetailInfo(itemId, sessionId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				System.out.println("--object-->"+obj.toString());

				String result = obj.optString("result").trim();
				// A result of "-1" shows the Controller alert dialog and leaves the WebView blank.
				if (result.equals("-1")) {
					new Controller(getActivity()).createAlertDialog();
					return;
				}

				if (obj != null) {

					// Title, author and time are HTML-escaped because they go into markup, while
					// the content is kept as HTML.
					String name = TextUtils.htmlEncode(obj.optString("title"));
					String creator = "发布人:" + TextUtils.htmlEncode(obj.optString("creUserName")) + "&nbsp;&nbsp;发布时间:" + TextUtils.htmlEncode(obj.optString("creTime"));

					String content = obj.optString("content");
					// Opening span tags whose style ends in px are removed along with every
					// closing span tag, leaving the inner text in place.
					content = content.replaceAll("<span style=.*px\">", "");
					content = content.replace("</span>", "");
					System.out.println("--object-->"+content);

					// Placeholders are filled in order: title, then the author and time line, then
					// content; quoteReplacement stops '$' or '\' in the text from being read as a
					// group reference.
					info = info.replaceFirst("%@", Matcher.quoteReplacement(name));
					info = info.replaceFirst("%@", Matcher.quoteReplacement(creator));
					info = info.replaceFirst("%@", Matcher.quoteReplacement(content));

					webView.getSettings().setLoadWithOverviewMode(true);
					// The asset base URL lets relative references in the template resolve against
					// the app's assets folder.
					webView.loadDataWithBaseURL("file:///android_asset/index.html", info, "text/html", "utf-8", null);
				}
			}
			@Override
			public void onFailure(Throwable e, String responseBody) {
				super.onFailure(e, responseBody);
				// On failure the popup stays open with the blank page that the tap loaded.
				Toast.makeText(getActivity(), "网络不给力，请检查你的网络配置", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void createNoticeWindow(){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View pageView= inflater.inflate(R.layout.notice_detail, null);

		// The popup is full-screen and focusable, so it receives key input, including the back
		// key.
		notePop=new PopupWindow(pageView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
		notePop.setAnimationStyle(R.style.PopupAnimation2);
		assert pageView != null;
		// An empty BitmapDrawable background is set, which PopupWindow needs on older Android
		// versions to be dismissed by the back key or an outside touch.
		notePop.setBackgroundDrawable(new BitmapDrawable());

		backBtn=(Button)pageView.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		TextView title=(TextView)pageView.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.notice));

		webView = (WebView) pageView.findViewById(R.id.notice_detail_webView);
		// JavaScript stays off because the page is only the static template with the notice
		// inserted.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

	}

	@Override
	public void onClick(View v) {
		// The fragment itself is the back button's listener, so any other click routed here is
		// ignored.
		if(v == backBtn){
			notePop.dismiss();
		}
	}

	@Override
	public void doHttpRequest() {
		listView.setDivider(null);
		HttpRestClient.getNoticeInfo(areaCode, sessionId, String.valueOf(pageNo),
		new CommonJsonHandler(accessType) {
				@Override
				public void onSuccess(JSONObject obj) {
					Log.d("NoticeFragment", obj.toString());
					String result = obj.optString("result").trim();
					if (TextUtils.isEmpty(result)) {
						if (Constants.PULL_DOWN_TYPE == NoticeFragment.this.accessType) {
							adapter.clear();
							adapter.notifyDataSetChanged();
						}
						JSONObject pageJson = obj.optJSONObject("pageInfo");
						// pageInfo reports the page just loaded, and the next request asks for the
						// page after it; e.g. pageNo 3 in the response sets pageNo to 4.
						pageNo = pageJson.optInt("pageNo") + 1;
						pageSize = pageJson.optInt("pageSize");
						setPage(pageNo);
						// pageTotal arrives as a string and is parsed; a non-numeric value throws
						// NumberFormatException.
						setPageTotal(Integer.parseInt(pageJson.optString("pageTotal")));

						JSONArray noteList = obj.optJSONArray("noteList");
						if(noteList != null) {
							for (int i = 0; i < noteList.length(); i++) {
								JSONObject json = noteList.optJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", json.optString("id"));
								map.put("color", json.optString("color"));
								map.put("title", json.optString("title"));
								map.put("area", json.optString("area"));
								map.put("creUserName", json.optString("creUserName"));
								map.put("creTime", json.optString("creTime"));
								map.put("URL", json.optString("URL"));

								String content = json.optString("content");
								// Markup is stripped for the list row, and any leftover "nbsp"
								// letters are removed.
								content = Html.fromHtml(content).toString().replace("nbsp","");
								map.put("content", content);

								adapter.addItem(map);
							}

							// Selects the first row of the page just added; e.g. 30 rows with
							// pageSize 10 selects row 20. On API 10 and below the call is posted
							// so that it runs after the list has laid out the new rows.
							if(Integer.valueOf(Build.VERSION.SDK)>Build.VERSION_CODES.GINGERBREAD_MR1)
								listView.setSelection(adapter.getCount()-pageSize);
							else{
								listView.post(new Runnable() {
									@Override
									public void run() {
										listView.setSelection(adapter.getCount()-pageSize);
									}
								});
							}
						}
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// The divider is restored only when rows exist, matching its removal at the
					// start of the request.
					if (adapter.getCount() > 0) {
						Drawable drawable = getResources().getDrawable(R.drawable.divider);
						listView.setDivider(drawable);
					}
				}
			}
		);
	}

	class NoticeAdapter extends BaseChartAdapter<Map<String, String>> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_notice_list_item, null);

				holder = new ViewHolder();
				assert convertView != null;
				holder.top = (TextView) convertView.findViewById(R.id.item_title);
				holder.middle = (TextView) convertView.findViewById(R.id.item_middle);
				holder.bottom = (TextView) convertView.findViewById(R.id.item_bottom);
				holder.time = (TextView) convertView.findViewById(R.id.item_bottom_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> map = dataSource.get(position);
			holder.top.setText(map.get("title"));
			holder.middle.setText(map.get("content"));
			holder.bottom.setText(map.get("area") + " " + map.get("creUserName"));
			holder.time.setText(map.get("creTime"));

			return convertView;
		}

		class ViewHolder {
			TextView top, middle, bottom, time;
		}
	}
}
