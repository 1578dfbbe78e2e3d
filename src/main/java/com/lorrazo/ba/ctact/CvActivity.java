package com.lorrazo.ba.ctact;

/**
 * Route act://cv/?cvId=N&itemId=M&layout=NAME[&extraParams=...]: the cv record shown in the layout
 * through its ct views.
 */
public class CvActivity extends CtUrlDataActivity {
	@Override
	protected CtUrlDataLoader createDataLoader() {
		CvDataLoader loader = new CvDataLoader();
		loader.init(this, parseInt(getIntent().getStringExtra("cvId")));
		return loader;
	}

	@Override
	protected void startLoading() {
		((CvDataLoader) ctDataLoader).loadData(parseInt(getIntent().getStringExtra("itemId")));
	}
}
