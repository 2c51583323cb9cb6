package com.garratro.billet.commonlib.utils;

import java.util.Objects;

public class Triplet<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    /**
     * Constructs a new {@code Triplet} with the given values.
     *
     * @param first  the first element
     * @param second the second element
     * @param third  the third element
     */
    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triplet<A, B, C> of(A a, B b, C c) {
        return new Triplet<>(a, b, c);
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Triplet)) return false;
        Triplet<?, ?, ?> p = (Triplet<?, ?, ?>) obj;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second) && Objects.equals(p.third, third);
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) ^
                (second == null ? 0 : second.hashCode()) ^
                (third == null ? 0 : third.hashCode());
    }

    @Override
    public String toString() {
        return "Triplet{" + first + " " + second + " " + third + "}";
    }
}
