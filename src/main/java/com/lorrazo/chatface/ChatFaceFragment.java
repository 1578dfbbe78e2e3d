/*
 * Builds the panel in code, with no layout file, and looks up the target field again on every tap,
 * so a field recreated after the panel appeared is still found.
 */
package com.lorrazo.chatface;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.lorrazo.ba.ctact.CtActEnvHelper;

/**
 * An emoji panel: a tapped face is inserted at the cursor of the text field whose ct name is the
 * "name" argument.
 */
public class ChatFaceFragment extends Fragment {
	static final String[] FACES = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E",
			"\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F",
			"\uD83C\uDF39", "\u2764", "\uD83C\uDF89", "\uD83D\uDE18", "\uD83D\uDE09"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		// Eight columns hold the 16 entries in two rows.
		grid.setNumColumns(8);
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, FACES));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without arguments the name is null, and the lookup is still made with it.
				String name = getArguments() == null ? null : getArguments().getString("name");
				View target = CtActEnvHelper.findViewOfCtName(getActivity(), name);
				// A tap is ignored when no view matches or the match is not an EditText.
				if (target instanceof EditText) {
					EditText et = (EditText) target;
					// getSelectionStart is -1 when there is no cursor, so the text then goes at
					// the start; selected text is not replaced.
					int at = Math.max(et.getSelectionStart(), 0);
					et.getText().insert(at, FACES[position]);
				}
			}
		});
		return grid;
	}
}
