/*
 * Opens the NmapMapActivity map screen unchanged under a business-specific class.
 */
package com.lorrazo.sq_business;

import com.lorrazo.maps.nmap.NmapMapActivity;

public class BusinessMapActivity extends NmapMapActivity
{

}
