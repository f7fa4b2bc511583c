/*
 * Stand-in for android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer): the page's size in
 * points, and render() draws the page with PDFBox's PDFRenderer, scaled to the bitmap's width.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.brironor.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument pdf;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.pdf = ((ShadowPdfRenderer) Shadow.extract(renderer)).pdf;
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return (int) pdf.getPage(index).getMediaBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) pdf.getPage(index).getMediaBox().getHeight();
    }

    /** Draws the whole page over the bitmap; the app passes no clip or transform. */
    @Implementation
    protected void render(Bitmap dest, Rect clip, Matrix transform, int renderMode) throws IOException {
        BufferedImage img = new PDFRenderer(pdf).renderImage(index, dest.getWidth() / (float) getWidth());
        int w = Math.min(img.getWidth(), dest.getWidth()), h = Math.min(img.getHeight(), dest.getHeight());
        dest.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
    }
}
