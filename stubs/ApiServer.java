/*
 * Stand-in for the app's web API server, the backend that IDEApi calls, which can't be had here.
 * Plain JDK, in memory: logins hand out tokens, reservations of a point for an apiary between two
 * dates are accepted or refused, and a query at a point lists the reservations near it.
 * Every answer is text whose first line is "Consulta: Apicultor", as SMSModel reads it.
 *
 * Start: java stubs/ApiServer.java [port]   (8080 by default, the port of the app's api_url)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public class ApiServer {

    static final String FIRST_LINE = "Consulta: Apicultor\n";
    static final double RADIUS_KM = 1.0;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-M-d");

    record Answer(int status, String text) {}

    record Reservation(String apiario, double latitude, double longitude, LocalDate inicio, LocalDate fin) {
        String describe(double fromLatitude, double fromLongitude) {
            return String.format(Locale.ROOT, "Apiario %s: del %s al %s, a %.2f km", apiario, DATE.format(inicio),
                    DATE.format(fin), distanceKm(latitude, longitude, fromLatitude, fromLongitude));
        }
    }

    static final Set<String> tokens = new HashSet<>();
    static final List<Reservation> reservations = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", exchange -> answer(exchange, ApiServer::login));
        server.createContext("/reservar", exchange -> answer(exchange, withToken(ApiServer::reserve)));
        server.createContext("/consultar", exchange -> answer(exchange, withToken(ApiServer::query)));
        server.start();
        System.out.println("ApiServer listening on http://localhost:" + port + "/");
    }

    static synchronized Answer login(Map<String, String> form) {
        if (form.getOrDefault("usuario", "").isEmpty() || form.getOrDefault("password", "").isEmpty())
            return new Answer(401, "Debe definir el usuario y la contraseña.");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new Answer(200, token);
    }

    static Function<Map<String, String>, Answer> withToken(Function<Map<String, String>, Answer> call) {
        return form -> {
            synchronized (ApiServer.class) {
                if (!tokens.contains(form.getOrDefault("token", "")))
                    return new Answer(401, "Token no válido: inicie sesión.");
                try {
                    return call.apply(form);
                } catch (RuntimeException e) {
                    return new Answer(400, "Datos no válidos: " + e.getMessage());
                }
            }
        };
    }

    static Answer reserve(Map<String, String> form) {
        String apiario = form.getOrDefault("apiario", "");
        double latitude = Double.parseDouble(form.get("latitud"));
        double longitude = Double.parseDouble(form.get("longitud"));
        LocalDate inicio = LocalDate.parse(form.get("inicio"), DATE);
        LocalDate fin = LocalDate.parse(form.get("fin"), DATE);
        if (apiario.isEmpty())
            return new Answer(400, "Debe definir el apiario.");
        if (fin.isBefore(inicio))
            return new Answer(200, "Reservación rechazada: la fecha de fin " + DATE.format(fin)
                    + " es anterior a la de inicio " + DATE.format(inicio) + ".");
        for (Reservation other : reservations) {
            boolean near = distanceKm(other.latitude(), other.longitude(), latitude, longitude) <= RADIUS_KM;
            boolean overlap = !other.inicio().isAfter(fin) && !inicio.isAfter(other.fin());
            if (near && overlap && !other.apiario().equals(apiario))
                return new Answer(200, "Reservación rechazada: el punto está reservado.\n" + other.describe(latitude, longitude));
        }
        reservations.add(new Reservation(apiario, latitude, longitude, inicio, fin));
        return new Answer(200, String.format(Locale.ROOT, "Reservación aceptada: apiario %s en %s,%s del %s al %s.",
                apiario, form.get("latitud"), form.get("longitud"), DATE.format(inicio), DATE.format(fin)));
    }

    static Answer query(Map<String, String> form) {
        double latitude = Double.parseDouble(form.get("latitud"));
        double longitude = Double.parseDouble(form.get("longitud"));
        StringBuilder text = new StringBuilder();
        for (Reservation reservation : reservations) {
            if (distanceKm(reservation.latitude(), reservation.longitude(), latitude, longitude) <= RADIUS_KM)
                text.append("\n").append(reservation.describe(latitude, longitude));
        }
        String point = form.get("latitud") + "," + form.get("longitud");
        if (text.length() == 0)
            return new Answer(200, "No hay apiarios reservados a menos de 1 km de " + point + ".");
        return new Answer(200, "Apiarios reservados a menos de 1 km de " + point + ":" + text);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    static void answer(HttpExchange exchange, Function<Map<String, String>, Answer> call) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        Answer answer = call.apply(form);
        byte[] bytes = (FIRST_LINE + answer.text()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
