// Stand-in for the Alegra REST API (https://api.alegra.com/api/v1) used by AlegraApiClient: company, contacts
// (search by identification, create, update), items (list, create), invoices (create, read, PDF link) and the PDF.
// Keeps what it is sent in memory and numbers the invoices FE1, FE2...
// Run: java stubs/alegra/AlegraStub.java 8990   then start the app with --alegra.api-url=http://127.0.0.1:8990/api/v1
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class AlegraStub {
    static final Map<String, Map<String, Object>> contacts = new LinkedHashMap<>(), items = new LinkedHashMap<>(),
            invoices = new LinkedHashMap<>();
    static int nextId = 1, nextNumber = 1;
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", AlegraStub::api);
        server.createContext("/pdf/", AlegraStub::pdf);
        server.start();
        System.out.println("Alegra stub on http://127.0.0.1:" + port + "/api/v1");
    }

    static synchronized void api(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            send(ex, 401, Map.of("message", "Credenciales requeridas"));
            return;
        }
        // Only the user part before the colon is read, and the password is never checked. Alegra
        // rejects a wrong email or token with 401.
        String user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":")[0];
        String method = ex.getRequestMethod(), query = ex.getRequestURI().getQuery();
        String[] p = ex.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
        Object body = method.equals("GET") ? null : new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        String res = p[0], id = p.length > 1 ? p[1] : null;
        if (res.equals("company") && method.equals("GET")) {
            // Returns an invented company name built from the user, not the account's real company
            // data.
            send(ex, 200, Map.of("id", 1, "name", "Empresa de " + user));
        } else if (res.equals("contacts") && id == null && method.equals("GET")) {
            String ident = param(query, "identification");
            send(ex, 200, contacts.values().stream().filter(c -> ident == null || ident.equals(c.get("identification"))).toList());
        } else if ((res.equals("contacts") || res.equals("items")) && id == null && method.equals("POST")) {
            // Stores whatever body is sent without checking required fields such as the contact or
            // item name, which Alegra validates.
            send(ex, 201, store(res.equals("contacts") ? contacts : items, asMap(body)));
        } else if (res.equals("contacts") && id != null && method.equals("PUT")) {
            if (!contacts.containsKey(id)) { send(ex, 404, Map.of("message", "Contacto " + id + " no existe")); return; }
            contacts.get(id).putAll(asMap(body));
            contacts.get(id).put("id", Long.valueOf(id));
            send(ex, 200, contacts.get(id));
        } else if (res.equals("items") && id == null && method.equals("GET")) {
            String limit = param(query, "limit");
            send(ex, 200, items.values().stream().limit(limit != null ? Long.parseLong(limit) : 30).toList());
        } else if (res.equals("invoices") && id == null && method.equals("POST")) {
            Map<String, Object> inv = asMap(body);
            Object client = asMap(inv.get("client")).get("id");
            if (client == null || !contacts.containsKey(String.valueOf(client))) {
                send(ex, 400, Map.of("message", "El cliente " + client + " no existe")); return;
            }
            double total = 0;
            for (Object o : (List<?>) inv.getOrDefault("items", List.of())) {
                Map<String, Object> it = asMap(o);
                if (!items.containsKey(String.valueOf(it.get("id")))) {
                    send(ex, 400, Map.of("message", "El ítem " + it.get("id") + " no existe")); return;
                }
                // The total is just the sum of price times quantity. Item taxes and discounts are
                // ignored, whereas Alegra includes them in the invoice total.
                total += ((Number) it.get("price")).doubleValue() * ((Number) it.get("quantity")).doubleValue();
            }
            int number = nextNumber++;
            // Every invoice gets prefix FE and the next number from one counter shared by all
            // users, ignoring any numbering template in the request. Alegra numbers from the
            // company's numbering template.
            inv.put("numberTemplate", new LinkedHashMap<>(Map.of("prefix", "FE", "number", String.valueOf(number))));
            inv.put("total", total);
            inv.put("status", "open");
            send(ex, 201, store(invoices, inv));
        } else if (res.equals("invoices") && id != null && method.equals("GET")) {
            Map<String, Object> inv = invoices.get(id);
            if (inv == null) { send(ex, 404, Map.of("message", "Factura " + id + " no existe")); return; }
            Map<String, Object> out = new LinkedHashMap<>(inv);
            if ("pdf".equals(param(query, "fields"))) out.put("pdf", "http://127.0.0.1:" + port + "/pdf/" + id + ".pdf");
            send(ex, 200, out);
        } else {
            send(ex, 404, Map.of("message", "Ruta no soportada: " + method + " " + ex.getRequestURI()));
        }
    }

    /** The PDF of an invoice: a one-page PDF with its number, client and total. */
    static synchronized void pdf(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().replaceAll("\\D", "");
        Map<String, Object> inv = invoices.get(id);
        if (inv == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        Map<String, Object> nt = asMap(inv.get("numberTemplate"));
        String text = "Factura electronica " + nt.get("prefix") + nt.get("number") + " cliente " + asMap(inv.get("client")).get("id")
                + " total " + inv.get("total");
        String stream = "BT /F1 12 Tf 40 800 Td (" + text + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer << /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        byte[] bytes = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static Map<String, Object> store(Map<String, Map<String, Object>> coll, Map<String, Object> obj) {
        int id = nextId++;
        obj.put("id", id);
        coll.put(String.valueOf(id), obj);
        return obj;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            String[] a = kv.split("=", 2);
            if (a[0].equals(name)) return a.length > 1 ? java.net.URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static String write(Object o) {
        if (o == null) return "null";
        if (o instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(write(v)));
            return j.toString();
        }
        return String.valueOf(o);
    }

    /** Minimal JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        Object value() {
            ws();
            if (i >= s.length()) return null;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = (String) value(); ws(); i++; // ':'
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; default -> e; });
                    } else b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.contains(".") || t.contains("e") || t.contains("E") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
