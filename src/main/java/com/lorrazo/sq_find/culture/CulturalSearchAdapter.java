package com.lorrazo.sq_find.culture;

import android.app.Activity;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_find.instruction.InstructionAdapter;

import java.util.List;
import java.util.Map;

/**
 * Cultural lesson search results: the lesson rows of InstructionAdapter, opening the detail screen as
 * a cultural lesson.
 */
public class CulturalSearchAdapter extends InstructionAdapter {

	public CulturalSearchAdapter(Activity activity, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener) {
		super(activity, items, urlExecListener);
		clickBinder = new CulturalItemBinder();
	}
}
