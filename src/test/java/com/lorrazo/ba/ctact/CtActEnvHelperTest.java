/*
 * Checks that checkSpecValueEx expands ${...} markers from built-ins, city params (GPARAM), intent
 * extras and a data map. The last flag decides URL encoding: "a b" becomes "a+b" when it is on and
 * stays as is when it is off. A name found nowhere expands to an empty string, but only when a
 * data map is given.
 */
package com.lorrazo.ba.ctact;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.lorrazo.ba.app.UserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CtActEnvHelperTest {
	@Test
	public void expandsBuiltinsParamsIntentAndDataFields() {
		Activity act = Robolectric.buildActivity(Activity.class, new Intent().putExtra("k", "v1")).setup().get();
		UserApp.getInstance().setCityInfo("ISBUSINESS", "0");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("名称", "a b");
		String s = CtActEnvHelper.checkSpecValueEx(act,
				"t=${APPTYPE}&g=${GPARAM[ISBUSINESS]}&i=${INTENT[k]}&f=${名称}&m=${missing}", null, data, true);
		assertEquals("t=" + UserApp.getAppType() + "&g=0&i=v1&f=a+b&m=", s);
		assertEquals("f=a b", CtActEnvHelper.checkSpecValueEx(act, "f=${名称}", null, data, false));
		// with no data to read from, a field stays for a later expansion
		assertEquals("f=${名称}", CtActEnvHelper.checkSpecValueEx(act, "f=${名称}", null, null, false));
	}
}
