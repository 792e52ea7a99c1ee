/*
 * Stand-in for the image cropper library's crop view: only the two option enums that callers name.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    /** RESIZE_INSIDE: scale the cropped image down, keeping its shape, until it fits the requested size. */
    public enum RequestSizeOptions {
        /**
         * The library also has NONE, SAMPLING, RESIZE_FIT and RESIZE_EXACT.
         */
        RESIZE_INSIDE
    }

    private CropImageView() {
    }
}
