// Stand-in for the unserved library's permission check under this obfuscated name: it asks
// Android whether this process holds the permission.
package c.e.b;

import android.content.Context;
import android.os.Process;

public class a {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
