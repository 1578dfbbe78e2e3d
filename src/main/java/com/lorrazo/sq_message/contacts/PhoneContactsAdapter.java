/*
 * Keeps the indexer passed to setIndexedItemList and uses it on each bound row to decide whether
 * the row's letter header shows. A header shows only on the first position of its section. Every
 * other row hides it, and so does every row when no index was set. The header is set on every
 * bind, so a recycled view never keeps an old letter.
 */
package com.lorrazo.sq_message.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.common.ui.indexlv.IndexableXListView;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.sq_message.R;

import java.util.List;
import java.util.Map;

/**
 * Contact rows (phone_contacts_item); when the list is indexed, the first row of each letter
 * shows that letter above it.
 */
public class PhoneContactsAdapter extends CtListAdapter {
    private IndexableXListView.Indexer indexer;

    public PhoneContactsAdapter() {
        itemLayoutId = R.layout.phone_contacts_item;
    }

    @Override
    public void setIndexedItemList(IndexableXListView.Indexer indexer, List<Map<String, Object>> list, String indexField, String sortField) {
        // Stored before delegating, so getView uses the same indexer the base list was indexed
        // with.
        this.indexer = indexer;
        super.setIndexedItemList(indexer, list, indexField, sortField);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView letter = (TextView) v.findViewById(R.id.contact_letter);
        int section = indexer == null ? -1 : indexer.getSectionForPosition(position);
        // With sections A starting at 0 and B at 3, positions 0 and 3 show A and B, while
        // positions 1, 2 and 4 hide the letter; a negative section also hides it.
        if (section >= 0 && indexer.getPositionForSection(section) == position) {
            letter.setText((String) indexer.getSections()[section]);
            letter.setVisibility(View.VISIBLE);
        } else {
            letter.setVisibility(View.GONE);
        }
        return v;
    }
}
