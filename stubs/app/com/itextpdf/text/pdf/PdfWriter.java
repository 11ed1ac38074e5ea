package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

/**
 * Part of a thin adapter for the iText 5 API (com.itextpdf.text), which the app calls: iText 5 is
 * AGPL and not used; each class hands on to OpenPDF (com.lowagie.text), which does the work.
 */
public final class PdfWriter {
    private PdfWriter() {
    }

    /** Writes what is added to the document, as PDF, to the stream. */
    public static com.lowagie.text.pdf.PdfWriter getInstance(Document document, OutputStream os) {
        return com.lowagie.text.pdf.PdfWriter.getInstance(document, os);
    }
}
