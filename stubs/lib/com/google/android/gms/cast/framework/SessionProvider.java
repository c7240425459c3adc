/* Stand-in for Google Cast's session provider type (Play services are not served here). */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
