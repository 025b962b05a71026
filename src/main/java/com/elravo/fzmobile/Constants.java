/*
 * Holds the portal page type Location, a wrapper around a controller name whose text form is that
 * name.
 */
package com.elravo.fzmobile;

public class Constants {
    /**
     * A page of the portal: the controller name goes into the fragment of the portal's URL. Pages
     * are compared by identity, so each request makes a new location.
     */
    public static class Location {
        /**
         * The page with no controller, whose text form is empty.
         */
        public static final Location PAGE_EMPTY = new Location("");

        private final String controller;

        public Location(String controller) {
            // A null name is stored as empty, so toString never returns null.
            this.controller = controller == null ? "" : controller;
        }

        @Override
        public String toString() {
            return controller;
        }
    }
}
