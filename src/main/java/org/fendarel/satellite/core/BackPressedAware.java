/*
 * Lets a screen handle the back key itself when its host passes the press on.
 */
package org.fendarel.satellite.core;

public interface BackPressedAware {

    void onBackPressed();
}
