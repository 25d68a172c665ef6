package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.model.TextLocation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds coordinates of text on a PDF page using PDFBox text stripper.
 */
public final class TextLocator {

    private static final Logger LOG = LoggerFactory.getLogger(TextLocator.class);
    /** Locations within this distance (in points) are treated as duplicates. */
    private static final float DEDUP_TOLERANCE = 5.0f;

    private TextLocator() {
    }

    /**
     * Searches for occurrences of a text string on the given page.
     *
     * @param pdfBytes   the PDF file bytes
     * @param searchText the text to find
     * @param page       1-based page index
     * @return the distinct locations found; empty list if text not found
     */
    public static List<TextLocation> findText(byte[] pdfBytes, String searchText, int page) {
        // Bad input yields an empty list rather than an exception, the same as text not being
        // found.
        if (searchText == null || searchText.isBlank() || pdfBytes == null || pdfBytes.length == 0) {
            return List.of();
        }
        try (PDDocument document = Loader.loadPDF(pdfBytes)) {
            // The page is 1-based; out-of-range pages return empty instead of letting the stripper
            // fail.
            if (page < 1 || page > document.getNumberOfPages()) {
                return List.of();
            }
            PDFBoxTextLocator locator = new PDFBoxTextLocator(searchText);
            locator.setSortByPosition(true);
            locator.setStartPage(page);
            locator.setEndPage(page);
            // Output is discarded; writeText is called only to drive the writeString callbacks.
            Writer sink = new OutputStreamWriter(new ByteArrayOutputStream());
            locator.writeText(document, sink);
            return locator.getLocations();
        } catch (IOException e) {
            LOG.warn("Failed to extract text from page {}: {}", page, e.getMessage());
            return List.of();
        }
    }

    private static final class PDFBoxTextLocator extends PDFTextStripper {

        private final String keyString;
        private final List<TextLocation> locations = new ArrayList<>();
        private final StringBuilder pageText = new StringBuilder();
        private final List<TextPosition> pageTextPositions = new ArrayList<>();

        private PDFBoxTextLocator(String keyString) throws IOException {
            super();
            this.keyString = keyString;
        }

        /**
         * The full-page search runs only when the per-chunk matches in writeString found nothing.
         */
        List<TextLocation> getLocations() {
            if (locations.isEmpty()) {
                searchForTextInPage();
            }
            return Collections.unmodifiableList(locations);
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            String safeText = text == null ? "" : text;
            List<TextPosition> safePositions = textPositions == null ? List.of() : textPositions;
            // pageText and pageTextPositions grow together so a character index maps to its
            // TextPosition, as long as each chunk has one position per character.
            pageText.append(safeText);
            pageTextPositions.addAll(safePositions);

            if (!safePositions.isEmpty() && safeText.toLowerCase().contains(keyString.toLowerCase())) {
                // Only the first match within a chunk is recorded here; lowercasing may change
                // string length, hence the bounds check against the position list.
                int idx = safeText.toLowerCase().indexOf(keyString.toLowerCase());
                if (idx >= 0 && idx < safePositions.size()) {
                    TextPosition first = safePositions.get(idx);
                    addIfNotDuplicate(first.getXDirAdj(), first.getYDirAdj());
                }
            }
        }

        /**
         * Word and line separators go into the page text as well, so neighbouring words do not run
         * together. A separator has no TextPosition; null keeps both lists aligned, and no match
         * starts on it because the needle is trimmed.
         */
        @Override
        protected void writeWordSeparator() throws IOException {
            pageText.append(' ');
            pageTextPositions.add(null);
            super.writeWordSeparator();
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            pageText.append('\n');
            pageTextPositions.add(null);
            super.writeLineSeparator();
        }

        private void searchForTextInPage() {
            if (!locations.isEmpty()) {
                return;
            }
            String needle = keyString == null ? "" : keyString.trim();
            // Needles shorter than 4 characters after trimming are never searched page-wide,
            // though writeString may still have matched them.
            if (needle.isEmpty() || needle.length() < 4) {
                return; // Skip very short search strings to avoid massive false positives
            }
            String haystack = pageText.toString();
            String hayLower = haystack.toLowerCase();
            String needleLower = needle.toLowerCase();

            int idx = hayLower.indexOf(needleLower);
            // Indexes past the position list are unmapped and end the scan.
            while (idx >= 0 && idx < pageTextPositions.size()) {
                // Check for alphanumeric boundaries to avoid partial word/number matching
                boolean isBoundary = true;
                if (idx > 0 && Character.isLetterOrDigit(hayLower.charAt(idx - 1))) {
                    isBoundary = false;
                }
                int end = idx + needleLower.length();
                if (isBoundary && end < hayLower.length() && Character.isLetterOrDigit(hayLower.charAt(end))) {
                    isBoundary = false;
                }

                if (isBoundary) {
                    TextPosition first = pageTextPositions.get(idx);
                    addIfNotDuplicate(first.getXDirAdj(), first.getYDirAdj());
                }
                // Searching from idx + 1 allows overlapping matches; deduplication collapses
                // matches at nearby coordinates.
                idx = hayLower.indexOf(needleLower, idx + 1);
            }

            if (locations.isEmpty()) {
                // Fall back to matching with all non-alphanumeric characters ignored
                String normalizedNeedle = needleLower.replaceAll("[^\\p{IsAlphabetic}\\p{IsDigit}]+", "");
                if (normalizedNeedle.isEmpty()) {
                    return;
                }
                StringBuilder normalizedPage = new StringBuilder(hayLower.length());
                List<Integer> normalizedToOriginal = new ArrayList<>();
                // normalizedToOriginal maps every kept character back to its index in the original
                // text, so boundaries and positions use the original offsets.
                for (int i = 0; i < hayLower.length(); i++) {
                    char c = hayLower.charAt(i);
                    if (Character.isLetterOrDigit(c)) {
                        normalizedPage.append(c);
                        normalizedToOriginal.add(i);
                    }
                }
                int nIdx = normalizedPage.indexOf(normalizedNeedle);
                while (nIdx >= 0) {
                    int last = nIdx + normalizedNeedle.length() - 1;
                    if (last >= normalizedToOriginal.size()) {
                        break;
                    }
                    int originalStart = normalizedToOriginal.get(nIdx);
                    int originalEndExclusive = normalizedToOriginal.get(last) + 1;
                    boolean isBoundary = true;
                    if (originalStart > 0 && Character.isLetterOrDigit(hayLower.charAt(originalStart - 1))) {
                        isBoundary = false;
                    }
                    if (isBoundary && originalEndExclusive < hayLower.length()
                            && Character.isLetterOrDigit(hayLower.charAt(originalEndExclusive))) {
                        isBoundary = false;
                    }
                    if (isBoundary && originalStart < pageTextPositions.size()) {
                        TextPosition first = pageTextPositions.get(originalStart);
                        addIfNotDuplicate(first.getXDirAdj(), first.getYDirAdj());
                    }
                    nIdx = normalizedPage.indexOf(normalizedNeedle, nIdx + 1);
                }
            }
        }

        /**
         * Adds a coordinate only if no existing location is within
         * {@link #DEDUP_TOLERANCE} points on both axes. This prevents
         * counting overlapping character-position matches in dense text
         * as separate text occurrences.
         */
        private void addIfNotDuplicate(float x, float y) {
            TextLocation loc = new TextLocation(x, y);
            for (TextLocation existing : locations) {
                // Both axes must fall within 5 points, so matches on nearby lines with differing y
                // stay separate.
                if (Math.abs(existing.x() - loc.x()) < DEDUP_TOLERANCE
                        && Math.abs(existing.y() - loc.y()) < DEDUP_TOLERANCE) {
                    return;
                }
            }
            locations.add(loc);
        }
    }
}
