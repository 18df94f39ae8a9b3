// Stand-in replacing the app's backend services, because they can't be had here: the booking
// form's paths (the fee figures of caculate, the TrainBooking SOAP service).
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookingRoutes {

    /** Accepted bookings (the BookInfo JSON plus its trackingNo). */
    static final List<JSONObject> BOOKINGS = new ArrayList<JSONObject>();

    static void register(BackendServer server) {
        server.route("/appTrain/caculate/", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                // The figures of fees.json; deliveryFee is the charge of the asked delivery
                // choice, deliveryFeeDisplay the delivery charge in whole USD.
                JSONObject fees = new JSONObject(BackendServer.data("fees.json"));
                JSONObject result = new JSONObject();
                Iterator<String> it = fees.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    result.put(key, fees.get(key));
                }
                JSONObject delivery = fees.getJSONObject("deliveryFee");
                result.put("deliveryFee", delivery.optDouble(String.valueOf(request.query.get("delivery")), 0));
                result.put("deliveryFeeDisplay", String.valueOf((int) Math.ceil(delivery.getDouble("true") / fees.getDouble("rate"))));
                return result.toString();
            }
        });
        server.route("/webservice/orders/BookingService.asmx", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                // SOAP 1.2: Envelope/Body/TrainBooking/BookInfo holds the booking JSON.
                JSONObject booking = BackendServer.bookInfo(request);
                JSONObject result = new JSONObject();
                if (booking.getJSONArray("tickets").length() == 0
                        || booking.getJSONArray("travelers").length() == 0) {
                    result.put("isError", "true");
                    result.put("msg", "A booking needs tickets and travelers.");
                } else {
                    synchronized (BOOKINGS) {
                        String trackingNo = "CT" + (260001 + BOOKINGS.size());
                        booking.put("trackingNo", trackingNo);
                        BOOKINGS.add(booking);
                        result.put("isError", "false");
                        result.put("trackingNo", trackingNo);
                    }
                }
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                        + "<soap12:Body><TrainBookingResponse xmlns=\"http://tempuri.org/\">"
                        + "<TrainBookingResult>" + result + "</TrainBookingResult>"
                        + "</TrainBookingResponse></soap12:Body></soap12:Envelope>";
            }
        });
    }
}
