package app.activity.result;

/**
 * Receives the results that an ActivityResultHandler reports.
 */
public interface ActivityResultListener {
}
