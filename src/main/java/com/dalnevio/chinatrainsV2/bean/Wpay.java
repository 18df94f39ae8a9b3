/*
 * Carries six payment strings set once through the constructor, in the order appid, noncestr,
 * partnerid, prepayid, sign, timestamp; unlike WeChatPay it has no package value.
 */
package com.dalnevio.chinatrainsV2.bean;

/**
 * 支付实体类
 */
public class Wpay {
    public String appid;
    public String noncestr;
    public String partnerid;
    public String prepayid;
    public String sign;
    public String timestamp;

    public Wpay(String appid, String noncestr, String partnerid, String prepayid, String sign, String timestamp) {
        this.appid = appid;
        this.noncestr = noncestr;
        this.partnerid = partnerid;
        this.prepayid = prepayid;
        this.sign = sign;
        this.timestamp = timestamp;
    }
}
