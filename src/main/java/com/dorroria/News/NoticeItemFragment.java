/*
 * Shows a single notice's detail page in a WebView inside the notice_detail layout, with a back
 * button and a fixed title. getNoteDetail requests the notice by id and session, fills the
 * index.html asset template with the title, author line and content, and loads the result. It uses
 * webView, so it can only run after onViewCreated.
 */
package com.dorroria.News;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dorroria.Controller;
import com.dorroria.eduinfo.R;
import com.dorroria.http.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class NoticeItemFragment extends Fragment {
	private Controller controller;
	private String info;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Controller takes the activity, which is attached by the time onCreate runs.
		controller = new Controller(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notice_detail, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button back = (Button) view.findViewById(R.id.back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.notice));

		webView = (WebView) view.findViewById(R.id.notice_detail_webView);
		// JavaScript is enabled here, unlike in the popup used by NoticeFragment.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	/**
	 * 获取通知公告详细内容
	 */
	private void getNoteDetail(String itemId, String sessionId) {
		HttpRestClient.getNoticeDetailInfo(itemId, sessionId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				String result = obj.optString("result").trim();
				// An empty result means success; a non-empty result equal to -1 shows the alert
				// dialog instead of the page.
				if (!result.equals("") && Integer.parseInt(result) == -1) {
					new Controller(getActivity()).createAlertDialog();
				} else {
					if (obj != null) {

						String name = TextUtils.htmlEncode(obj.optString("title"));
						String creator = "发布人:" + TextUtils.htmlEncode(obj.optString("creUserName")) + "&nbsp;&nbsp;发布时间:" + TextUtils.htmlEncode(obj.optString("creTime"));

						String content = obj.optString("content");
						content = content.replaceAll("<span style=.*px\">", "");
						content = content.replace("</span>", "");

						// The template is read again on each call so its three "%@" placeholders
						// are still present; they are filled in order: title, then author and
						// time, then content.
						info = controller.readAssets("index.html");
						info = info.replaceFirst("%@", name);
						info = info.replaceFirst("%@", creator);
						info = info.replaceFirst("%@", content);

						webView.getSettings().setLoadWithOverviewMode(true);
						// The asset base URL makes relative references in the page resolve against
						// the assets folder.
						webView.loadDataWithBaseURL("file:///android_asset/index.html", info, "text/html", "utf-8", null);
					}
				}
			}
		});
	}
}
