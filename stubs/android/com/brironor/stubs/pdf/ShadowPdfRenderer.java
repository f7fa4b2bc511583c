/*
 * Stand-in for android.graphics.pdf.PdfRenderer, the device's PDF renderer, which Robolectric lacks.
 * Loads the PDF behind the file descriptor with Apache PDFBox; its pages (ShadowPdfRendererPage)
 * are rendered by PDFBox. Registered in src/test/resources/robolectric.properties.
 */
package com.brironor.stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    PDDocument pdf;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        pdf = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return pdf.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        pdf.close();
    }
}
