/*
 * A venue's sector scheme for SectorPickerDialog (JSON): either a picture from the assets
 * (type "bitmap") or a scheme drawn from the sector outlines on a plain canvas of the given size;
 * the base ticket price and the sectors with their outlines, colours and price changes.
 */
package com.garratro.billet.clientv2.events;

import java.util.List;

public class DemoSectors {
    public String type;
    public String bitmap;
    public double basePrice;
    public Point size;
    public List<Sector> sectors;

    public static class Point {
        public int x;
        public int y;
    }

    public static class Sector {
        public long id;
        public String name;
        public boolean selectable;
        public String color;
        public double priceChange;
        public List<Point> points;

        /**
         * Whether the point lies inside the sector's outline (even-odd rule).
         */
        public boolean isInside(int x, int y) {
            boolean inside = false;
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                Point a = points.get(i);
                Point b = points.get(j);
                if ((a.y > y) != (b.y > y) && x < (double) (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }
}
