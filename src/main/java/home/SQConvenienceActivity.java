/*
 * Shows a fixed set of service entries split into two tabs; tapping an entry opens its URL. addTab
 * fills tabs and tabItems at the same index. showTab copies one tab's entries into items, the list
 * the entry grid shows. onResume passes the stored unread count to the entry adapter each time the
 * screen comes back.
 */
package home;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 便民 tab (MainActivity lv_tab5): the service categories as tabs (TabAdapter) above the grid of
 * the chosen category's entries (ConvenienceAdapter: id, name, icon, url); a tap opens the
 * entry's app URL. Entry "6" (生活圈) carries the unread badge of LIFECIRCLECOUNT.
 */
public class SQConvenienceActivity extends Activity {

    private final List<Map<String, Object>> tabs = new ArrayList<Map<String, Object>>();
    /**
     * Entry lists kept in the same order as tabs, so tabItems.get(i) belongs to tabs.get(i).
     */
    private final List<List<Map<String, Object>>> tabItems = new ArrayList<List<Map<String, Object>>>();
    /**
     * Held by itemAdapter, so showTab refills it in place rather than replacing it.
     */
    private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private TabAdapter tabAdapter;
    private ConvenienceAdapter itemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_pages);
        addTab("生活服务", new String[][]{
                {"1", "便民电话", "act://convenience/"},
                {"2", "联盟商家", "act://alliance/"},
                {"3", "物业服务", "act://property_service/"},
                {"4", "社区信箱", "act://mailbox/"}});
        addTab("社区服务", new String[][]{
                {"5", "居委会", "act://committee/"},
                {"6", "生活圈", "act://txservice/"},
                {"7", "一键报警", "act://sq_alarm/"},
                {"8", "微行动", "act://micro_action/"}});

        GridView tabGrid = (GridView) findViewById(R.id.gv_tabs);
        // Set from the tabs added above, so two tabs give two columns.
        tabGrid.setNumColumns(tabs.size());
        tabAdapter = new TabAdapter(this, tabs, null);
        tabGrid.setAdapter(tabAdapter);
        tabGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTab(position);
            }
        });

        GridView itemGrid = (GridView) findViewById(R.id.gv_items);
        // act_tab_pages is shared with DarenHomepageActivity, which fills fl_pages with fragments;
        // here the entry grid is shown and that area is hidden.
        itemGrid.setVisibility(View.VISIBLE);
        findViewById(R.id.fl_pages).setVisibility(View.GONE);
        itemAdapter = new ConvenienceAdapter(this, items);
        itemGrid.setAdapter(itemAdapter);
        itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserApp.gotoUrlWithContext(SQConvenienceActivity.this, DataUtils.toStr(items.get(position).get("url")));
            }
        });
        // Called only after both adapters exist, because showTab notifies both.
        showTab(0);
    }

    private void addTab(String name, String[][] entries) {
        Map<String, Object> tab = new HashMap<String, Object>();
        tab.put("NAME", name);
        tabs.add(tab);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Each entry row is {id, name, url}, and every entry gets the same icon.
        for (String[] e : entries) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", e[0]);
            item.put("name", e[1]);
            item.put("url", e[2]);
            item.put("icon", R.drawable.main_icon);
            list.add(item);
        }
        tabItems.add(list);
    }

    void showTab(int position) {
        tabAdapter.setSelectedPosition(position);
        tabAdapter.notifyDataSetChanged();
        items.clear();
        items.addAll(tabItems.get(position));
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int count = 0;
        if (UserApp.getInstance().isLoggedIn()) {
            // Counts are kept per user, in a preferences file named with the user id.
            SharedPreferences prefs = getSharedPreferences("NettedUnreadMsg_" + UserApp.getInstance().getUserId(), MODE_PRIVATE);
            // The count is 0 when the key is unset, and a logged-out user also gets 0.
            count = prefs.getInt("LIFECIRCLECOUNT", 0);
        }
        // Runs on every resume, so a count stored while this screen was hidden shows on return.
        itemAdapter.setNotifyCount(count);
    }
}
