/* Stand-in for Splunk MINT (crash-report service, not served by any registry): starts no session, only logs. */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    /**
     * apiKey is ignored here, unlike Splunk MINT, which starts its session with it.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.d("Mint", "session not started (stand-in): " + context.getClass().getSimpleName());
    }
}
