/*
 * Stand-in for a minified Google Play services internal (play-services-base), not the real code.
 * Written from e5.b1_2, the Parcelable.Creator that rebuilds it from a parcel.
 */
package e5;

/**
 * The values read from parcel fields 1 to 5, in field-id order: an int, two booleans and two
 * more ints.
 */
public class s_2 {
    final int a;
    final boolean b;
    final boolean c;
    final int d;
    final int e;

    public s_2(int a, boolean b, boolean c, int d, int e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
