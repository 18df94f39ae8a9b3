// Stand-in replacing the app's guide and Q&A services, because they can't be had here: the quick
// guide list, pages of questions, posting questions and answers. Seed questions come from
// data/questions.json; the questions and answers the app posts are kept in memory.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideRoutes {

    /** Questions on one qa2.asp page. */
    private static final int PAGE_SIZE = 5;

    /** Posted questions, oldest first. They await verification, so only op=myQA lists them. */
    private static final JSONArray posted = new JSONArray();
    /** Posted answers by question id. */
    private static final Map<String, JSONArray> answers = new HashMap<String, JSONArray>();

    static void register(BackendServer server) {
        server.route("/inc/app/chinatrain/guide/guide.json", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                return new JSONArray(BackendServer.data("guide.json")).toString();
            }
        });
        server.route("/inc/iphone/qa2.asp", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                JSONArray all = questions();
                boolean mine = "myQA".equals(request.query.get("op"));
                List<String> ids = Arrays.asList(String.valueOf(request.query.get("ids")).split(","));
                int skip = (Integer.parseInt(request.query.get("page")) - 1) * PAGE_SIZE;
                JSONArray page = new JSONArray();
                // Newest first.
                for (int i = all.length() - 1; i >= 0 && page.length() < PAGE_SIZE; i--) {
                    JSONObject question = all.getJSONObject(i);
                    boolean listed = mine ? ids.contains(question.getString("id")) : i < all.length() - posted.length();
                    if (listed && skip-- <= 0) {
                        JSONArray r = answers(question);
                        page.put(new JSONObject(question, new String[]{"id", "u", "d", "c"})
                                .put("a", r.length()).put("r", r.toString()));
                    }
                }
                return new JSONObject().put("l", page).toString();
            }
        });
        server.route("/inc/iphone/answersList.asp", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                JSONArray all = questions();
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("id").equals(request.query.get("id"))) {
                        return answers(all.getJSONObject(i)).toString();
                    }
                }
                return null;
            }
        });
        server.route("/inc/QA/_api/ajaxhandler.ashx", new BackendServer.Route() {
            @Override
            public String answer(BackendServer.Request request) throws Exception {
                Map<String, String> q = request.query;
                JSONObject post = new JSONObject().put("u", q.get("userName"))
                        .put("d", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                        .put("c", q.get("content"));
                JSONObject result = new JSONObject().put("isError", "false");
                if ("newQuestion".equals(q.get("op"))) {
                    String id = String.valueOf(questions().length() + 1);
                    posted.put(post.put("id", id).put("r", new JSONArray()));
                    result.put("id", id);
                } else if ("newAnswer".equals(q.get("op"))) {
                    if (!answers.containsKey(q.get("commtID"))) {
                        answers.put(q.get("commtID"), new JSONArray());
                    }
                    answers.get(q.get("commtID")).put(post);
                    result.put("msg", "Thank you, your answer has been added.");
                } else {
                    return null;
                }
                // The app drops the first and last character before parsing.
                return "(" + result + ")";
            }
        });
    }

    /** The seed questions followed by the posted ones, oldest first; ids run 1, 2, 3... */
    private static JSONArray questions() throws Exception {
        JSONArray all = new JSONArray(BackendServer.data("questions.json"));
        for (int i = 0; i < posted.length(); i++) {
            all.put(posted.get(i));
        }
        return all;
    }

    /** The question's own answers followed by those posted to it. */
    private static JSONArray answers(JSONObject question) throws Exception {
        JSONArray r = new JSONArray(question.getJSONArray("r").toString());
        JSONArray kept = answers.get(question.getString("id"));
        for (int i = 0; kept != null && i < kept.length(); i++) {
            r.put(kept.get(i));
        }
        return r;
    }
}
