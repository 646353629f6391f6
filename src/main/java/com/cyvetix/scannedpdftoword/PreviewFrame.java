/*
 * Carries one camera frame as an OpenCV Mat together with the flags for how to handle it.
 * previewOnly is fixed at construction, while the Mat and the scanner and color modes can be
 * replaced later.
 */
package com.cyvetix.scannedpdftoword;

import org.opencv.core.Mat;

public class PreviewFrame {
    private Mat frame;
    private final boolean previewOnly;
    private boolean mColorMode, mScannerMode;

    /**
     * Scanner mode comes before color mode here, the reverse of the field declaration, so callers
     * must pass them in this order.
     */
    public PreviewFrame(Mat frame, boolean previewOnly, boolean scannerMode, boolean colorMode) {
        // The Mat is held by reference, so later changes to the same Mat elsewhere are visible
        // through getFrame.
        this.frame = frame;

        this.previewOnly = previewOnly;

        this.mColorMode = colorMode;
        this.mScannerMode = scannerMode;
    }

    public Mat getFrame() {
        return frame;
    }

    public void setFrame(Mat frame) {
        this.frame = frame;
    }

    public boolean isPreviewOnly(){
        return previewOnly;
    }

    public boolean isColorMode() {
        return mColorMode;
    }

    public void setColorMode(boolean mColorMode) {
        this.mColorMode = mColorMode;
    }

    public boolean isScannerMode() {
        return mScannerMode;
    }

    public void setScannerMode(boolean mScannerMode) {
        this.mScannerMode = mScannerMode;
    }
}
