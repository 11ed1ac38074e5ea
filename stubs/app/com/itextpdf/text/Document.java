package com.itextpdf.text;

/**
 * Part of a thin adapter for the iText 5 API (com.itextpdf.text), which the app calls: iText 5 is
 * AGPL and not used; each class hands on to OpenPDF (com.lowagie.text), which does the work.
 */
public class Document extends com.lowagie.text.Document {
    public Document(Rectangle pageSize) {
        super(pageSize);
    }
}
