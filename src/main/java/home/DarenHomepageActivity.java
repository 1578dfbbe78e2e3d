/*
 * Shows a row of category tabs above a page area, with one list fragment per category. loadTypes
 * fetches the categories into types, sizes the tab grid to their count and opens the first.
 * showType is called from there and from tab clicks. It hides the current fragment and shows or
 * creates the chosen one, so each category's fragment is created once and reused afterward.
 */
package home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.isq.view.R;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.fragment.CtFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 达人 tab (MainActivity lv_tab3): the daren categories (ID, NAME) as tabs above the works list
 * of the chosen one, a sq_daren DarenListFragment per category (typeId = the category's ID),
 * kept while switching.
 */
public class DarenHomepageActivity extends CtFragmentActivity {

    /**
     * Created by class name through Fragment.instantiate.
     */
    static final String DAREN_LIST_FRAGMENT = "com.lorrazo.sq_daren.DarenListFragment";

    private final List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
    private TabAdapter tabAdapter;
    private Fragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_pages);
        GridView tabs = (GridView) findViewById(R.id.gv_tabs);
        tabAdapter = new TabAdapter(this, types, null);
        tabs.setAdapter(tabAdapter);
        tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showType(position);
            }
        });
        loadTypes();
    }

    private void loadTypes() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this, 1);
        loader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=17744";
        loader.showProgress = false;
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showShortToast(msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader l) {
                // types is cleared before the result is checked, so a failed reply leaves no tabs
                // rather than the old ones.
                types.clear();
                if ("0".equals(l.resultCode))
                    types.addAll(DataUtils.getMapList(l.dataMap, null, "itemList", "colNameList"));
                GridView tabs = (GridView) findViewById(R.id.gv_tabs);
                // One column per category, with at least 1: 4 categories give 4 columns, and none
                // gives 1.
                tabs.setNumColumns(Math.max(1, types.size()));
                tabAdapter.notifyDataSetChanged();
                if (!types.isEmpty()) showType(0);
            }
        });
        loader.loadData();
    }

    void showType(int position) {
        tabAdapter.setSelectedPosition(position);
        tabAdapter.notifyDataSetChanged();
        // The tag comes from the category's ID, e.g. ID 3 gives "type_3", which is how a fragment
        // made earlier is found again.
        String typeId = DataUtils.toStr(types.get(position).get("ID"));
        String tag = "type_" + typeId;
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The current fragment is hidden only when another one is chosen; picking the same tab
        // just shows it again.
        if (current != null && current != f) ft.hide(current);
        if (f == null) {
            Bundle args = new Bundle();
            args.putString("typeId", typeId);
            // The new fragment receives the ID as its "typeId" argument.
            f = Fragment.instantiate(this, DAREN_LIST_FRAGMENT, args);
            ft.add(R.id.fl_pages, f, tag);
        } else {
            ft.show(f);
        }
        // Committed allowing state loss, so a switch made after the activity's state is saved is
        // not rejected.
        ft.commitAllowingStateLoss();
        current = f;
    }
}
