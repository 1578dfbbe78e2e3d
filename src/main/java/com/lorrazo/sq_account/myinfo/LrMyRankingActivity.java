/*
 * Shows the user's reading leaderboard. onCreate adds a header row and requests the ranking data.
 * showRanking takes the loaded map, parses the embedded JSON list, sorts it by reading time and
 * shows it. It writes the user's own place and time into the header, and when the map lacks the
 * list key it shows only the empty-state text.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.account.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LrMyRankingActivity extends Activity {
	private ListView listView;
	private TextView emptyView;
	private TextView headerText;
	/**
	 * Kept as one instance for the adapter's lifetime; showRanking clears and refills it so
	 * notifyDataSetChanged sees the new rows.
	 */
	private List<Map<String, Object>> rankList = new ArrayList<Map<String, Object>>();
	private RankingListAdapter rankAdapter;
	
	CtActEnvHelper.OnCtViewUrlExecEvent viewUrlEvent = new RankingUrlExecEvent(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lr_my_ranking);
		CtActEnvHelper.createCtTagUI(this, null, viewUrlEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "我的排行榜");
		
		emptyView = (TextView)findViewById(R.id.empty_text);
		listView = (ListView)findViewById(R.id.list_view);
		// Inflated separately and added as a header before any adapter is set; its rank_text view
		// is kept to show the user's own standing.
		View header = LayoutInflater.from(this).inflate(R.layout.lr_my_ranking_header, null);
		CtActEnvHelper.createCtTagUIEx(this, header, null, null);
		headerText = (TextView)header.findViewById(R.id.rank_text);
		listView.addHeaderView(header);
		
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new RankingDataEvent(this));
		dataLoader.showProgress = true;
		dataLoader.custDataUrl = UserApp.getBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11042&itemId=1&addparam_USERID=" + UserApp.getInstance().getUserId();
		dataLoader.cacheExpireTm = 0;
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	
	protected final void showRanking(Map<String, Object> map) {
		if (map.containsKey("allrbtranklist")) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			Map<String, Object> dataMap = DataUtils.jsonToMap((String)map.get("allrbtranklist"));
			List<Map<String, Object>> dataList = (List<Map<String, Object>>)dataMap.get("allrbtrank");
			// Sorts in place with the highest readtime first, so list position plus one is the
			// rank.
			Collections.sort(dataList, new ReadTimeComparator());
			rankList.clear();
			rankList.addAll(dataList);
			if (rankAdapter == null) {
				rankAdapter = new RankingListAdapter(this, rankList);
				listView.setAdapter(rankAdapter);
			}
			else {
				rankAdapter.notifyDataSetChanged();
			}
			
			// Entries are matched by name against the logged-in user's name. The loop does not
			// stop at a match, so if several entries share the name, the last one sets the header;
			// with no match, the header keeps its previous text.
			for (int index = 0; index < rankList.size(); index++) {
				if (DataUtils.toStr(rankList.get(index).get("name")).equals(UserApp.getInstance().getUserName())) {
					int readTime = DataUtils.toInt(rankList.get(index).get("readtime"));
					String str = "第" + (index + 1) + "名";
					// readtime is shown as minutes. 125 at third place gives 第3名 用时2小时5分钟, and 120
					// gives 2小时. Exactly 60 is not above the threshold, so it stays 60分钟.
					if (readTime > 60) {
						if (readTime % 60 == 0) {
							str += " 用时" + (readTime / 60) + "小时";
						}
						else {
							str += " 用时" + (readTime / 60) + "小时" + (readTime % 60) + "分钟";
						}
					}
					else {
						str += " 用时" + readTime + "分钟";
					}
					headerText.setText(str);
				}
			}
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	
	static final class ReadTimeComparator implements Comparator {
		private ReadTimeComparator() {
		}

		@Override
		public final int compare(Object o1, Object o2) {
			Map<String, Object> m1 = (Map<String, Object>)o1;
			Map<String, Object> m2 = (Map<String, Object>)o2;
			final Integer readTime1 = DataUtils.toInt(m1.get("readtime"));
			final Integer readTime2 = DataUtils.toInt(m2.get("readtime"));
			// Comparing the second value with the first gives descending order; when the second
			// readtime is null, the pair counts as equal.
			if (readTime2 != null) {
				return readTime2.compareTo(readTime1);
			}
			return 0;
		}
	}

}
