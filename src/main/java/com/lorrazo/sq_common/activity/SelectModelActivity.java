/*
 * Shows the reason array in a plain single-line list built in code, with no layout file. One tap
 * sets the result and closes the screen.
 */
package com.lorrazo.sq_common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrazo.sq_common.R;

/**
 * Picks one reason from the reason list (string-array media_reject_reasons) and returns it as
 * sbId (its index) and sbName (its text) with RESULT_OK; back returns nothing.
 */
public class SelectModelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择原因");
        // Kept final so the click listener can index it with the tapped position; the adapter
        // shows the same array, so positions match.
        final String[] reasons = getResources().getStringArray(R.array.media_reject_reasons);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, reasons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The index goes back as a string: tapping the third reason gives sbId "2".
                data.putExtra("sbId", String.valueOf(position));
                data.putExtra("sbName", reasons[position]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
