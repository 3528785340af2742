package app.common.task;

/** Twin of app.core.support.BackgroundTask. */
public abstract class BackgroundTask<P, G, R> extends app.core.support.BackgroundTask<P, G, R> {
}
