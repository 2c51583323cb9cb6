package com.garratro.billet.commonlib.utils;

import java.util.Objects;

public class Pair<F, S> {
    /**
     * The first element of this {@code Pair}
     */
    public final F first;

    /**
     * The second element of this {@code Pair}
     */
    public final S second;

    /**
     * Constructs a new {@code Pair} with the given values.
     *
     * @param first  the first element
     * @param second the second element
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A a, B b) {
        return new Pair<>(a, b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) obj;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "PairNN{" + first + " " + second + "}";
    }
}
