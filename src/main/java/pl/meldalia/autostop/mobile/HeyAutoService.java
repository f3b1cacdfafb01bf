/*
 * Contract for a service that reports whether it works and can reinitialise.
 */
package pl.meldalia.autostop.mobile;

public interface HeyAutoService {
    boolean isWorking();

    void reInitService();
}
