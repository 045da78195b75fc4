// Stand-in for the MSA OAID SDK: its library entry. The real one loads the SDK's native part before use; the stand-in
// has no native part, so entering only logs which app entered.
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {

    private JLibrary() {
    }

    public static void InitEntry(Context context) {
        Log.i("MdidSdk", "InitEntry: " + (context == null ? null : context.getPackageName()));
    }
}
