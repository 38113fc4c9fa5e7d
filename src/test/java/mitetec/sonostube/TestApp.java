/*
 * Runs Host.resetStatics before App.onCreate, so every test's application starts from fresh static
 * state; a failure in the reset becomes an IllegalStateException.
 */
package mitetec.sonostube;

/** The app as a new process starts it: static state put back first (see Host.resetStatics). */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            Host.resetStatics();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
