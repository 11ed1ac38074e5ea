package com.itextpdf.text;

import java.io.IOException;

/**
 * Part of a thin adapter for the iText 5 API (com.itextpdf.text), which the app calls: iText 5 is
 * AGPL and not used; each class hands on to OpenPDF (com.lowagie.text), which does the work.
 */
public class Image extends com.lowagie.text.Image {
    private Image(com.lowagie.text.Image image) {
        super(image);
    }

    /** An image from the bytes of a PNG, JPEG, GIF, BMP or TIFF file. */
    public static Image getInstance(byte[] imageData) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(imageData));
    }
}
