package com.itextpdf.text;

/**
 * Part of a thin adapter for the iText 5 API (com.itextpdf.text), which the app calls: iText 5 is
 * AGPL and not used; each class hands on to OpenPDF (com.lowagie.text), which does the work.
 */
public class Rectangle extends com.lowagie.text.Rectangle {
    public Rectangle(float width, float height) {
        super(width, height);
    }
}
