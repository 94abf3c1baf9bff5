// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.exceptions;

/** Thrown when the SDK's licence is not valid (the stand-in never throws it). */
public class InvalidPSPDFKitLicenseException extends RuntimeException {
    public InvalidPSPDFKitLicenseException(String message) {
        super(message);
    }
}
