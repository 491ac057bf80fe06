/*
 * Callback contract for a component that receives activity results and reports them to a listener.
 */
package app.activity.result;

import android.content.Intent;

public interface ActivityResultHandler {
    void setListener(ActivityResultListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
