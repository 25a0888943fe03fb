/*
 * Holds the app's custom Maps receive permission name as a constant.
 */
package br.com.telvovik;

public final class Manifest {

    public Manifest() {
    }

    public static final class permission {
        public static final String MAPS_RECEIVE = "br.com.telvovik.permission.MAPS_RECEIVE";
    }
}
