// Stand-in for the unserved library's permission request under this obfuscated name: it hands
// the request to Android, which answers through the activity's onRequestPermissionsResult.
package c.e.a;

import android.app.Activity;

public class a {

    public static void i(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
