/*
 * Validates the arguments, then opens the document once to turn the placement into a list of
 * targets, each a rectangle on a page or an existing blank field. It then signs the targets in
 * order, and each signOnce call reads the bytes the previous call produced. Inside signOnce the
 * steps have a fixed order: set up the stamper and any encryption, draw the appearance and build
 * the signature dictionary, then reserve /Contents through preClose. Only after that can it digest
 * the byte ranges, build the detached PKCS#7 and write it into the reserved gap with close. The
 * drawing helpers fill layer 2 of the widget from the appearance settings and the certificate.
 */
package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.exception.SigningException;
import in.calvaza.pdfsignkit.forms.FormCreator;
import in.calvaza.pdfsignkit.model.RenderMode;
import in.calvaza.pdfsignkit.model.SignatureAppearance;
import in.calvaza.pdfsignkit.model.SignaturePlacement;
import in.calvaza.pdfsignkit.model.SignatureResult;
import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.model.TextLocation;
import in.calvaza.pdfsignkit.model.TextSearchPosition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.Image;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.ColumnText;
import org.openpdf.text.pdf.PdfDate;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfPKCS7;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfSignature;
import org.openpdf.text.pdf.PdfSignatureAppearance;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.PdfString;
import org.openpdf.text.pdf.PdfTemplate;
import org.openpdf.text.pdf.PdfWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs PDF documents with visible signatures.
 *
 * <p>Positions are taken from the page's top-left corner, as the other handlers take them. Each
 * rectangle of a placement is one signature, written as its own incremental update so that every
 * earlier signature stays valid.</p>
 */
public class PdfSigner {

    private static final Logger LOG = LoggerFactory.getLogger(PdfSigner.class);

    /** Room kept in /Contents for the CMS structure beside the certificates it carries. */
    private static final int SIGNATURE_RESERVE = 8192;
    /**
     * Inset, in PDF units, between the widget's edges and the areas drawn inside it.
     */
    private static final float MARGIN = 2f;

    /**
     * One signature to write: a new field on a page, or an existing blank field by name.
     */
    private record Target(int page, Rectangle rect, String fieldName) {}

    /**
     * Signs the document once for every rectangle the placement names.
     *
     * @param pdfBytes   the PDF to sign
     * @param parameters key, chain and signature metadata
     * @param appearance how the signatures look; null means the default appearance
     * @param placement  where the signatures go
     * @return the signed PDF, the number of signatures written and any warnings
     * @throws IllegalArgumentException for bad arguments, a page outside the document, text found
     *                                  nowhere, or an unknown or already signed field
     * @throws SigningException         if the signature cannot be computed or written
     */
    public SignatureResult sign(byte[] pdfBytes, SigningParameters parameters,
                                SignatureAppearance appearance, SignaturePlacement placement) {
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("PDF bytes must not be null or empty");
        }
        if (parameters == null) {
            throw new IllegalArgumentException("Signing parameters must not be null");
        }
        if (placement == null) {
            throw new IllegalArgumentException("Signature placement must not be null");
        }
        SignatureAppearance look = appearance != null ? appearance : SignatureAppearance.defaultAppearance();

        // resolveTargets appends a warning for each page where text search found nothing, and the
        // result gets an unmodifiable copy.
        List<String> warnings = new ArrayList<>();
        // Every target is resolved before anything is signed, so a missing page, text or field
        // fails before any bytes are written.
        List<Target> targets = resolveTargets(pdfBytes, parameters.userPassword(), placement, warnings);

        // Each pass signs the output of the previous one, which keeps the earlier signatures
        // inside the new update's byte ranges.
        byte[] current = pdfBytes;
        for (int i = 0; i < targets.size(); i++) {
            // The index and total let only the first pass encrypt the file or set a certification
            // level.
            current = signOnce(current, parameters, look, targets.get(i), i, targets.size());
        }
        LOG.info("Wrote {} signature(s)", targets.size());
        return new SignatureResult(current, targets.size(), List.copyOf(warnings));
    }

    /**
     * Uses a reader of its own, closed in the finally block, only for page sizes and field lookup;
     * the signing passes open fresh readers.
     */
    private List<Target> resolveTargets(byte[] pdfBytes, String password, SignaturePlacement placement,
                                        List<String> warnings) {
        PdfReader reader;
        try {
            reader = open(pdfBytes, password);
        } catch (IOException e) {
            throw new SigningException("Failed to read PDF document", e);
        }
        try {
            List<Target> targets = new ArrayList<>();
            switch (placement) {
                case SignaturePlacement.CoordinatePlacement p -> {
                    // A null or empty page list means every page.
                    for (int page : pagesOrAll(reader, p.pages())) {
                        targets.add(new Target(page, toPdfRect(reader, page, p.x(), p.y(), p.width(), p.height()), null));
                    }
                }
                case SignaturePlacement.PositionListPlacement p -> {
                    for (SignaturePlacement.PositionListPlacement.Position pos : p.positions()) {
                        // Each position names its own page, so each one is checked separately.
                        checkPage(reader, pos.page());
                        targets.add(new Target(pos.page(),
                                toPdfRect(reader, pos.page(), pos.x(), pos.y(), pos.width(), pos.height()), null));
                    }
                }
                case SignaturePlacement.TextPlacement p -> {
                    if (p.searchText() == null || p.searchText().isBlank()) {
                        throw new IllegalArgumentException("Search text must not be null or blank");
                    }
                    for (int page : pagesOrAll(reader, p.pages())) {
                        // The search runs on the original bytes with the same page number, not on
                        // this reader.
                        List<TextLocation> found = TextLocator.findText(pdfBytes, p.searchText(), page);
                        if (found.isEmpty()) {
                            // A page without a match only warns; the search fails only when no
                            // page matches, as checked below.
                            warnings.add("Text '" + p.searchText() + "' not found on page " + page);
                        }
                        for (TextLocation loc : found) {
                            // y is the text's baseline from the top of the page.
                            float top = p.position() == TextSearchPosition.ABOVE
                                    ? loc.y() - p.gap() - p.height()
                                    : loc.y() + p.gap();
                            targets.add(new Target(page,
                                    toPdfRect(reader, page, loc.x() + p.offsetX(), top, p.width(), p.height()), null));
                        }
                    }
                    if (targets.isEmpty()) {
                        throw new IllegalArgumentException("Text not found in document: " + p.searchText());
                    }
                }
                case SignaturePlacement.FieldPlacement p -> {
                    AcroFields fields = reader.getAcroFields();
                    // Checking signed names first gives an already signed field its own message
                    // instead of "not found".
                    if (fields.getSignedFieldNames().contains(p.fieldName())) {
                        throw new IllegalArgumentException("Signature field is already signed: " + p.fieldName());
                    }
                    if (!fields.getFieldNamesWithBlankSignatures().contains(p.fieldName())) {
                        throw new IllegalArgumentException("Blank signature field not found: " + p.fieldName());
                    }
                    // Page 0 and a null rectangle, because the existing field supplies its own
                    // location; signOnce selects it by name.
                    targets.add(new Target(0, null, p.fieldName()));
                }
            }
            // Catches, for example, a position list with no positions.
            if (targets.isEmpty()) {
                throw new IllegalArgumentException("Placement names no signature position");
            }
            return targets;
        } finally {
            reader.close();
        }
    }

    /**
     * Given pages are checked and kept in their given order, duplicates included, so a page listed
     * twice gets two signatures.
     */
    private static List<Integer> pagesOrAll(PdfReader reader, List<Integer> pages) {
        List<Integer> result = new ArrayList<>();
        if (pages == null || pages.isEmpty()) {
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                result.add(i);
            }
            return result;
        }
        for (int page : pages) {
            checkPage(reader, page);
            result.add(page);
        }
        return result;
    }

    /**
     * Pages are numbered from 1.
     */
    private static void checkPage(PdfReader reader, int page) {
        if (page < 1 || page > reader.getNumberOfPages()) {
            throw new IllegalArgumentException("Page " + page + " does not exist (document has "
                    + reader.getNumberOfPages() + " pages)");
        }
    }

    /**
     * Turns a top-left based box into PDF space, whose origin is the bottom-left corner.
     */
    private static Rectangle toPdfRect(PdfReader reader, int page, float x, float y, float width, float height) {
        float pageHeight = reader.getPageSize(page).getHeight();
        // Example: page height 842, y 100, height 50 gives lly 692, so the box runs from 692 to
        // 742.
        float lly = pageHeight - y - height;
        return new Rectangle(x, lly, x + width, lly + height);
    }

    private byte[] signOnce(byte[] pdfBytes, SigningParameters params, SignatureAppearance look,
                            Target target, int index, int total) {
        String password = params.userPassword();
        try {
            // Later passes reopen with the same password. That works because the first pass set it
            // as the owner password.
            PdfReader reader = open(pdfBytes, password);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encryption needs a full rewrite, so it is set while the first signature is written;
            // every later signature is appended to the encrypted file.
            boolean encryptNow = index == 0 && password != null && !password.isEmpty() && !reader.isEncrypted();
            // The last argument is the append flag. It is false only on an encrypting pass, which
            // rewrites the whole file.
            PdfStamper stamper = PdfStamper.createSignature(reader, out, null, null, !encryptNow);
            if (encryptNow) {
                // The owner password is the user password, so the signer can reopen the document
                // for the signatures that follow.
                byte[] pw = password.getBytes(StandardCharsets.UTF_8);
                // AES-128, with printing as the only permission granted.
                stamper.setEncryption(pw, pw, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
            }

            Certificate[] chain = params.certificateChain();
            // The first certificate of the chain is taken as the signer's.
            X509Certificate signerCert = (X509Certificate) chain[0];
            // The same Calendar feeds /M, the appearance text and the CMS signing time, so all
            // three show the same moment.
            Calendar signDate = Calendar.getInstance();

            PdfSignatureAppearance sap = stamper.getSignatureAppearance();
            sap.setSignDate(signDate);
            if (target.fieldName() != null) {
                sap.setVisibleSignature(target.fieldName());
            } else {
                sap.setVisibleSignature(target.rect(), target.page(), null);
            }
            // Certification is applied only on the first pass, never on later ones.
            if (params.lockAfterSigning() && index == 0) {
                // A certification signature must come first. When this call writes more
                // signatures, form filling and signing stay allowed so that they remain valid.
                sap.setCertificationLevel(total > 1
                        ? PdfSignatureAppearance.CERTIFIED_FORM_FILLING
                        : PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
            }
            // The validity-status layers are left out unless the appearance asks for the validity
            // icon.
            sap.setAcro6Layers(!look.showValidityIcon());
            drawAppearance(sap, look, params, signerCert, signDate);

            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            dic.setDate(new PdfDate(signDate));
            // /Name always comes from the certificate's common name, even when the appearance
            // gives another signer name.
            dic.setName(CertificateUtils.extractCommonName(signerCert));
            if (params.reason() != null) dic.setReason(params.reason());
            if (params.location() != null) dic.setLocation(params.location());
            if (params.contactInfo() != null) dic.setContact(params.contactInfo());
            sap.setCryptoDictionary(dic);

            // Example: a chain of 1500 and 1200 DER bytes reserves 8192 + 2700 = 10892 bytes.
            int reserved = SIGNATURE_RESERVE + encodedLength(chain);
            Map<PdfName, Integer> exclusions = new HashMap<>();
            // The gap is measured in hex characters: two per byte plus the angle brackets, here
            // 10892 * 2 + 2 = 21786.
            exclusions.put(PdfName.CONTENTS, reserved * 2 + 2);
            // preClose lays out the file with the gap in place; getRangeStream then yields every
            // byte except that gap.
            sap.preClose(exclusions);

            // The digest is computed here, never by the signing provider: the Windows store's
            // provider offers signatures but no message digests.
            byte[] hash = digest(sap.getRangeStream(), params.digestAlgorithm().algorithmName());
            // Built with no CRLs, and without embedding the signed data, as the detached filter
            // requires.
            PdfPKCS7 pkcs7 = new PdfPKCS7(params.privateKey(), chain, null,
                    params.digestAlgorithm().algorithmName(), params.providerName(), false);
            // The authenticated attributes carry the document hash and signing date. Those
            // attribute bytes, not the document, are what the private key signs.
            byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, signDate, null);
            pkcs7.update(attributes, 0, attributes.length);
            // No timestamp token or OCSP response is embedded, so the signing time comes only from
            // the local clock.
            byte[] encoded = pkcs7.getEncodedPKCS7(hash, signDate, null, null);
            // An oversized encoding fails here instead of being cut off to fit the gap.
            if (encoded.length > reserved) {
                throw new SigningException("Signature of " + encoded.length
                        + " bytes does not fit the " + reserved + " bytes reserved");
            }
            // The unused tail stays zero, so /Contents always fills the reserved length exactly.
            byte[] padded = new byte[reserved];
            System.arraycopy(encoded, 0, padded, 0, encoded.length);
            PdfDictionary update = new PdfDictionary();
            update.put(PdfName.CONTENTS, new PdfString(padded).setHexWriting(true));
            // close writes the padded signature into the gap and finishes the incremental update
            // in out.
            sap.close(update);
            reader.close();
            return out.toByteArray();
        } catch (SigningException | IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new SigningException("Failed to sign PDF: " + e.getMessage(), e);
        }
    }

    /**
     * A password, when given, opens a document that is already encrypted; others open as usual.
     */
    private static PdfReader open(byte[] pdfBytes, String password) throws IOException {
        // A null or empty password opens without one.
        return password == null || password.isEmpty()
                ? new PdfReader(pdfBytes)
                : new PdfReader(pdfBytes, password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Total DER size of the whole chain, since the CMS embeds every certificate.
     */
    private static int encodedLength(Certificate[] chain) throws CertificateEncodingException {
        int length = 0;
        for (Certificate cert : chain) {
            length += cert.getEncoded().length;
        }
        return length;
    }

    /**
     * Reads the range stream in 8 KB chunks and closes it once read to the end.
     */
    private static byte[] digest(InputStream range, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try (InputStream in = range) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    // ── Appearance ──────────────────────────────────────────────────────────────

    /**
     * Draws layer 2 of the widget: the image and the description as the render mode places them.
     */
    private void drawAppearance(PdfSignatureAppearance sap, SignatureAppearance look, SigningParameters params,
                                X509Certificate signerCert, Calendar signDate) throws Exception {
        // Everything is drawn on layer 2 at widget-local coordinates, with the origin at the box's
        // bottom-left corner.
        PdfTemplate n2 = sap.getLayer(2);
        Rectangle box = sap.getRect();
        float w = box.getWidth();
        float h = box.getHeight();
        // A blank or missing name falls back to the certificate's common name.
        String signerName = look.signerName() != null && !look.signerName().isBlank()
                ? look.signerName() : CertificateUtils.extractCommonName(signerCert);
        String description = describe(look, params, signerName, signDate);
        Image image = look.imageBytes() != null ? Image.getInstance(look.imageBytes()) : null;
        // Without an image, every mode shows the description over the whole box.
        RenderMode mode = image == null && look.renderMode() != RenderMode.NAME_AND_DESCRIPTION
                ? RenderMode.DESCRIPTION : look.renderMode();

        // By default the text takes the whole box less the margin; the cases below can narrow it.
        Rectangle textRect = new Rectangle(MARGIN, MARGIN, w - MARGIN, h - MARGIN);
        switch (mode) {
            case IMAGE -> {
                placeImage(n2, image, new Rectangle(0, 0, w, h));
                // IMAGE returns early, so no description is written.
                return;
            }
            case IMAGE_AND_DESCRIPTION -> {
                // Example: width 200 and ratio 0.4 give a split at 80. The image gets 2 to 78 and
                // the text 82 to 198.
                float split = w * look.imageToTextRatio();
                placeImage(n2, image, new Rectangle(MARGIN, MARGIN, split - MARGIN, h - MARGIN));
                textRect = new Rectangle(split + MARGIN, MARGIN, w - MARGIN, h - MARGIN);
            }
            case BACKGROUND_IMAGE_AND_DESCRIPTION -> {
                // The background is stretched to the box, not fitted, and the description is then
                // drawn over it across the full text area.
                image.scaleAbsolute(w, h);
                image.setAbsolutePosition(0, 0);
                n2.addImage(image);
            }
            case NAME_AND_DESCRIPTION -> {
                // The name fills the left half at font size 0, which fits it to that half.
                Rectangle nameRect = new Rectangle(MARGIN, MARGIN, w / 2 - MARGIN, h - MARGIN);
                writeText(n2, signerName, nameRect, 0, look.fontFamily());
                textRect = new Rectangle(w / 2 + MARGIN, MARGIN, w - MARGIN, h - MARGIN);
            }
            // DESCRIPTION leaves textRect as the whole inset box.
            default -> {
            }
        }
        writeText(n2, description, textRect, look.layer2FontSize(), look.fontFamily());
    }

    /**
     * Builds the lines in a fixed order: signer line, date, reason, location, extra text. Any that
     * are off, null or blank are left out.
     */
    private static String describe(SignatureAppearance look, SigningParameters params, String signerName,
                                   Calendar signDate) {
        List<String> lines = new ArrayList<>();
        switch (look.signerNameDisplay()) {
            case NAME_ONLY -> lines.add(signerName);
            case SIGNED_BY_WITH_NAME -> lines.add("Digitally signed by " + signerName);
            case SIGNED_BY_NAME -> lines.add("Signed by: " + signerName);
            case NONE -> {
            }
        }
        if (look.showTimestamp()) {
            // Formats in the JVM's default time zone and locale.
            lines.add("Date: " + new SimpleDateFormat(look.timestampFormat()).format(signDate.getTime()));
        }
        if (params.reason() != null && !params.reason().isBlank()) lines.add("Reason: " + params.reason());
        if (params.location() != null && !params.location().isBlank()) lines.add("Location: " + params.location());
        if (look.additionalText() != null && !look.additionalText().isBlank()) lines.add(look.additionalText());
        return String.join("\n", lines);
    }

    /**
     * scaleToFit keeps the aspect ratio, and the image is centred on the leftover space. Example:
     * area width 100, scaled width 60, so the image starts 20 units in.
     */
    private static void placeImage(PdfTemplate t, Image image, Rectangle area) throws Exception {
        image.scaleToFit(area.getWidth(), area.getHeight());
        image.setAbsolutePosition(area.getLeft() + (area.getWidth() - image.getScaledWidth()) / 2,
                area.getBottom() + (area.getHeight() - image.getScaledHeight()) / 2);
        t.addImage(image);
    }

    /**
     * A font size of 0 fits the text to the box.
     */
    private static void writeText(PdfTemplate t, String text, Rectangle area, float fontSize, String fontFamily)
            throws Exception {
        // Empty text, such as NONE with every other line left out, draws nothing.
        if (text.isEmpty()) {
            return;
        }
        BaseFont bf = FormCreator.resolveFont(fontFamily);
        // Falls back to Helvetica with CP1252 when FormCreator.resolveFont gives nothing.
        Font font = new Font(bf != null ? bf : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false));
        // At size 0, fitText measures against a rectangle of the area's size placed at the origin.
        float size = fontSize > 0 ? fontSize
                : PdfSignatureAppearance.fitText(font, text,
                        new Rectangle(area.getWidth(), area.getHeight()), 0, PdfWriter.RUN_DIRECTION_DEFAULT);
        font.setSize(size);
        ColumnText ct = new ColumnText(t);
        // The leading equals the font size, and the column is clipped to the area's bounds.
        ct.setSimpleColumn(new Phrase(text, font), area.getLeft(), area.getBottom(),
                area.getRight(), area.getTop(), size, Element.ALIGN_LEFT);
        ct.go();
    }
}
