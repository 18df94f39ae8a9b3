/*
 * Holds the payment parameters parsed from one JSON string as public string fields that callers
 * read directly; the constructor fills them and toString prints every one.
 */
package com.dalnevio.chinatrainsV2.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPay {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String packagevalue;
    public String noncestr;
    public String timestamp;
    public String sign;

    /**
     * Keys missing from the JSON become empty strings through optString. Malformed JSON only
     * prints the stack trace, so every field stays null.
     */
    public WeChatPay(String payInfo){
        try {
            JSONObject pay = new JSONObject(payInfo);
            appid = pay.optString("appid");
            partnerid = pay.optString("partnerid");
            prepayid = pay.optString("prepayid");
            // The JSON key "package" is stored in packagevalue because package is a reserved word
            // in Java.
            packagevalue = pay.optString("package");
            noncestr = pay.optString("noncestr");
            timestamp = pay.optString("timestamp");
            sign = pay.optString("sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "WeChatPay{" +
                "appid='" + appid + '\'' +
                ", partnerid='" + partnerid + '\'' +
                ", prepayid='" + prepayid + '\'' +
                ", packagevalue='" + packagevalue + '\'' +
                ", noncestr='" + noncestr + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", sign='" + sign + '\'' +
                '}';
    }
}
