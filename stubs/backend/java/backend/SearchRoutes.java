// Stand-in replacing the app's backend services, because they can't be had here: the search
// tab's paths (ad banner, train search, earliest order time, stop list, prices). Trains, times,
// fares and tickets left are worked out from data/timetable.json, where a stop is
// [station, arr, dep, day offset, km] and a seat class is [name, CNY per km, seats].
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class SearchRoutes {

    private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");
    private static final long DAY = 24 * 60 * 60 * 1000L;

    static void register(BackendServer server) {
        server.route("/appTrain/getAdInfo", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                String ad = timetable().optString("ad");
                return new JSONObject().put("isShow", ad.isEmpty() ? "0" : "1").put("ad", ad).toString();
            }
        });
        server.route("/china-trains/train.ashx", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                String json = search(request.query.get("from_Station"), request.query.get("to_station"),
                        request.query.get("queryDate")).toString();
                if (!"1".equals(request.query.get("zip"))) {
                    return json;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                gzip.write(json.getBytes("UTF-8"));
                gzip.close();
                return Base64.getEncoder().encodeToString(bytes.toByteArray());
            }
        });
        server.route("/appTrain/orderDateTime/", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                // Trains inside China can be ordered from two days before departure.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(CHINA);
                return new JSONObject()
                        .put("minOrderDateTime", format.format(new Date(System.currentTimeMillis() + 2 * DAY)))
                        .put("tips", "Please book your tickets at least 2 days in advance.").toString();
            }
        });
        server.route("/appTrain/schedule/*", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                JSONObject train = train(request.path.substring("/appTrain/schedule/".length()));
                JSONArray details = new JSONArray();
                JSONArray stops = train == null ? new JSONArray() : train.getJSONArray("stops");
                for (int i = 0; i < stops.length(); i++) {
                    JSONArray stop = stops.getJSONArray(i);
                    details.put(new JSONObject().put("station", stop.getString(0))
                            .put("arrTime", stop.getString(1).isEmpty() ? "--" : stop.getString(1))
                            .put("depTime", stop.getString(2).isEmpty() ? "--" : stop.getString(2))
                            .put("distance", stop.getInt(4)));
                }
                return new JSONObject().put("Code", train == null ? "0" : "1").put("trainDetails", details).toString();
            }
        });
        // price/{TrainNo}/{from station}/{to station}
        server.route("/appTrain/price/*", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                String[] parts = request.path.substring("/appTrain/price/".length()).split("/");
                JSONObject train = parts.length == 3 ? train(parts[0]) : null;
                if (train == null) {
                    return null;
                }
                JSONArray stops = train.getJSONArray("stops");
                int from = stopIndex(stops, parts[1], 0);
                int to = stopIndex(stops, parts[2], from + 1);
                if (from < 0 || to < 0) {
                    return null;
                }
                JSONArray seats = train.getJSONArray("seats");
                JSONArray types = new JSONArray();
                for (int i = 0; i < seats.length(); i++) {
                    long cny = fare(stops, from, to, seats.getJSONArray(i));
                    types.put(new JSONObject().put("typeName", seats.getJSONArray(i).getString(0))
                            .put("priceCNY", cny).put("priceUSD", usd(cny)));
                }
                return new JSONObject().put("Stops", to - from - 1).put("TicketTypes", types).toString();
            }
        });
    }

    /** The trains that stop at from and later at to, worked out for that pair and date. */
    private static JSONObject search(String from, String to, String date) throws Exception {
        JSONObject timetable = timetable();
        int daysAhead = daysAhead(date);
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray trains = timetable.getJSONArray("trains");
        for (int i = 0; i < trains.length(); i++) {
            JSONArray stops = trains.getJSONObject(i).getJSONArray("stops");
            int fromIndex = stopIndex(stops, from, 0);
            int toIndex = stopIndex(stops, to, fromIndex + 1);
            if (fromIndex >= 0 && toIndex >= 0) {
                found.add(trainFor(trains.getJSONObject(i), fromIndex, toIndex, daysAhead));
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return o1.optInt("dt") - o2.optInt("dt");
            }
        });
        String note = "";
        Iterator<String> it = timetable.getJSONObject("notes").keys();
        while (it.hasNext()) {
            String place = it.next();
            if (from.startsWith(place) || to.startsWith(place)) {
                note = timetable.getJSONObject("notes").getString(place);
            }
        }
        boolean isHKtrip = from.startsWith("Hong Kong") || to.startsWith("Hong Kong");
        return new JSONObject().put("Trains", new JSONArray(found)).put("note", note)
                .put("hasYupiao", !isHKtrip).put("isHKtrip", isHKtrip).put("isTransit", false);
    }

    private static JSONObject trainFor(JSONObject train, int fromIndex, int toIndex, int daysAhead) throws Exception {
        JSONArray stops = train.getJSONArray("stops");
        JSONArray from = stops.getJSONArray(fromIndex);
        JSONArray to = stops.getJSONArray(toIndex);
        int dep = minutes(from.getString(2)) + from.getInt(3) * 1440;
        int st = minutes(to.getString(1)) + to.getInt(3) * 1440 - dep;
        int days = (dep % 1440 + st) / 1440;
        JSONArray prices = new JSONArray();
        JSONArray types = new JSONArray();
        JSONArray seats = train.getJSONArray("seats");
        for (int i = 0; i < seats.length(); i++) {
            JSONArray seat = seats.getJSONArray(i);
            long cny = fare(stops, fromIndex, toIndex, seat);
            // Seats sell out as the day nears; the last two are held back.
            int tickets = Math.max(0, seat.getInt(2) * Math.min(daysAhead, 30) / 30 - 2);
            prices.put(new JSONObject().put("name", seat.getString(0)).put("rmb", cny).put("usd", usd(cny))
                    .put("tickets", tickets).put("rmbChild", Math.round(cny / 2.0))
                    .put("usdChild", usd(Math.round(cny / 2.0))));
            types.put(new JSONObject().put("typeName", seat.getString(0)).put("yp", tickets));
        }
        String disable = train.optString("Disable", "0");
        return new JSONObject().put("TrainNo", train.getString("TrainNo"))
                .put("FromStop", from.getString(0)).put("ToStop", to.getString(0))
                .put("DepTime", from.getString(2)).put("ArrTime", to.getString(1))
                .put("TravelTime", st).put("dt", dep % 1440).put("st", st)
                .put("TravelMinite", st / 60 + "H" + st % 60 + "M").put("TravelDays", days > 0 ? "+" + days : "")
                .put("Disable", disable).put("canBook", !disable.equals("1"))
                .put("PriceList", prices).put("TicketTypes", types);
    }

    /** The first stop from start on whose station is the name or a station of that city. */
    private static int stopIndex(JSONArray stops, String name, int start) throws Exception {
        for (int i = Math.max(start, 0); name != null && i < stops.length(); i++) {
            String station = stops.getJSONArray(i).getString(0);
            if (station.equals(name) || station.startsWith(name + " ")) {
                return i;
            }
        }
        return -1;
    }

    private static long fare(JSONArray stops, int fromIndex, int toIndex, JSONArray seat) throws Exception {
        return Math.round((stops.getJSONArray(toIndex).getInt(4) - stops.getJSONArray(fromIndex).getInt(4)) * seat.getDouble(1));
    }

    private static long usd(long cny) throws Exception {
        return (long) Math.ceil(cny / timetable().getDouble("rate"));
    }

    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    /** Days from today in China to the asked date (yyyy-MM-dd). */
    private static int daysAhead(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(CHINA);
        long today = format.parse(format.format(new Date())).getTime();
        return (int) ((format.parse(date).getTime() - today) / DAY);
    }

    private static JSONObject train(String trainNo) throws Exception {
        JSONArray trains = timetable().getJSONArray("trains");
        for (int i = 0; i < trains.length(); i++) {
            if (trains.getJSONObject(i).getString("TrainNo").equals(trainNo)) {
                return trains.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject timetable() throws Exception {
        return new JSONObject(BackendServer.data("timetable.json"));
    }
}
