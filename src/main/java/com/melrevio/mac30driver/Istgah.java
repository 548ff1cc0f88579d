/*
 * Holds an id, a name and two latitude/longitude pairs.
 */
package com.melrevio.mac30driver;

public class Istgah {
        int id;
        String name;
        double lat1;
        double lng1;
        double lat2;
        double lng2;
}
