// Stand-in for the unserved library's base activity that MainActivity extends under this
// obfuscated name. MainActivity uses nothing of it beyond android.app.Activity's own members.
package c.b.a;

import android.app.Activity;

public class c_2 extends Activity {
}
