// Stand-in for the microblogging service's OAuth 1.0a endpoints and its statuses/update API (twitter.example, reached by twitter4j through src/test/resources/twitter4j.properties): it hands out a request token and an access token, and keeps each status posted with that access token.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST /oauth/request_token answers the request token "request"; POST /oauth/access_token, signed
 * with it and carrying the callback's oauth_verifier, the access token "access" (secret
 * "access-secret"); POST /1.1/statuses/update.json keeps its status when the call is signed with
 * that access token, and answers 401 otherwise.
 */
public final class TwitterStandIn implements HttpHandler {

    /** The statuses posted, oldest first. */
    public static final List<String> STATUSES = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/oauth/request_token")) {
            answer(exchange, 200, "oauth_token=request&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token") && auth.contains("oauth_token=\"request\"") && body.matches("(.*&)?oauth_verifier=[^&]+.*")) {
            answer(exchange, 200, "oauth_token=access&oauth_token_secret=access-secret&user_id=1&screen_name=yogi");
        } else if (path.equals("/1.1/statuses/update.json") && auth.contains("oauth_token=\"access\"")) {
            String status = URLDecoder.decode(body.replaceFirst("^(.*&)?status=([^&]*).*$", "$2"), StandardCharsets.UTF_8);
            STATUSES.add(status);
            answer(exchange, 200, "{\"id\":" + STATUSES.size() + ",\"text\":\"\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\","
                    + "\"user\":{\"id\":1,\"screen_name\":\"yogi\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\"}}");
        } else {
            answer(exchange, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you\"}]}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
