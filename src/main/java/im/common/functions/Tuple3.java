/*
 * Holds three values of independent types, fixed at construction; from builds one with its type
 * arguments inferred from the values passed.
 */
package im.common.functions;

public class Tuple3<TFirst, TSecond, TThird>
{
    public static <T0, T1, T2> Tuple3<T0, T1, T2> from(T0 value0, T1 value1, T2 value2) {
        return new Tuple3<>(value0, value1, value2);
    }

    private final TFirst _first;
    private final TSecond _second;
    private final TThird _third;

    public Tuple3(TFirst first, TSecond second, TThird third) {
        _first = first;
        _second = second;
        _third = third;
    }
}
