/*
 * Stand-in for android.graphics.pdf.PdfDocument (and so PrintedPdfDocument), for Robolectric runs
 * (tests and the start): Robolectric has no native PDF writer. Each page's canvas draws on a white
 * bitmap of the page size in points; writeTo writes a real PDF with PDFBox, one page per bitmap
 * drawn full-page, with the drawn texts as an invisible text layer so that the PDF can be searched
 * like one that Android writes. robolectric.properties registers it.
 */
package com.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PageCanvas> pages = new ArrayList<>();
    private PageCanvas current;

    /** The handle that the real class takes for an open document; its close calls nativeClose. */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected void nativeClose(long document) {
        pages.clear();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Checks nothing, whereas the platform throws IllegalStateException when the document is
        // closed or a page is still open.
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        current = new PageCanvas(bitmap);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Ignores its argument and adds whichever page was started last, whereas the platform
        // throws IllegalStateException for a page that is not the current one.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (PageCanvas page : pages) {
                int width = page.bitmap.getWidth();
                int height = page.bitmap.getHeight();
                int[] pixels = new int[width * height];
                page.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);

                PDPage pdPage = new PDPage(new PDRectangle(width, height));
                document.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
                    // Every page becomes one raster image at one pixel per point, whereas the
                    // platform writes vector drawing; only what went through drawText is kept as
                    // text.
                    content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
                    for (Text text : page.texts) {
                        content.beginText();
                        content.setRenderingMode(RenderingMode.NEITHER);
                        content.setFont(font, text.size);
                        content.newLineAtOffset(text.x, height - text.y);
                        content.showText(encodable(font, text.text));
                        content.endText();
                    }
                }
            }
            document.save(out);
        }
    }

    /** The characters of text that the font can write. */
    private static String encodable(PDType1Font font, String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                result.append(c);
            } catch (IllegalArgumentException | IOException e) {
                // not in the font's encoding: left out of the text layer
            }
        }
        return result.toString();
    }

    private record Text(String text, float x, float y, float size) { }

    /** A page's canvas: draws on the page bitmap and keeps the drawn texts. */
    private static class PageCanvas extends Canvas {
        final Bitmap bitmap;
        final List<Text> texts = new ArrayList<>();

        PageCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            texts.add(new Text(text, x, y, paint.getTextSize()));
        }
    }
}
