/*
 * Stand-in for Google's web APIs, which are not reachable here: Directions (a route's distance and
 * duration worked out from the two coordinates), Places autocomplete and Places details (over the
 * small list of places in places.json, next to this class), and the place-type icons those
 * answers link to. Answers carry the JSON keys the app's parsers read.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

class GoogleApi {

    private static final double EARTH_RADIUS_IN_METERS = 6371000;
    /** Roads are taken as 1.5 times longer than the great circle, driven at 40 km/h. */
    private static final double ROAD_TO_GREAT_CIRCLE_RATIO = 1.5;
    private static final double SPEED_IN_METERS_PER_SECOND = 40 / 3.6;
    private static final int ICON_SIZE = 71;

    private final JsonArray mPlaces;

    GoogleApi() {
        try {
            mPlaces = new JsonParser().parse(new InputStreamReader(GoogleApi.class.getResourceAsStream("places.json"), "UTF-8")).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    RestServer.Response handle(RestServer.Request r) throws IOException {
        if (r.mPath.equals("/maps/api/directions/json")) {
            return json(directions(r.param("origin"), r.param("destination")));
        } else if (r.mPath.equals("/maps/api/place/autocomplete/json")) {
            return json(autocomplete(r.param("input")));
        } else if (r.mPath.equals("/maps/api/place/details/json")) {
            return json(details(r.param("placeid"), "http://" + r.mHeaders.get("host")));
        } else if (r.mPath.startsWith("/mapfiles/place_api/icons/")) {
            return new RestServer.Response(200, "image/png", icon());
        }
        return null;
    }

    private JsonObject directions(String origin, String destination) {
        String[] from = origin.split(",");
        String[] to = destination.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(from[0].trim()));
        double lat2 = Math.toRadians(Double.parseDouble(to[0].trim()));
        double dLng = Math.toRadians(Double.parseDouble(to[1].trim()) - Double.parseDouble(from[1].trim()));
        double haversine = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        double meters = ROAD_TO_GREAT_CIRCLE_RATIO * 2 * EARTH_RADIUS_IN_METERS * Math.asin(Math.sqrt(haversine));
        long distance = Math.round(meters);
        long duration = Math.round(meters / SPEED_IN_METERS_PER_SECOND);

        JsonObject leg = new JsonObject();
        leg.add("distance", value(distance));
        leg.add("duration", value(duration));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.add("routes", routes);
        return answer;
    }

    private JsonObject autocomplete(String input) {
        JsonArray predictions = new JsonArray();
        for (JsonElement element : mPlaces) {
            JsonObject place = element.getAsJsonObject();
            String description = description(place);
            if (fold(description).contains(fold(input))) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", description);
                prediction.add("place_id", place.get("place_id"));
                predictions.add(prediction);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("predictions", predictions);
        return answer;
    }

    private JsonObject details(String placeId, String serverUrl) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "NOT_FOUND");
        for (JsonElement element : mPlaces) {
            JsonObject place = element.getAsJsonObject();
            if (place.get("place_id").getAsString().equals(placeId)) {
                JsonObject result = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : place.entrySet()) {
                    result.add(entry.getKey(), entry.getValue());
                }
                // places.json holds the icon's path on this server
                result.addProperty("icon", serverUrl + place.get("icon").getAsString());
                answer.add("result", result);
                answer.addProperty("status", "OK");
            }
        }
        return answer;
    }

    /** "Kraków, Polska" for a town, "Dworzec Centralny, Aleje Jerozolimskie 54, ..." for a place in one. */
    private static String description(JsonObject place) {
        String name = place.get("name").getAsString();
        String address = place.get("formatted_address").getAsString();
        return address.startsWith(name) ? address : name + ", " + address;
    }

    /** Lower case without diacritics, so "krakow" finds "Kraków" and "lodz" finds "Łódź". */
    private static String fold(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('ł', 'l');
    }

    private static JsonObject value(long value) {
        JsonObject object = new JsonObject();
        object.addProperty("value", value);
        return object;
    }

    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x5b, 0x8d, 0xd6));
        graphics.fillOval(8, 8, ICON_SIZE - 16, ICON_SIZE - 16);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static RestServer.Response json(JsonElement element) throws IOException {
        return new RestServer.Response(200, "application/json; charset=UTF-8", new Gson().toJson(element).getBytes("UTF-8"));
    }
}
