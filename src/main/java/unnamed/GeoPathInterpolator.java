/*
 * Moves a map viewport along a path from a start to an end coordinate, one callback per progress
 * value. With an origin, progress becomes a path fraction and a width ratio, the point comes from
 * spherical interpolation between the endpoints, and zoom comes from the ratio. Without one,
 * latitude moves linearly, longitude drifts by speedFactor and zoom grows geometrically. Either
 * way the viewport's latitude, longitude and zoom cells are written, then invalidate and publish
 * are called in that order.
 */
package unnamed;

import kotlin.Pair;
import kotlin.Unit;

public final class GeoPathInterpolator implements ChangeCallback {
    public final Origin origin;
    public final double startLat;
    public final double startLon;
    public final double endLat;
    public final double endLon;
    public final Viewport sampler;
    public final float maxSpeed;
    public final double speedFactor;
    public final float minZoom;
    public final float zoomPower;

    public GeoPathInterpolator(Origin origin, double startLat, double startLon, double endLat, double endLon,
                               Viewport sampler, float maxSpeed, double speedFactor, float minZoom, float zoomPower) {
        this.origin = origin;
        this.startLat = startLat;
        this.startLon = startLon;
        this.endLat = endLat;
        this.endLon = endLon;
        this.sampler = sampler;
        this.maxSpeed = maxSpeed;
        this.speedFactor = speedFactor;
        this.minZoom = minZoom;
        this.zoomPower = zoomPower;
    }

    @Override
    public Object invoke(Object raw) {
        Input input = (Input) raw;

        Viewport sim = this.sampler;

        Velocity zoomCell = sim.zoom;
        DoubleCell lonCell = sim.longitude;
        DoubleCell latCell = sim.latitude;

        double progress = ((Number) input.getValue()).floatValue();

        double t, ratio;
        Origin m = this.origin;
        if (m != null) {
            double bd = m.startWidth;
            double k = m.offset;
            Pair se; // (fraction of the path, zoom ratio)

            // At or past the end, the fraction is pinned to 1 and the ratio to the origin's end
            // width, so the last frame lands exactly on the end point whatever the formulas would
            // give.
            if (progress >= 1.0) {
                Double one = 1.0;
                Double end = m.endWidth;
                se = new Pair(one, end);
            } else {
                double time = progress * m.length;

                // Straight mode: the fraction equals progress and the ratio grows exponentially
                // with time = progress * length; for example progress 0.5 and length 2 give time 1
                // and a ratio of startWidth * e^1.414, about 4.11 * startWidth.
                if (!m.curved) {
                    Double xA = progress;
                    Double vA = Math.exp(1.414 * time) * bd;
                    se = new Pair(xA, vA);
                } else {
                    double coshK = Math.cosh(k);
                    double A = bd / (1.9993959999999997 * m.rho);
                    double arg = 1.414 * time + k;
                    double xA = (Math.tanh(arg) * coshK - Math.sinh(k)) * A;
                    double vA = bd * coshK / Math.cosh(arg);

                    Double xClamped = TimeClampKt.clamp(xA, 0.0, 1.0);
                    Double vBoxed = vA;
                    se = new Pair(xClamped, vBoxed);
                }
            }

            t = ((Number) se.getFirst()).doubleValue();
            ratio = ((Number) se.getSecond()).doubleValue();
        } else {
            // Longitude is startLon + speedFactor * progress folded into [-180, 180]; for example
            // 170 + 30 * 0.5 = 185 becomes -175.
            double offzero = speedFactor * progress;
            double latD = startLat + (endLat - startLat) * progress;
            double shortcut = ((startLon + offzero) % 360.0);
            if (shortcut > 180.0) {
                shortcut -= 360.0;
            }
            double lonD = (shortcut < -180.0) ? (shortcut + 360.0) : shortcut;

            // Zoom is minZoom * zoomPower^progress: minZoom at progress 0, minZoom * zoomPower at
            // progress 1.
            float zoomExp = (float) Math.pow(this.zoomPower, ((Number) input.getValue()).floatValue());
            float velZoom = this.minZoom * zoomExp;

            latCell.setValue(TimeClampKt.clamp(latD, -89.0, 89.0));
            lonCell.setValue(lonD);
            zoomCell.setValue(velZoom);

            Unit unit = Unit.INSTANCE;
            sim.invalidate();
            sim.publish();
            return unit;
        }

        // Start point vector (unit)
        double lat1 = Math.toRadians(startLat);
        double lon1 = Math.toRadians(startLon);
        double cosLat1 = Math.cos(lat1);
        double ax = cosLat1 * Math.cos(lon1);
        double ay = cosLat1 * Math.sin(lon1);
        double az = Math.sin(lat1);

        // End point vector (unit)
        double lat2 = Math.toRadians(endLat);
        double lon2 = Math.toRadians(endLon);
        double cosLat2 = Math.cos(lat2);
        double bx = cosLat2 * Math.cos(lon2);
        double by = cosLat2 * Math.sin(lon2);
        double bz = Math.sin(lat2);

        // Angle between a and b
        double dot = ax * bx + ay * by + az * bz;
        // Clamping keeps acos from getting a rounded dot product of two unit vectors just outside
        // [-1, 1], which would yield NaN.
        double clamped = TimeClampKt.clamp(dot, -1.0, 1.0);
        double theta = Math.acos(clamped);
        double sinTheta = Math.sin(theta);

        Pair latLonOut;

        // A tiny sin theta would make the slerp weights divide by almost zero, so the code falls
        // back to interpolating degrees along the shortest longitude delta; for example 170 to
        // -170 gives -340, wrapped to 20.
        if (sinTheta < 1e-6) {
            // Nearly identical (or antipodal edge-case) → linear lat/lon in degrees
            double dLon = (endLon - startLon) % 360.0;
            // wrap shortest lon path
            if (dLon > 180.0) {
                dLon -= 360.0;
            }
            if (dLon < -180.0) {
                dLon += 360.0;
            }

            Double lat = startLat + (endLat - startLat) * t;
            double lon = (dLon * t + startLon) % 360.0;

            // keep -180..180
            if (lon > 180.0) {
                lon -= 360.0;
            }
            Double lonWrapped = lon < -180.0 ? lon + 360.0 : lon;

            latLonOut = new Pair(lat, lonWrapped);
        } else {
            // Slerp weights
            double u = Math.sin((1.0 - t) * theta) / sinTheta;
            double v = Math.sin(t * theta) / sinTheta;

            double x = ax * u + bx * v;
            double y = ay * u + by * v;
            double z = az * u + bz * v;

            double phi = Math.asin(TimeClampKt.clamp(z, -1.0, 1.0));     // latitude (radians)
            double lam = Math.atan2(y, x);                 // longitude (radians)

            Double latDeg = Math.toDegrees(phi);
            Double lonDeg = Math.toDegrees(lam);
            latLonOut = new Pair(latDeg, lonDeg);
        }

        double latOut = ((Number) latLonOut.getFirst()).doubleValue();
        double lonOut = ((Number) latLonOut.getSecond()).doubleValue();

        latCell.setValue(TimeClampKt.clamp(latOut, -89.0, 89.0));
        lonCell.setValue(lonOut);

        // A larger ratio gives a lower zoom: zoom is span divided by ratio times scale, then
        // clamped between maxSpeed and 120000.
        float zoom = (float) (sim.span.getValue() / (ratio * sim.scale.getValue()));

        zoom = TimeClampKt.clampFloat(zoom, this.maxSpeed, 1.2e5f);

        zoomCell.setValue(zoom);

        Unit unit = Unit.INSTANCE;
        sim.invalidate();
        sim.publish();
        return unit;
    }
}
