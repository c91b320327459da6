/*
 * Shows a pull-to-refresh list of news items fetched in one request with no paging. onViewCreated
 * sets up the adapter and listeners and starts the first load; doHttpRequest turns each JSON news
 * entry into a string map added to NewsAdapter, and a tap opens that entry's URL outside the app.
 * accessType, hasFinished, loadDialog and the list views come from BaseListFragment and are shared
 * with it.
 */
package com.dorroria.News;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorroria.Constants;
import com.dorroria.base.BaseChartAdapter;
import com.dorroria.base.BaseListFragment;
import com.dorroria.eduinfo.R;
import com.dorroria.http.HttpRestClient;
import com.dorroria.widget.wheel.PullDownView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends BaseListFragment {

	private NewsAdapter adapter;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rightBtn.setVisibility(View.GONE);

		adapter = new NewsAdapter();
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// The load-more footer stays hidden because the request carries no page number, so there
		// is no further page to fetch.
		loadMoreBar.setVisibility(View.GONE);
		loadMoreText.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The "URL" key is filled from the JSON field "url"; the intent hands it to
				// whichever app handles ACTION_VIEW for that address.
				String url = adapter.getItem(position).get("URL");
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		pullDownView.setUpdateHandle(new PullDownView.UpdateHandle() {
			@Override
			public void onUpdate() {
				// A refresh is ignored while an earlier request is still running, so two requests
				// do not overlap.
				if (hasFinished) {
					accessType = Constants.PULL_DOWN_TYPE;
					doHttpRequest();
				}
			}
		});

		doHttpRequest();
	}

	@Override
	public void doHttpRequest() {
		// The divider is removed while loading and put back in onFinish only when at least one
		// item exists, so an empty list shows no separator lines.
		listView.setDivider(null);
		HttpRestClient.getNewsInfo(new CommonJsonHandler(accessType) {
			@Override
			public void onSuccess(JSONObject obj) {
				Log.d("NewsFragment", obj.toString());
				String result = obj.optString("result").trim();
				// An empty "result" field marks success; any other value leaves the list as it
				// was.
				if (TextUtils.isEmpty(result)) {
					// Only a pull-down refresh replaces the old items; other access types append
					// to them.
					if (Constants.PULL_DOWN_TYPE == NewsFragment.this.accessType) {
						adapter.clear();
						adapter.notifyDataSetChanged();
					}

					JSONArray newsList = obj.optJSONArray("newsList");
					if (newsList != null) {
						for (int i = 0; i < newsList.length(); i++) {
							JSONObject json = newsList.optJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", json.optString("id"));
							map.put("title", json.optString("title"));

							String content = json.optString("content");
							// Html.fromHtml strips markup so the row shows plain text, e.g.
							// "<p>a&amp;b</p>" reads as a&b.
							content = Html.fromHtml(content).toString();
							map.put("content", content);
							map.put("creUserName", json.optString("creUserName"));
							map.put("creTime", json.optString("creTime"));
							map.put("URL", json.optString("url"));
							adapter.addItem(map);
						}
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the loading dialog closes
				// either way.
				loadDialog.dismiss();
				if (adapter.getCount() > 0) {
					Drawable drawable = getResources().getDrawable(R.drawable.divider);
					listView.setDivider(drawable);
				}
			}
		});
	}


	class NewsAdapter extends BaseChartAdapter<Map<String, String>> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a row is inflated and its TextViews cached in a ViewHolder tag
			// only when no reusable view is passed in.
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
			holder.bottom.setText(map.get("creUserName"));
			holder.time.setText(map.get("creTime"));

			return convertView;
		}

		class ViewHolder {
			TextView top, middle, bottom, time;
		}
	}
}
