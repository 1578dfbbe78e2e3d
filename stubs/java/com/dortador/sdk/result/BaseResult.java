package com.dortador.sdk.result;

/**
 * Stand-in for the door SDK's request result (com.dortador.sdk, outside this program): the code and
 * message of a reply and, for a token request, the token.
 */
public class BaseResult {
	public int code;
	public String msg;
	public String token;

	public BaseResult(int code, String msg, String token) {
		this.code = code;
		this.msg = msg;
		this.token = token;
	}
}
