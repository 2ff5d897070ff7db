// Stand-in for the helpdesk servers (https support-desk.example, helpdesk.zendesk.example, helpdesk.example): users and tickets kept in memory, in the helpdesk's XML.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * POST /users.xml ({@code <user><email>}) and POST /tickets.xml ({@code <ticket><description>,
 * <subject>, <requester-email>}) answer 201 with a Location ending in /&lt;id&gt;.xml. GET
 * /tickets/&lt;id&gt;.xml lists the ticket's comments (value, created-at, author-id), the
 * description first; PUT there ({@code <comment><value>}) adds the requester's comment and answers
 * 200. A taken or missing email, an unregistered requester, a blank field or unreadable XML
 * answers 422 with {@code <errors><error>..</error></errors>}; an unknown ticket 404.
 */
public final class HelpdeskStandIn implements HttpHandler {

    /** The author id of the answers that a test adds. */
    public static final String AGENT_ID = "1";

    private static final Pattern TICKET = Pattern.compile("/tickets/(\\d+)\\.xml");

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> requesters = new HashMap<>();
    private final Map<String, List<String[]>> tickets = new HashMap<>();
    private int lastId = 100;

    HelpdeskStandIn() {
    }

    /** Adds a helpdesk agent's answer to a ticket, as the support team would. */
    public synchronized void answer(String ticketId, String text) {
        tickets.get(ticketId).add(comment(AGENT_ID, text));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher ticket = TICKET.matcher(path);
        int status;
        String body = "";
        synchronized (this) {
            try {
                if (method.equals("POST") && path.equals("/users.xml")) {
                    String email = field(exchange, "email");
                    if (users.containsKey(email)) {
                        throw new IllegalArgumentException("Email: " + email + " is already being used by another user");
                    }
                    String id = String.valueOf(++lastId);
                    users.put(email, id);
                    status = created(exchange, "/users/" + id + ".xml");
                } else if (method.equals("POST") && path.equals("/tickets.xml")) {
                    Document doc = read(exchange);
                    String requester = users.get(text(doc, "requester-email"));
                    if (requester == null) {
                        throw new IllegalArgumentException("Requester: is not a registered user");
                    }
                    String subject = text(doc, "subject");
                    String description = text(doc, "description");
                    String id = String.valueOf(++lastId);
                    List<String[]> comments = new ArrayList<>();
                    comments.add(comment(requester, description));
                    tickets.put(id, comments);
                    requesters.put(id, requester);
                    status = created(exchange, "/tickets/" + id + ".xml");
                } else if (ticket.matches() && tickets.containsKey(ticket.group(1))) {
                    String id = ticket.group(1);
                    if (method.equals("PUT")) {
                        tickets.get(id).add(comment(requesters.get(id), field(exchange, "value")));
                        status = 200;
                    } else {
                        status = 200;
                        body = ticketXml(id);
                    }
                } else {
                    status = 404;
                }
            } catch (IllegalArgumentException e) {
                status = 422;
                body = "<errors><error>" + escape(e.getMessage()) + "</error></errors>";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private String ticketXml(String id) {
        StringBuilder xml = new StringBuilder("<ticket><nice-id>" + id + "</nice-id><comments type=\"array\">");
        for (String[] c : tickets.get(id)) {
            xml.append("<comment><author-id>").append(c[0]).append("</author-id><created-at>").append(c[1])
                    .append("</created-at><value>").append(escape(c[2])).append("</value></comment>");
        }
        return xml.append("</comments></ticket>").toString();
    }

    private static int created(HttpExchange exchange, String path) {
        exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host") + path);
        return 201;
    }

    private static String[] comment(String authorId, String text) {
        return new String[] {authorId, Instant.now().toString(), text};
    }

    private static String field(HttpExchange exchange, String name) {
        return text(read(exchange), name);
    }

    private static Document read(HttpExchange exchange) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (Exception e) {
            throw new IllegalArgumentException("The request is not readable XML");
        }
    }

    /** The text of the first element so named; blank or missing is refused. */
    private static String text(Document doc, String name) {
        String text = doc.getElementsByTagName(name).getLength() == 0 ? "" : doc.getElementsByTagName(name).item(0).getTextContent().trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(name + ": cannot be blank");
        }
        return text;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
