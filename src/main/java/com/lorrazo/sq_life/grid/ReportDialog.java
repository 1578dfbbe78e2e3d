/*
 * Report dialog that collects a text entry and a radio-group choice and hands both to an
 * OnReportListener when OK is pressed. The caller builds it with a theme, sets the listener and
 * shows it. onCreate then inflates the layout, wires the radio group to write reportType and wires
 * the two buttons; reportType is read only when OK is pressed. Cancel just dismisses, and the
 * window width is set from the screen size.
 */
package com.lorrazo.sq_life.grid;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.ScreenUtil;
import com.lorrazo.sq_life.R;

/**
 * 举报dialog
 */
public class ReportDialog extends Dialog {

	
	/**
	 * Keeps its initial value until a radio button is checked, so pressing OK without a choice
	 * still submits it.
	 */
	private String reportType = "";
	public OnReportListener listener;
	private Context context;

	public ReportDialog(Context context, int theme) {
		super(context, theme); 
		this.context = context;
	}
	
	public void setListener(OnReportListener listener){
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载Dialog的布局
		setContentView(R.layout.dlg_shangbao);
		final EditText etIdcards = (EditText) this.findViewById(R.id.et_idcards);
		RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.cb_street) // 街道
					reportType = "";
				else if (checkedId == R.id.cb_sq) // 村社
					reportType = "";
			}
		});

		this.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed before the check, so whitespace-only text counts as empty: a
				// toast is shown and the dialog stays open.
				String idcards = etIdcards.getText().toString().trim();
				if (TextUtils.isEmpty(idcards)) {
					UserApp.showShortToast("");
					return;
				}
				// The listener is optional; without one, OK just closes the dialog.
				if (listener != null)
					listener.onSubmit(idcards, reportType);
				dismiss();
			}
		});
		
		this.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Width is the screen width minus 60dp, converted to pixels by DataUtils.dpToPx, and
		// height wraps the content.
		params.width = ScreenUtil.getScreenSize(context).x - DataUtils.dpToPx(context, 60.0f);
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}


	// 回调接口
	public interface OnReportListener {
		/**
		 * content is the trimmed, non-empty text; reportType is whatever the radio group last set.
		 */
		void onSubmit(String content, String reportType);
	}
	
	
	
}
