package com.lorrazo.maps.objmap;

/**
 * Told which drawer menu entry MenuAdapter's grid picked.
 */
public interface banners {
	void onItemSelected(int position);
}
