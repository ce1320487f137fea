/* Stand-in for UXCam, a vendor's session-recording service that no registry serves: starting it does nothing here. */
package com.uxcam;

import com.uxcam.datamodel.UXConfig;

public class UXCam {

    public static void startWithConfiguration(UXConfig config) {
    }
}
