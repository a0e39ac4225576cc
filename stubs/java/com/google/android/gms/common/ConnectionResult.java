// Stand-in for Google Play services (not served by any registry): why LocationClient could not connect.
package com.google.android.gms.common;

/**
 * Empty here, while Play services' version carries an error code.
 */
public class ConnectionResult {
}
