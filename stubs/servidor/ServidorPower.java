/*
 * Stand-in for the Power server, which is not here: a small in-memory HTTP server on 127.0.0.1
 * with the calls the app makes and the page that «Conectar» opens. It pairs by number (the page
 * shows the pairing's number among others; tapping it confirms, another cancels) and by a
 * six-letter code, hands out keys, keeps the pending tasks and takes dictations as new tasks.
 * Start it alone with: java stubs/servidor/ServidorPower.java [port]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorPower {

    private enum Estado { CONFIRMADO, RECOGIDO, ANULADO }

    private final HttpServer http;
    private final SecureRandom azar = new SecureRandom();
    private final Map<String, Estado> emparejamientos = new HashMap<>();
    private final Map<String, String> llavesPorEmparejamiento = new HashMap<>();
    private final Set<String> codigos = new HashSet<>();
    private final Set<String> llaves = new HashSet<>();
    /** Tareas pendientes, en el orden en que llegaron. */
    private final List<Map<String, Object>> tareas = new ArrayList<>();

    public ServidorPower(int puerto) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorPower s = new ServidorPower(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Power (stand-in) en http://127.0.0.1:" + s.puerto() + "/");
    }

    /** The number the app shows for a pairing id: SHA-256, first four bytes, 10 to 99. */
    static int numero(String id) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
        long v = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16) | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
        return (int) (v % 90) + 10;
    }

    private synchronized void atender(HttpExchange x) throws IOException {
        try {
            String ruta = x.getRequestURI().getPath();
            Map<String, String> q = consulta(x.getRequestURI().getRawQuery());
            String cuerpo = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String p = q.get("p");
            switch (ruta) {
                case "/":
                    responder(x, 200, "text/html", PAGINA);
                    return;
                case "/api/widget/numeros": {   // the page: the pairing's number among others
                    List<Integer> n = new ArrayList<>(List.of(numero(p)));
                    while (n.size() < 4) {
                        int otro = 10 + azar.nextInt(90);
                        if (!n.contains(otro)) n.add(otro);
                    }
                    Collections.shuffle(n, azar);
                    json(x, 200, "{\"numeros\": " + n + "}");
                    return;
                }
                case "/api/widget/confirmar": {   // the page's tap: ?p=ID&n=NUMBER
                    boolean bien = String.valueOf(numero(p)).equals(q.get("n"));
                    if (!emparejamientos.containsKey(p)) {
                        emparejamientos.put(p, bien ? Estado.CONFIRMADO : Estado.ANULADO);
                    }
                    json(x, 200, "{\"conectado\": " + bien + "}");
                    return;
                }
                case "/api/widget/recoger": {
                    Estado e = emparejamientos.get(p);
                    if (e == Estado.CONFIRMADO) {
                        emparejamientos.put(p, Estado.RECOGIDO);
                        json(x, 200, "{\"token\": \"" + nuevaLlave() + "\"}");
                    } else if (e == Estado.RECOGIDO) {
                        json(x, 409, "{\"detail\": \"La llave ya se entregó\"}");
                    } else if (e == Estado.ANULADO) {
                        json(x, 410, "{\"detail\": \"Se tocó otro número\"}");
                    } else {
                        json(x, 404, "{\"detail\": \"Todavía no se ha confirmado\"}");
                    }
                    return;
                }
                case "/api/widget/codigo": {   // «Generar código»
                    StringBuilder c = new StringBuilder();
                    while (c.length() < 6) c.append((char) ('A' + azar.nextInt(26)));
                    codigos.add(c.toString());
                    json(x, 200, "{\"codigo\": \"" + c + "\"}");
                    return;
                }
                case "/api/widget/emparejar":
                    if (codigos.remove(campo(cuerpo, "codigo"))) {
                        json(x, 200, "{\"token\": \"" + nuevaLlave() + "\"}");
                    } else {
                        json(x, 400, "{\"detail\": \"Ese código no vale o ya se usó\"}");
                    }
                    return;
                case "/api/widget/agenda": {
                    if (!llaves.contains(q.get("t"))) {
                        json(x, 401, "{\"detail\": \"Llave no válida\"}");
                        return;
                    }
                    Map<Object, List<String>> secciones = new LinkedHashMap<>();
                    for (Map<String, Object> t : tareas) {
                        secciones.computeIfAbsent(t.get("seccion"), k -> new ArrayList<>()).add(aJson(t));
                    }
                    List<String> filas = new ArrayList<>();
                    secciones.values().forEach(filas::addAll);
                    json(x, 200, "{\"filas\": [" + String.join(", ", filas) + "]}");
                    return;
                }
                case "/api/widget/dictado":
                    if (!llaves.contains(q.get("t"))) {
                        json(x, 401, "{\"detail\": \"Llave no válida\"}");
                        return;
                    }
                    json(x, 201, "{\"id\": " + nuevaTarea(campo(cuerpo, "texto"), "", "Dictados", "medium") + "}");
                    return;
                case "/api/tareas":   // a plain request adds a task
                    json(x, 201, "{\"id\": " + nuevaTarea(campo(cuerpo, "titulo"), campo(cuerpo, "hora"),
                            campo(cuerpo, "seccion"), campo(cuerpo, "prioridad")) + "}");
                    return;
                default:
                    json(x, 404, "{\"detail\": \"No existe\"}");
            }
        } catch (Exception e) {
            json(x, 500, "{\"detail\": \"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private String nuevaLlave() {
        StringBuilder s = new StringBuilder("pw_");
        while (s.length() < 40) s.append(Integer.toHexString(azar.nextInt(16)));
        llaves.add(s.toString());
        return s.toString();
    }

    private int nuevaTarea(String titulo, String hora, String seccion, String prioridad) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", tareas.size() + 1);
        t.put("titulo", titulo);
        t.put("hora", hora == null ? "" : hora);
        t.put("seccion", seccion == null ? "" : seccion);
        t.put("prioridad", prioridad == null ? "medium" : prioridad);
        tareas.add(t);
        return tareas.size();
    }

    private static String aJson(Map<String, Object> t) {
        List<String> partes = new ArrayList<>();
        t.forEach((k, v) -> partes.add("\"" + k + "\": "
                + (v instanceof Number ? v : "\"" + texto(String.valueOf(v)) + "\"")));
        return "{" + String.join(", ", partes) + "}";
    }

    /** Escapes a string for a JSON literal. */
    private static String texto(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** Reads one string field of a flat JSON object, undoing its escapes. */
    private static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder b = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    private static Map<String, String> consulta(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String par : q.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange x, int estado, String cuerpo) throws IOException {
        responder(x, estado, "application/json; charset=utf-8", cuerpo);
    }

    private static void responder(HttpExchange x, int estado, String tipo, String cuerpo) throws IOException {
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(estado, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** The web app's pairing page: /#/widget-conectar?p=ID. */
    private static final String PAGINA = "<!doctype html><meta charset=utf-8><title>Power</title>"
            + "<h1>¿Qué número ves en la app?</h1><div id=n></div><p id=r></p><script>"
            + "const p = new URLSearchParams(location.hash.split('?')[1] || '').get('p');"
            + "fetch('/api/widget/numeros?p=' + encodeURIComponent(p)).then(r => r.json()).then(j => {"
            + " for (const n of j.numeros) { const b = document.createElement('button');"
            + "  b.textContent = n; b.style.fontSize = '2em'; b.style.margin = '.3em';"
            + "  b.onclick = () => fetch('/api/widget/confirmar?p=' + encodeURIComponent(p) + '&n=' + n,"
            + "   {method: 'POST'}).then(r => r.json()).then(c => document.getElementById('r').textContent ="
            + "   c.conectado ? 'Conectado: vuelve a la app.' : 'Ese no era: la conexión se ha anulado.');"
            + "  document.getElementById('n').appendChild(b); } });"
            + "</script>";
}
