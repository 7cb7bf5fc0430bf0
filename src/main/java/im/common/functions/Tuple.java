/*
 * Holds a fixed pair of references; append extends it to a Tuple3, and toString renders it through
 * Json.encode.
 */
package im.common.functions;

import im.common.json.Json;

public class Tuple<TFirst, TSecond>
{
    public static <T0, T1> Tuple<T0, T1> from(T0 value0, T1 value1) {
        return new Tuple<>(value0, value1);
    }

    private final TFirst _first;
    private final TSecond _second;

    public Tuple(TFirst first, TSecond second) {
        _first = first;
        _second = second;
    }

    /**
     * Builds a new Tuple3; this pair stays unchanged because its fields are final.
     */
    public <T3> Tuple3<TFirst, TSecond, T3> append(T3 value3) {
        return Tuple3.from(_first, _second, value3);
    }

    public TFirst first() {
        return _first;
    }

    public TSecond second() {
        return _second;
    }

    @Override
    public String toString() {
        return Json.encode(this);
    }
}
