// Stand-in for the app's backend (not in this repo): catch log, and solunar tables and weather forecasts
// computed for the request's place and dates (sun and moon from simple astronomical formulas, weather from
// latitude, season and a fixed per-place/per-day variation).
package com.garverel.stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

final class Tools {
    private Tools() {}

    static void register(Map<String, StubBackend.H> m) {
        m.put("addCatch", Tools::addCatch);
        m.put("getCatchAllData", Tools::catches);
        m.put("deleteCatchData", c -> c.st.catches.remove(J.s(Saved.own(c, c.st.catches, c.p("catch_seq"), "catch"), "catch_seq")) != null);
        m.put("getWeatherLocationKey", Tools::locationKey);
        m.put("getSolunarData", Tools::solunar);
    }

    // ---- catch log
    static Object addCatch(Ctx c) {
        String type = c.p("catch_type");
        if (!type.equals("H") && !type.equals("F")) throw new Ctx.Fail(1, "Choose hunting or fishing.");
        if (!c.p("seq").isEmpty() && !c.p("seq").equals(J.s(c.me(), "user_seq"))) throw new Ctx.Fail(1, "This catch belongs to another user.");
        if (c.p("catch_name").trim().isEmpty()) throw new Ctx.Fail(1, "Please name your catch.");
        if (c.p("catch_date").trim().isEmpty()) throw new Ctx.Fail(1, "Please pick the date of your catch.");
        String img = "";
        for (Ctx.Part p : c.files) if (p.bytes.length > 0) { img = c.st.putUpload(p); break; }
        String seq = String.valueOf(c.st.nextSeq());
        JsonElement loc = J.parse(c.p("location"));
        JsonObject k = J.o("catch_seq", seq, "user", c.myId(), "catch_type", type, "catch_date", catchDate(c.p("catch_date").trim()), "catch_name", c.p("catch_name").trim(),
                "catch_count", c.p("catch_count", "1"), "time_spent", c.p("time_spent"), "ratings", c.p("ratings"), "notes", c.p("notes"), "lure", c.p("lure"),
                "location", loc != null && loc.isJsonObject() ? loc : J.o(), "images", img, "create_time", Store.now());
        c.st.catches.put(seq, k);
        return Long.parseLong(seq);
    }

    /** The catch's date in the backend's form "yyyy-MM-dd HH:mm:ss" (which sorts by date), from the app's "MMM dd, yyyy hh:mm a". */
    static String catchDate(String s) {
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy hh:mm a"}) {
            SimpleDateFormat in = new SimpleDateFormat(f, Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            try { return Store.fmt("yyyy-MM-dd HH:mm:ss", in.parse(s)); } catch (ParseException ignored) { }
        }
        throw new Ctx.Fail(1, "Invalid catch_date.");
    }

    static Object catches(Ctx c) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject k : c.st.catches.values())
            if (J.s(k, "user").equals(c.myId()) && (c.p("catch_type").isEmpty() || J.s(k, "catch_type").equals(c.p("catch_type")))) l.add(k);
        l.sort((a, b) -> J.s(b, "catch_date").compareTo(J.s(a, "catch_date")));
        JsonArray r = new JsonArray();
        for (JsonObject k : l) { JsonObject o = k.deepCopy(); o.remove("user"); r.add(o); }
        return r;
    }

    // ---- solunar and weather
    static final double SYNODIC = 29.530588853;
    static final long NEW_MOON_2000 = 947182440000L; // 2000-01-06 18:14 UTC

    static double[] place(Ctx c) {
        double lat = c.pd("lat", Double.NaN), lon = c.pd("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Ctx.Fail(1, "Invalid location.");
        return new double[]{lat, lon};
    }

    /** A location key for the place (0.1 degree cells), as the weather service would hand out. */
    static Object locationKey(Ctx c) {
        double[] p = place(c);
        // The key is worked out arithmetically from 0.1-degree cells, e.g. lat 39.74, lon -104.99
        // gives 1297 * 3600 + 750 = 4669950, whereas AccuWeather assigns its location keys from
        // its own location database.
        return String.valueOf((long) Math.floor((p[0] + 90) * 10) * 3600 + (long) Math.floor((p[1] + 180) * 10));
    }

    static String clock(double minutes) {
        int m = (int) Math.round(((minutes % 1440) + 1440) % 1440) % 1440;
        int h = m / 60;
        return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m % 60, h < 12 ? "AM" : "PM");
    }

    /** Sunrise, solar noon and sunset in local minutes of the day (NaN rise/set in polar day or night). */
    static double[] sun(int doy, double lat, double lon, double tzHours) {
        double g = 2 * Math.PI / 365 * (doy - 1);
        double eq = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
                - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double la = Math.toRadians(lat);
        double x = Math.cos(Math.toRadians(90.833)) / (Math.cos(la) * Math.cos(decl)) - Math.tan(la) * Math.tan(decl);
        double noon = 720 - 4 * lon - eq + tzHours * 60;
        if (x < -1 || x > 1) return new double[]{Double.NaN, noon, Double.NaN};
        double ha = Math.toDegrees(Math.acos(x));
        return new double[]{noon - 4 * ha, noon, noon + 4 * ha};
    }

    static String phaseName(double age) {
        String[] names = {"NEW", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "FULL", "Waning Gibbous", "Last Quarter", "Waning Crescent", "NEW"};
        double[] limits = {1.0, 6.38, 8.38, 13.77, 15.77, 21.15, 23.15, 28.53, 99};
        for (int i = 0; i < limits.length; i++) if (age < limits[i]) return names[i];
        return names[0];
    }

    static Object solunar(Ctx c) {
        double[] p = place(c);
        double tz;
        try { tz = Double.parseDouble(c.p("time_zone").trim()); } catch (NumberFormatException e) { tz = Math.round(p[1] / 15); }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start;
        try { start = c.p("start_date").isEmpty() ? new Date() : day.parse(c.p("start_date")); } catch (ParseException e) { throw new Ctx.Fail(1, "Invalid start_date."); }
        int n = Math.max(1, Math.min(60, c.pi("num_days", 30)));
        boolean celsius = c.p("unit").equalsIgnoreCase("C");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(day.parse(day.format(start), new java.text.ParsePosition(0)));
        JsonArray sol = new JsonArray(), weather = new JsonArray();
        String[] labels = {"Poor", "Fair", "Good", "Better", "Best"};
        for (int i = 0; i < n; i++) {
            int doy = cal.get(Calendar.DAY_OF_YEAR);
            long noonUtc = cal.getTimeInMillis() + (long) ((12 - tz) * 3600000);
            double age = (((noonUtc - NEW_MOON_2000) / 86400000.0) % SYNODIC + SYNODIC) % SYNODIC;
            double[] s = sun(doy, p[0], p[1], tz);
            double transit = s[1] + age / SYNODIC * 1440, under = transit + 745, rise = transit - 372, set = transit + 372;
            double[] majors = sorted(transit % 1440, under % 1440), minors = sorted(((rise % 1440) + 1440) % 1440, set % 1440);
            double fromPeak = Math.min(age, Math.min(Math.abs(age - SYNODIC / 2), SYNODIC - age));
            int rating = fromPeak <= 1 ? 3 : fromPeak <= 2.5 ? 2 : fromPeak <= 4 ? 1 : 0;
            for (double t : new double[]{majors[0], majors[1], minors[0], minors[1]})
                for (double sv : new double[]{s[0], s[2]}) if (!Double.isNaN(sv) && Math.abs(t - sv) <= 60) rating = Math.min(4, rating + 1);
            Date d = cal.getTime();
            // served on the app's 0-10 scale (it colours from 5 and 7.5): 0, 3, 5, 8, 10
            sol.add(J.o("date", day.format(d), "dayTitle", Store.fmt("EEE d", d), "dayRating", Math.round(rating * 2.5f), "dayRatingLabel", labels[rating],
                    "moonPhase", phaseName(age), "illumination", (int) Math.round((1 - Math.cos(2 * Math.PI * age / SYNODIC)) / 2 * 100),
                    "sunRise", Double.isNaN(s[0]) ? "--" : clock(s[0]), "sunSet", Double.isNaN(s[2]) ? "--" : clock(s[2]),
                    "moonRise", clock(rise), "moonSet", clock(set),
                    "major1Start", clock(majors[0] - 60), "major1Stop", clock(majors[0] + 60), "major2Start", clock(majors[1] - 60), "major2Stop", clock(majors[1] + 60),
                    "minor1Start", clock(minors[0] - 30), "minor1Stop", clock(minors[0] + 30), "minor2Start", clock(minors[1] - 30), "minor2Stop", clock(minors[1] + 30)));
            if (i < 10) weather.add(forecast(p[0], p[1], tz, cal, doy, s, age, rise, set, celsius));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return J.o("solunar_data", sol, "weather_data", weather, "location_key", c.p("location_key"));
    }

    static double[] sorted(double a, double b) { return a <= b ? new double[]{a, b} : new double[]{b, a}; }

    static JsonObject val(double v, String unit, int type) { return J.o("Value", Maps.round1(v), "Unit", unit, "UnitType", type); }

    static String iso(Calendar day, double minutes, double tz) {
        long ms = day.getTimeInMillis() + (long) (((minutes % 1440) + 1440) % 1440 * 60000);
        int off = (int) Math.round(tz * 60);
        return Store.fmt("yyyy-MM-dd'T'HH:mm:ss", new Date(ms)) + String.format(Locale.US, "%s%02d%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60);
    }

    static long epoch(Calendar day, double minutes, double tz) {
        return (day.getTimeInMillis() + (long) ((((minutes % 1440) + 1440) % 1440 - tz * 60) * 60000)) / 1000;
    }

    /** One AccuWeather DailyForecast-shaped day. */
    static JsonObject forecast(double lat, double lon, double tz, Calendar day, int doy, double[] sun, double age, double moonRise, double moonSet, boolean celsius) {
        // Weather is not looked up but drawn from a Random seeded with the coordinates in
        // hundredths and the UTC day number, so a given place and day always yield the same
        // forecast, whereas the AccuWeather service this imitates serves forecasts from real
        // weather data.
        Random r = new Random(Math.round(lat * 100) * 31 + Math.round(lon * 100) * 17 + day.getTimeInMillis() / 86400000L);
        double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.0) * (lat >= 0 ? 1 : -1);
        double mean = 30 - 0.5 * Math.abs(lat) + 0.3 * Math.abs(lat) * season + (r.nextDouble() - 0.5) * 6;
        double hi = mean + 5 + r.nextDouble() * 3, lo = mean - 5 - r.nextDouble() * 3;
        double precip = Math.floor(r.nextDouble() * 85);
        String unit = celsius ? "C" : "F", speedUnit = celsius ? "km/h" : "mi/h";
        int tType = celsius ? 17 : 18, sType = celsius ? 7 : 9;
        double hiU = celsius ? hi : hi * 9 / 5 + 32, loU = celsius ? lo : lo * 9 / 5 + 32;
        String[] dirs = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        JsonObject[] halves = new JsonObject[2];
        for (int h = 0; h < 2; h++) {
            double pp = Math.max(0, precip - h * 10);
            boolean cold = (h == 0 ? hi : lo) < 1;
            String phrase = pp > 60 ? (cold ? "Snow" : "Rain") : pp > 35 ? (h == 0 ? "Mostly cloudy" : "Mostly cloudy") : pp > 15 ? (h == 0 ? "Partly sunny" : "Partly cloudy") : (h == 0 ? "Sunny" : "Clear");
            int icon = pp > 60 ? (cold ? 22 : 18) : pp > 35 ? (h == 0 ? 6 : 38) : pp > 15 ? (h == 0 ? 3 : 35) : (h == 0 ? 1 : 33);
            int deg = r.nextInt(16) * 45 / 2;
            double speed = 3 + r.nextDouble() * 15;
            JsonObject dir = J.o("Degrees", deg, "English", dirs[deg * 16 / 360], "Localized", dirs[deg * 16 / 360]);
            double liquid = pp > 60 ? (r.nextDouble() * 0.5) : 0;
            halves[h] = J.o("Icon", icon, "IconPhrase", phrase, "HasPrecipitation", pp > 60, "ShortPhrase", phrase,
                    "LongPhrase", phrase + (pp > 60 ? " at times" : ""), "PrecipitationProbability", pp, "ThunderstormProbability", Math.floor(pp / 4),
                    "RainProbability", cold ? 0 : pp, "SnowProbability", cold ? pp : 0, "IceProbability", 0,
                    "Wind", J.o("Speed", val(celsius ? speed * 1.609 : speed, speedUnit, sType), "Direction", dir),
                    "WindGust", J.o("Speed", val((celsius ? speed * 1.609 : speed) * 1.6, speedUnit, sType), "Direction", dir),
                    "TotalLiquid", val(liquid, "in", 1), "Rain", val(cold ? 0 : liquid, "in", 1), "Snow", val(cold ? liquid * 10 : 0, "in", 1), "Ice", val(0, "in", 1),
                    "HoursOfPrecipitation", pp > 60 ? 3 : 0, "HoursOfRain", pp > 60 && !cold ? 3 : 0, "HoursOfSnow", pp > 60 && cold ? 3 : 0, "HoursOfIce", 0,
                    "CloudCover", Math.min(100, pp + 10), "Evapotranspiration", val(0.1, "in", 1), "SolarIrradiance", val(h == 0 ? 4000 : 0, "W/m²", 33));
        }
        JsonObject temp = J.o("Minimum", val(loU, unit, tType), "Maximum", val(hiU, unit, tType));
        JsonObject feel = J.o("Minimum", val(loU - 2, unit, tType), "Maximum", val(hiU + 1, unit, tType));
        double heating = Math.max(0, 65 - (hiU + loU) / 2), cooling = Math.max(0, (hiU + loU) / 2 - 65);
        // The two links always point to one national radar page, and AirAndPollen holds only
        // AirQuality and UVIndex, whereas an AccuWeather daily forecast gives links for the place
        // asked about and also lists pollen and mold entries.
        return J.o("Date", iso(day, 7 * 60, tz), "EpochDate", epoch(day, 7 * 60, tz),
                "Sun", J.o("Rise", Double.isNaN(sun[0]) ? "" : iso(day, sun[0], tz), "EpochRise", Double.isNaN(sun[0]) ? 0 : epoch(day, sun[0], tz),
                        "Set", Double.isNaN(sun[2]) ? "" : iso(day, sun[2], tz), "EpochSet", Double.isNaN(sun[2]) ? 0 : epoch(day, sun[2], tz)),
                "Moon", J.o("Rise", iso(day, moonRise, tz), "EpochRise", epoch(day, moonRise, tz), "Set", iso(day, moonSet, tz), "EpochSet", epoch(day, moonSet, tz),
                        "Phase", phaseName(age).replace(" ", ""), "Age", (int) Math.floor(age)),
                "Temperature", temp, "RealFeelTemperature", feel, "RealFeelTemperatureShade", feel,
                "HoursOfSun", Maps.round1(Math.max(0, (Double.isNaN(sun[0]) ? 12 : (sun[2] - sun[0]) / 60) * (1 - precip / 100))),
                "DegreeDaySummary", J.o("Heating", val(heating, unit, tType), "Cooling", val(cooling, unit, tType)),
                "AirAndPollen", J.a(J.o("Name", "AirQuality", "Value", 20 + (int) (precip / 4), "Category", "Good", "CategoryValue", 1, "Type", "Ozone"),
                        J.o("Name", "UVIndex", "Value", Math.max(0, (int) Math.round((hi - lo) / 3 - precip / 30)), "Category", "Low", "CategoryValue", 1)),
                "Day", halves[0], "Night", halves[1], "Sources", J.a("Stub weather"),
                "MobileLink", "https://www.accuweather.com/en/us/national/weather-radar", "Link", "https://www.accuweather.com/en/us/national/weather-radar");
    }
}
