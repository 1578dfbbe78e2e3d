package home;

import android.os.Bundle;

import com.isq.view.R;
import com.lorrazo.fragment.CtFragmentActivity;

/**
 * 首页 tab (MainActivity lv_tab1): hosts HomeFragment, which reloads
 * its lists for the chosen community and the user on each resume.
 */
public class SQHomeActivity extends CtFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sqhome);
        if (findFragment(R.id.fl_home) == null)
            addFragment(R.id.fl_home, HomeFragment.newInstance(), "home");
    }
}
