/*
 * Shows the convenience-phone screen: a horizontal strip of four fixed categories above a
 * pull-to-refresh list fragment. Clicking a category moves the highlight, passes the category name
 * to the fragment and reloads it. initViews must run before initCategories, because initCategories
 * uses listFragment and listView. View URL events from the tag UI and the fragment go to
 * handleViewUrl, which returns false for every URL.
 */
package com.lorrazo.sq_life.convenience;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.common.ui.HorizontalListView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 便民电话
 */
public class SqConvenienceActivity extends CtFragmentActivity {

    private HorizontalListView listView;
    private SqConvenienceListFragment listFragment;
    private CategoryAdapter categoryAdapter;
    private List<Map<String, Object>> items = new ArrayList<>();

    /**
     * The same hook instance is given both to the tag UI and to the list fragment, so both route
     * URLs into handleViewUrl.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent execUrlEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View ctv, String url) {
            return handleViewUrl(ctv, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_convenience);

        CtActEnvHelper.createCtTagUI(this, null, execUrlEvent);
        // The fixed title is set first and is replaced only when the launching Intent has a
        // "title" extra.
        CtActEnvHelper.setViewValue(this, "middle_title", "便民电话");

        if (getIntent().hasExtra("title")) {
            CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
        }

        initViews();
        initCategories();
    }

    private void initViews() {
        listView = (HorizontalListView) findViewById(R.id.hlistview);
        listFragment = (SqConvenienceListFragment) findFragment(R.id.frg_wxlist);
        listFragment.setExtraParams("type=1");
        listFragment.urlExecEvent = execUrlEvent;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters here. The index is set and the strip notified so it redraws, and
                // the category is set before the reload so the new request uses it.
                categoryAdapter.setSelectedIndex(position);
                categoryAdapter.notifyDataSetChanged();
                listFragment.setCategory(categoryAdapter.getName(position));
                listFragment.reloadData(true);
            }
        });
    }

    private void initCategories() {
        items.clear();
        Map<String, Object> map = new HashMap<>();
        // Names carry spaces around them for display. The fragment trims them before comparing
        // with "物业" and before encoding them into the query.
        map.put("NAME", " 物业 ");
        items.add(map);
        map = new HashMap<>();
        map.put("NAME", " 医疗 ");
        items.add(map);
        map = new HashMap<>();
        map.put("NAME", " 美食 ");
        items.add(map);
        map = new HashMap<>();
        map.put("NAME", " 家政 ");
        items.add(map);
        categoryAdapter = new CategoryAdapter(this, items);
        // Position 0 starts selected, and its name replaces the fragment's initial category.
        categoryAdapter.setSelectedIndex(0);
        listFragment.setCategory(categoryAdapter.getName(0));
        listView.setAdapter(categoryAdapter);
    }

    public boolean handleViewUrl(View ctv, String viewUrl) {
        return false;
    }

    @Override
    protected void onResume() {
        // The page-tracking call comes before super in onResume, and likewise in onPause.
        PageTrackHelper.onPageResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PageTrackHelper.onPagePause(this);
        super.onPause();
    }
}
