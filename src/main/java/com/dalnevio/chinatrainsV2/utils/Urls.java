/*
 * Holds every endpoint address that the train booking app's network calls use. Several addresses
 * are built by appending a path to the private BASE_URL, so changing that one value moves all of
 * them together. Because each value is a concatenation of constants, it is a compile-time constant
 * and gets inlined into calling classes, which must be recompiled after a change.
 */
package com.dalnevio.chinatrainsV2.utils;

public class Urls {
    /**
     * Private prefix, reachable only through the constants below that append a path to it.
     */
    private static final String BASE_URL ="https://service.trainapp.example/appTrain";
    public static final String QUESTION ="https://answers.trainapp.example/inc/iphone/qa2.asp";
    public static final String TICKET ="https://www.trainapp.example/china-trains/train.ashx?";
    public static final String MAIL_URL ="https://server.trainapp.example/china-trains/service2.0/mobilebooknew2015.asp";
    public static final String UPLOAD_PASSPORT ="https://service.trainapp.example/webservice/orders/PhotoUpload.asmx?op=Upload";
    public static final String BOOKING_RESULT ="https://service.trainapp.example/webservice/orders/BookingService.asmx?op=TrainBooking";
    /**
     * Ends at the tnos= parameter, so the caller appends the value directly.
     */
    public static final String BOOKING_STATUS="https://service.trainapp.example/booking/show.aspx?tnos=";
    public static final String ALL_STATION="https://data.trainapp.example/app/chinatrain/trainStation.txt";
    /**
     * Ends with a slash, so callers append the next path segment.
     */
    public static final String PRICE=BASE_URL+"/price/";
    public static final String STATION=BASE_URL+"/schedule/";
    public static final String SEARCH_RESULT_ORDERdATETIME=BASE_URL+"/orderDateTime/";
    public static final String BOKING_CHECKDATE=BASE_URL+"/checkDate/";
    /**
     * Callers append the delivery value after delivery=.
     */
    public static final String CACULATE=BASE_URL+"/caculate/?delivery=";
    public static final String REFRESH_ANSWER="https://answers.trainapp.example/inc/iphone/answersList.asp?id=";
    public static final String TRACKING_NO=BASE_URL+"/trackNo/";
    public static final String COUNTRY_LIST=BASE_URL+"/getCountryList";
    public static final String  TRAIN_TRAVEL_TIPS="https://www.trainapp.example/inc/app/chinatrain/guide/guide.json";
    public static final String SEARCH_INDEX_AD =BASE_URL+"/getAdInfo";
    /**
     * The order's tracking number is appended after trackNo=, and WECHAT follows the same form.
     */
    public static final String ALIPAY =BASE_URL+"/alipay/sign2/?trackNo=";
    public static final String WECHAT =BASE_URL+"/weixin/sign/?trackNo=";
    public static final String POLICY="https://www.trainapp.example/china-trains/terms.htm#app";
    public static final String ABOUT_US="https://data.trainapp.example/app/chinaTrainsV2/aboutus/index.html";
    public static final String VERSION_URL="https://service.trainapp.example/default.aspx?v=1";
     public static final String SEND_PAYPAL_CONFIRM="https://service.trainapp.example/paypal/notifyphone.asp";
    /**
     * Ends at ?, so the caller supplies the whole query, unlike SUBMIT_ANSWER, whose cmd and op
     * are fixed.
     */
    public static final String SUBMIT_QUESTION="https://www.trainapp.example/inc/QA/_api/ajaxhandler.ashx?";
    public static final String SUBMIT_ANSWER="https://www.trainapp.example/inc/QA/_api/ajaxhandler.ashx?cmd=QA&op=newAnswer";
    public static final String Check_SubmitRecord="https://service.trainapp.example/Book/CheckSubmitRecord.ashx?";
    public static final String SPICAL_TIME_PERIOD=BASE_URL+"/spical.htm";
}
