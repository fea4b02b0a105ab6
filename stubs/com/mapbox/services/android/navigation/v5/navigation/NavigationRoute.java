// Stand-in for the Mapbox navigation SDK's NavigationRoute (a client of Mapbox's Directions server): builds the route
// itself, one leg from origin to destination with the great-circle distance and a duration from the profile's speed
// (walking 5 km/h, cycling 15 km/h, driving 40 km/h), as a real DirectionsResponse, and answers through the Retrofit
// callback on the main looper; the Call behind it has no HTTP request.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.DirectionsWaypoint;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class NavigationRoute {
    private static final double EARTH_RADIUS_M = 6371008.8;
    private final Point origin;
    private final Point destination;
    private final String profile;

    private NavigationRoute(Builder builder) {
        origin = builder.origin;
        destination = builder.destination;
        profile = builder.profile;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private Point origin;
        private Point destination;
        private String profile = DirectionsCriteria.PROFILE_DRIVING_TRAFFIC;

        /**
         * The token is ignored, so a missing or invalid one still gives a route; the Mapbox SDK
         * sends it to the Directions server, which refuses a bad one.
         */
        public Builder accessToken(String accessToken) { return this; }
        public Builder origin(Point origin) { this.origin = origin; return this; }
        public Builder destination(Point destination) { this.destination = destination; return this; }
        public Builder profile(String profile) { this.profile = profile; return this; }

        public NavigationRoute build() {
            if (origin == null || destination == null) throw new IllegalStateException("origin and destination are required");
            return new NavigationRoute(this);
        }
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        new RouteCall(route()).enqueue(callback);
    }

    private double speed() {
        if (DirectionsCriteria.PROFILE_WALKING.equals(profile)) return 5 / 3.6;
        if (DirectionsCriteria.PROFILE_CYCLING.equals(profile)) return 15 / 3.6;
        return 40 / 3.6;
    }

    private DirectionsResponse route() {
        double lat1 = Math.toRadians(origin.latitude()), lat2 = Math.toRadians(destination.latitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(destination.longitude() - origin.longitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        double distance = 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
        double duration = distance / speed();
        // The leg has no steps and an empty summary, while NavigationRoute answers from the
        // Directions server carry turn-by-turn steps along roads.
        RouteLeg leg = RouteLeg.builder().distance(distance).duration(duration).summary("")
                .steps(Collections.emptyList()).build();
        DirectionsRoute route = DirectionsRoute.builder().distance(distance).duration(duration)
                .geometry(PolylineUtils.encode(Arrays.asList(origin, destination), 6))
                .weight(duration).weightName(profile).legs(Collections.singletonList(leg)).build();
        return DirectionsResponse.builder().code("Ok").routes(new ArrayList<>(Collections.singletonList(route)))
                .waypoints(Arrays.asList(waypoint(origin), waypoint(destination))).build();
    }

    private static DirectionsWaypoint waypoint(Point point) {
        return DirectionsWaypoint.builder().name("").rawLocation(new double[] {point.longitude(), point.latitude()}).build();
    }

    private static final class RouteCall implements Call<DirectionsResponse> {
        private final DirectionsResponse body;
        private boolean executed;
        private boolean canceled;

        RouteCall(DirectionsResponse body) { this.body = body; }

        /**
         * Running a call again is allowed here and execute() ignores cancel(), while a Retrofit
         * call throws IllegalStateException on a second run and IOException when canceled.
         */
        @Override public Response<DirectionsResponse> execute() {
            executed = true;
            return Response.success(body);
        }

        @Override public void enqueue(Callback<DirectionsResponse> callback) {
            executed = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (canceled) callback.onFailure(this, new java.io.IOException("Canceled"));
                else callback.onResponse(this, Response.success(body));
            });
        }

        @Override public boolean isExecuted() { return executed; }
        @Override public void cancel() { canceled = true; }
        @Override public boolean isCanceled() { return canceled; }
        @Override public Call<DirectionsResponse> clone() { return new RouteCall(body); }
        @Override public Request request() { throw new UnsupportedOperationException("answered locally, no HTTP request"); }
        @Override public Timeout timeout() { return Timeout.NONE; }
    }
}
