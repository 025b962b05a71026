/*
 * Static facade that forwards session, event, timed event, level, purchase and progress calls to
 * com.elravo.a.a_2. If the init call throws, the shared disabled flag turns every later method
 * into a no-op; if init succeeds or is never called, calls go through. Each method catches
 * Exception around its one forwarded call and prints the stack trace, so failures other than
 * Errors never reach game code.
 */
package com.garsanex.android.islandcn.util;

import android.content.Context;

public class AnalyticsWrapper {
    /**
     * Set only by a failing init and never reset, so one failure silences the wrapper for as long
     * as the class stays loaded.
     */
    private static boolean disabled = false;

    /**
     * Passes the context, 0 and a fixed key string. Unlike the other methods, a failure here
     * disables the wrapper instead of only being printed.
     */
    public static void init( Context context ) {
        try {
            com.elravo.a.a_2.a( context, 0, "YOUR_APP_KEY" );
        } catch ( Exception e ) {
            disabled = true;
            e.printStackTrace();
        }
    }


    public static void startSession() {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.d();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public static void endSession() {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.e();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public static void trackEventParam( String eventId, String param ) {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.a( eventId, param );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public static void trackEvent( String eventId ) {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.a( eventId );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts go through the a(String, long) overload and ends go through b(String, long).
     * trackEventParam reaches a different a overload, one that takes two strings.
     */
    public static void startTimedEvent( String eventId, long param ) {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.a( eventId, param );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }


    public static void endTimedEvent( String eventId, long param ) {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.b( eventId, param );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public static void trackLevel( int level ) {
        if ( !disabled ) {
            try {
                com.elravo.a.a_2.a( level );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The int counts are widened to long locals before being passed along with the currency,
     * transaction id and product.
     */
    public static void trackPurchase( int gemsCount, String currency, String transactionID, int itemCount, String product ) {
        if ( !disabled ) {
            long gems = gemsCount;
            long items = itemCount;
            try {
                com.elravo.a.a_2.a( gems, currency, transactionID, items, product );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public static void trackProgress( int progress, int diff, boolean b, boolean b1 ) {
        if ( !disabled ) {
            long progressValue = progress;
            long diffValue = diff;
            try {
                com.elravo.a.a_2.a( progressValue, diffValue, b, b1 );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }



}
