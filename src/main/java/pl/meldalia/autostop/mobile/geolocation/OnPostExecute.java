/*
 * Callback receiving the value a GetGoogleDirectionTask delivers on completion.
 */
package pl.meldalia.autostop.mobile.geolocation;

public interface OnPostExecute<E> {

    public void callBack(E retrievedValue);
}
