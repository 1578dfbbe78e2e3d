/*
 * Copies resultStatus, result and memo out of the raw map of strings. A null map leaves all three
 * null. The getters return the values as stored, and getResultInfo returns result.
 */
package com.lorrazo.sq_pay;

import java.util.Map;

/** The answer of an Alipay payV2 call: resultStatus ("9000" = paid), result and memo. */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
