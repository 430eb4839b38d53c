/*
 * Checked exception with a fixed message and no cause.
 */
package unnamed;

/**
 * Thrown by ReactBelriZaModule.getSdk() before initialize and after shutdown.
 */
public class SdkNotInitializedException extends Exception {
    public SdkNotInitializedException() {
        super("The BelriZa SDK is not initialized");
    }
}
