// Stand-in for the Mapbox Maps SDK renderer (9.x API): style expressions kept as data (operator and
// arguments). matches() evaluates one as a filter against a GeoJSON feature, covering the operators the
// app's filters use (legacy and expression forms of ==, !=, <, <=, >, >=, in, !in, has, !has, all, any,
// none, !, get, match, literal); an operator it does not know lets the feature through.
package com.mapbox.mapboxsdk.style.expressions;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    Expression() {
        operator = null;
        arguments = null;
    }

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** Parses the JSON form of an expression or (legacy) filter, e.g. ["in", "gid", 1, 2]. */
    public static Expression raw(String expression) {
        return convert(new JsonParser().parse(expression));
    }

    private static Expression convert(JsonElement json) {
        if (json == null || json.isJsonNull()) return new ExpressionLiteral(null);
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() > 0 && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isString()) {
                Expression[] args = new Expression[array.size() - 1];
                for (int i = 1; i < array.size(); i++) args[i - 1] = convert(array.get(i));
                return new Expression(array.get(0).getAsString(), args);
            }
            List<Object> values = new ArrayList<>();
            for (JsonElement e : array) values.add(toValue(e));
            return new ExpressionLiteral(values);
        }
        return new ExpressionLiteral(toValue(json));
    }

    private static Object toValue(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) return p.getAsDouble();
            if (p.isBoolean()) return p.getAsBoolean();
            return p.getAsString();
        }
        if (e.isJsonArray()) {
            List<Object> values = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) values.add(toValue(item));
            return values;
        }
        return e.toString();
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression literal(String value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Number value) {
        return new ExpressionLiteral(value);
    }

    public static Expression color(int color) {
        return new Expression("rgba", literal(Color.red(color)), literal(Color.green(color)),
                literal(Color.blue(color)), literal(Color.alpha(color) / 255f));
    }

    public static Expression neq(Expression compareOne, String compareTwo) {
        return new Expression("!=", compareOne, literal(compareTwo));
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        Expression[] args = new Expression[stops.length * 2 + 2];
        args[0] = input;
        for (int i = 0; i < stops.length; i++) {
            args[1 + i * 2] = toExpression(stops[i].value);
            args[2 + i * 2] = toExpression(stops[i].output);
        }
        args[args.length - 1] = defaultOutput;
        return new Expression("match", args);
    }

    private static Expression toExpression(Object value) {
        return value instanceof Expression ? (Expression) value : new ExpressionLiteral(value);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    /** True when the feature passes this expression used as a filter. */
    public boolean matches(Feature feature) {
        // The SDK has no Java-side evaluation and leaves filtering to the renderer. Here only a
        // result equal to Boolean.FALSE rejects, so a non-boolean result passes as well, such as a
        // match whose chosen output is a string or a get of a missing property.
        return !Boolean.FALSE.equals(evaluate(feature));
    }

    Object evaluate(Feature f) {
        Expression[] a = arguments;
        switch (operator) {
            case "literal":
                return a.length > 0 ? a[0].evaluate(f) : null;
            case "get":
                return propertyOf(f, String.valueOf(a[0].evaluate(f)));
            case "has":
            case "!has":
                boolean has = f.hasProperty(String.valueOf(a[0].evaluate(f)));
                return operator.equals("has") == has;
            case "!":
                return !truthy(a[0].evaluate(f));
            case "all":
                for (Expression e : a) if (!truthy(e.evaluate(f))) return false;
                return true;
            case "any":
                for (Expression e : a) if (truthy(e.evaluate(f))) return true;
                return false;
            case "none":
                for (Expression e : a) if (truthy(e.evaluate(f))) return false;
                return true;
            case "==":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=":
                return compare(operator, first(f), a[1].evaluate(f));
            case "in":
            case "!in":
                return operator.equals("in") == in(f);
            case "match":
                Object input = a[0].evaluate(f);
                for (int i = 1; i + 1 < a.length; i += 2) {
                    Object label = a[i].evaluate(f);
                    if (label instanceof List ? contains((List<?>) label, input) : same(label, input)) {
                        return a[i + 1].evaluate(f);
                    }
                }
                return a[a.length - 1].evaluate(f);
            default:
                return null;
        }
    }

    /** Legacy filters name a property by a bare string: ["==", "gid", 5]. */
    private boolean isLegacy() {
        if (!(arguments.length > 0 && arguments[0] instanceof ExpressionLiteral
                && ((ExpressionLiteral) arguments[0]).literal instanceof String)) {
            return false;
        }
        for (Expression e : arguments) if (!(e instanceof ExpressionLiteral)) return false;
        return !(operator.endsWith("in") && arguments.length == 2
                && ((ExpressionLiteral) arguments[1]).literal instanceof List);
    }

    private Object first(Feature f) {
        if (!isLegacy()) return arguments[0].evaluate(f);
        String key = (String) ((ExpressionLiteral) arguments[0]).literal;
        if (key.equals("$type")) {
            String type = f.geometry() == null ? null : f.geometry().type();
            return type == null ? null : type.replace("Multi", "");
        }
        if (key.equals("$id")) return f.id();
        return propertyOf(f, key);
    }

    private boolean in(Feature f) {
        Object needle = first(f);
        if (isLegacy()) {
            for (int i = 1; i < arguments.length; i++) if (same(needle, arguments[i].evaluate(f))) return true;
            return false;
        }
        Object haystack = arguments[1].evaluate(f);
        if (haystack instanceof List) return contains((List<?>) haystack, needle);
        return haystack instanceof String && needle != null && ((String) haystack).contains(String.valueOf(needle));
    }

    private static Object propertyOf(Feature f, String key) {
        return f.hasProperty(key) ? toValue(f.getProperty(key)) : null;
    }

    private static boolean truthy(Object o) {
        return o != null && !Boolean.FALSE.equals(o);
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        }
        return x == null ? y == null : x.equals(y);
    }

    private static boolean contains(List<?> list, Object value) {
        for (Object o : list) if (same(o, value)) return true;
        return false;
    }

    private static boolean compare(String op, Object x, Object y) {
        if (op.equals("==")) return same(x, y);
        if (op.equals("!=")) return !same(x, y);
        int c;
        if (x instanceof Number && y instanceof Number) {
            c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        } else if (x instanceof String && y instanceof String) {
            c = ((String) x).compareTo((String) y);
        } else {
            return false;
        }
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append("\"");
        for (Expression argument : arguments) builder.append(", ").append(argument);
        return builder.append("]").toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expression && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public static class ExpressionLiteral extends Expression {
        protected final Object literal;

        public ExpressionLiteral(Object object) {
            this.literal = object instanceof Object[] ? Arrays.asList((Object[]) object) : object;
        }

        @Override
        Object evaluate(Feature f) {
            return literal;
        }

        @Override
        public String toString() {
            if (literal instanceof String) return "\"" + literal + "\"";
            if (literal instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<?>) literal) {
                    if (b.length() > 1) b.append(", ");
                    b.append(o instanceof String ? "\"" + o + "\"" : String.valueOf(o));
                }
                return b.append("]").toString();
            }
            return String.valueOf(literal);
        }
    }

    public static class Stop {
        private final Object value;
        private final Object output;

        public Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }
}
