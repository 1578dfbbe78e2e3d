package com.lorrazo.sq_events;

import java.util.Map;

/** A payment result as its SDK hands it back: a map with "resultStatus", "result" and "memo". */
public class PayResult {
	private final String resultStatus;
	private final String result;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
		result = rawResult == null ? null : rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
