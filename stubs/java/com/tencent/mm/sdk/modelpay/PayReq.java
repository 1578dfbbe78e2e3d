/*
 * Stand-in for the old WeChat SDK's PayReq (com.tencent.mm.sdk.modelpay), not served by any Maven registry.
 * Holds the fields of a payment request; only the fields the app sets.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
