// Stand-in replacing the app's backend services, because they can't be had here: the account
// tab's paths (the latest version for AccountSetting, the passport photo upload of
// AccountAddTraveler).
package backend;

import org.json.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AccountRoutes {

    /** Uploaded passport photos (JPEG bytes) by passport number. */
    static final Map<String, byte[]> PHOTOS = new HashMap<String, byte[]>();

    static void register(BackendServer server) {
        server.route("/default.aspx", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                JSONObject version = new JSONObject(BackendServer.data("version.json"));
                JSONObject result = new JSONObject();
                result.put("versionCode", version.getInt("versionCode"));
                result.put("versionName", version.getString("versionName"));
                return result.toString();
            }
        });
        server.route("/webservice/orders/PhotoUpload.asmx", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                // SOAP 1.2: Envelope/Body/Upload/BookInfo holds {"PassportNo","PassportImage"}.
                JSONObject bookInfo = BackendServer.bookInfo(request);
                String result = "failed";
                try {
                    byte[] image = Base64.getMimeDecoder().decode(bookInfo.getString("PassportImage"));
                    if (image.length > 2 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8) {
                        synchronized (PHOTOS) {
                            PHOTOS.put(bookInfo.getString("PassportNo"), image);
                        }
                        result = "success";
                    }
                } catch (IllegalArgumentException e) {
                    // not Base64
                }
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                        + "<soap12:Body><UploadResponse xmlns=\"http://tempuri.org/\">"
                        + "<UploadResult>" + result + "</UploadResult>"
                        + "</UploadResponse></soap12:Body></soap12:Envelope>";
            }
        });
    }
}
