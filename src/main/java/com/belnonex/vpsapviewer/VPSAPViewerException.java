/*
 * Checked exception carrying only a message; Utility.unzip throws it on failure.
 */
package com.belnonex.vpsapviewer;

public class VPSAPViewerException extends Exception {

    // コンストラクタ
    public VPSAPViewerException(String message) {
        super(message);
    }

}
