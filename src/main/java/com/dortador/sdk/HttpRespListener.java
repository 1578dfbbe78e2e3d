/*
 * Callback for HTTP requests: onFail gets a callback code and error text, onSuccess the callback
 * code and a parsed BaseResult.
 */
package com.dortador.sdk;

import com.dortador.sdk.result.BaseResult;

public interface HttpRespListener {

    public void onFail(int callBackCode,String errorMsg);

    public void onSuccess(int callBackCode,BaseResult result);


}
