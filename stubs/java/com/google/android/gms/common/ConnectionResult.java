// Stand-in for Google Play services' ConnectionResult (own code, written from the app's calls; never copied or recalled from the real library's source).
// The app uses it only as a parameter type; the stand-in connection never fails, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
}
