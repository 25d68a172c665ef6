package in.calvaza.pdfsignkit;

import in.calvaza.pdfsignkit.exception.PdfSignKitException;
import in.calvaza.pdfsignkit.model.PageDimensions;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.openpdf.text.Element;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfGState;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless utility methods for common PDF operations.
 * No state is retained between calls — every method creates and closes its own PDF resources.
 *
 * <p>Watermark coordinate system: PDF uses bottom-left origin. {@link #addWatermark} places
 * the stamp at the geometric centre of every page of the given document.
 */
public final class PdfUtils {

    /**
     * Used only to log failures swallowed while closing PDF resources.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PdfUtils.class);

    /**
     * Not instantiable; all members are static.
     */
    private PdfUtils() {}

    /**
     * Adds a watermark to the document with default appearance
     * (opacity 0.15, red colour, 45° rotation), placed at the centre of every page.
     *
     * @param pdfBytes      source PDF
     * @param watermarkText text to stamp as a watermark
     * @return new PDF bytes with the watermark applied
     * @throws IllegalArgumentException if {@code pdfBytes} or {@code watermarkText} is null/blank
     */
    public static byte[] addWatermark(byte[] pdfBytes, String watermarkText) {
        // Delegates with the default appearance: 15% opacity, red text, rotated 45 degrees.
        return addWatermark(pdfBytes, watermarkText, 0.15f, Color.RED, 45f);
    }

    /**
     * Adds a watermark with specified appearance, placed at the centre of every page.
     *
     * @param pdfBytes      source PDF
     * @param watermarkText text to stamp; must not be null or blank
     * @param opacity       fill/stroke opacity; 1.0 is fully opaque
     * @param color         text colour
     * @param rotationDeg   rotation in degrees; positive is counter-clockwise
     * @return new PDF bytes with the watermark applied
     * @throws IllegalArgumentException if {@code pdfBytes} or {@code watermarkText} is null/blank
     */
    public static byte[] addWatermark(byte[] pdfBytes, String watermarkText,
                                      float opacity, Color color, float rotationDeg) {
        // Inputs are checked before any PDF parsing, so bad arguments raise
        // IllegalArgumentException rather than being wrapped in PdfSignKitException.
        validatePdfBytes(pdfBytes);
        if (watermarkText == null || watermarkText.isBlank()) {
            throw new IllegalArgumentException("Watermark text must not be null or blank");
        }

        // Declared outside the try so the finally block can release whichever resources were
        // opened before a failure.
        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            reader = new PdfReader(pdfBytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stamper writes the whole document into baos; the bytes are only complete once
            // the stamper is closed.
            stamper = new PdfStamper(reader, baos);

            // Standard Helvetica with CP1252 encoding, not embedded.
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            // The font size is fixed and does not scale with the page. Text longer than the page
            // diagonal will run past the page edges.
            float fontSize = 60f;

            // One graphics state is reused on every page, so all pages share the same opacity.
            PdfGState gs = new PdfGState();
            gs.setFillOpacity(opacity);
            gs.setStrokeOpacity(opacity);

            int pages = reader.getNumberOfPages();
            // PDF pages are numbered from 1, so the loop runs from 1 to pages inclusive.
            for (int i = 1; i <= pages; i++) {
                // Over-content is drawn above the existing page content, so the watermark stays
                // visible over images and filled areas.
                PdfContentByte over = stamper.getOverContent(i);
                Rectangle pageSize = reader.getPageSize(i);
                // The page box's lower-left corner plus half its width and height. For an A4 page
                // of 595 x 842 points at the origin, the centre is at (297.5, 421). This ignores
                // the page's /Rotate value.
                float cx = pageSize.getLeft() + pageSize.getWidth() / 2f;
                float cy = pageSize.getBottom() + pageSize.getHeight() / 2f;

                // Saving and restoring the state keeps the opacity and fill colour from leaking
                // into content drawn later on the same page.
                over.saveState();
                over.setGState(gs);
                over.beginText();
                over.setFontAndSize(bf, fontSize);
                over.setColorFill(color);
                // showTextAligned() takes the rotation in degrees
                over.showTextAligned(Element.ALIGN_CENTER, watermarkText,
                        cx, cy, rotationDeg);
                over.endText();
                over.restoreState();
            }

            // The stamper must close before baos is read, otherwise the output is truncated. The
            // references are then nulled so the finally block does not close them a second time.
            stamper.close();
            reader.close();
            stamper = null;
            reader = null;

            return baos.toByteArray();
        } catch (Exception e) {
            // Every failure, including font or parse errors, surfaces as a PdfSignKitException
            // that carries the cause.
            throw new PdfSignKitException("Failed to add watermark", e);
        } finally {
            // Close the stamper first and the reader second, mirroring the order in which they
            // were opened. Both are no-ops after a successful close.
            closeSilently(stamper);
            closeSilently(reader);
        }
    }

    /**
     * Returns the dimensions of a page as rendered (accounting for the page's
     * intrinsic rotation). Rotation 90 or 270 causes width and height to be swapped
     * relative to the page size.
     *
     * @param pdfBytes   source PDF
     * @param pageNumber 1-indexed page number
     * @return page dimensions in PDF points
     * @throws in.calvaza.pdfsignkit.exception.PdfSignKitException if the bytes are not a valid PDF
     * @throws IllegalArgumentException if {@code pdfBytes} is null/empty, {@code pageNumber} < 1
     *                                  or the page does not exist
     */
    public static PageDimensions getPageDimensions(byte[] pdfBytes, int pageNumber) {
        validatePdfBytes(pdfBytes);
        // Page numbers are 1-based; 0 and negative values are rejected before the PDF is parsed.
        if (pageNumber < 1) {
            throw new IllegalArgumentException("Page number must be >= 1");
        }
        try {
            PdfReader reader = new PdfReader(pdfBytes);
            // Page counts are 1-based, so pageNumber may equal the count. In the message that
            // follows, the count is read after close.
            if (pageNumber > reader.getNumberOfPages()) {
                reader.close();
                throw new IllegalArgumentException(
                        "Page " + pageNumber + " does not exist (document has "
                                + reader.getNumberOfPages() + " pages)");
            }

            Rectangle ps = reader.getPageSize(pageNumber);
            // Only exactly 90 and 270 swap the axes. Other values, such as 180 or 0, keep the
            // stored orientation.
            int rotation = reader.getPageRotation(pageNumber);

            float width, height;
            // Example: a stored page of 595 x 842 with rotation 90 is reported as 842 wide and 595
            // high.
            if (rotation == 90 || rotation == 270) {
                width = ps.getHeight();
                height = ps.getWidth();
            } else {
                width = ps.getWidth();
                height = ps.getHeight();
            }

            reader.close();
            return new PageDimensions(width, height, rotation);
        } catch (PdfSignKitException e) {
            // The PdfSignKitException is rethrown as is so it is not wrapped twice.
            throw e;
        } catch (IOException e) {
            throw new PdfSignKitException("Failed to read PDF page dimensions", e);
        }
    }

    /**
     * Returns the total number of pages in the document.
     *
     * @param pdfBytes source PDF
     * @return number of pages
     * @throws in.calvaza.pdfsignkit.exception.PdfSignKitException if the bytes are not a valid PDF
     * @throws IllegalArgumentException if {@code pdfBytes} is null/empty
     */
    public static int getPageCount(byte[] pdfBytes) {
        validatePdfBytes(pdfBytes);
        try {
            PdfReader reader = new PdfReader(pdfBytes);
            // Returns the reader's page count; pages are numbered 1 to this value.
            int count = reader.getNumberOfPages();
            reader.close();
            return count;
        } catch (IOException e) {
            throw new PdfSignKitException("Failed to read PDF page count", e);
        }
    }

    private static void validatePdfBytes(byte[] pdfBytes) {
        // Only null and zero-length input is caught here. Any other non-PDF bytes fail later, when
        // the reader parses them.
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
    }

    private static void closeSilently(PdfStamper stamper) {
        if (stamper != null) {
            // A failure during cleanup is logged at debug level and swallowed so it does not mask
            // the original exception.
            try { stamper.close(); } catch (Exception e) { LOG.debug("", e); }
        }
    }

    private static void closeSilently(PdfReader reader) {
        if (reader != null) {
            try { reader.close(); } catch (Exception e) { LOG.debug("", e); }
        }
    }
}
