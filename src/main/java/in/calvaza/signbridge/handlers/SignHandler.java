/*
 * Signs a PDF in one pass. It loads credentials either from a Windows store entry selected by
 * thumbprint or from a PKCS#12 file, then rebuilds them into fresh SigningParameters with request
 * overrides. It also builds an optional appearance and a required placement, and hands everything
 * to PdfSigner. The signed bytes go back through FileUtil.writePdfBytes, together with the
 * signature count and the signer's warnings. The private helpers translate JSON into pdfsignkit
 * model objects and share no state; enum names from the request are normalised by replacing
 * hyphens with underscores and upper-casing.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.model.DigestAlgorithm;
import in.calvaza.pdfsignkit.model.RenderMode;
import in.calvaza.pdfsignkit.model.SignatureAppearance;
import in.calvaza.pdfsignkit.model.SignaturePlacement;
import in.calvaza.pdfsignkit.model.SignatureResult;
import in.calvaza.pdfsignkit.model.SignerNameDisplay;
import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.model.TextSearchPosition;
import in.calvaza.pdfsignkit.sign.CertificateUtils;
import in.calvaza.pdfsignkit.sign.PdfSigner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Signs a PDF using PdfSigner.
 * Supports both certificate store (thumbprint) and PKCS#12 file signing.
 */
public class SignHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        byte[] pdfBytes = FileUtil.readPdfBytes(params);

        // Load signing credentials
        SigningParameters credentials;
        // A non-empty certificateThumbprint takes precedence. An empty one falls through to
        // certPath, and with neither the handler throws IllegalArgumentException before any
        // signing work.
        if (params.has("certificateThumbprint") && !params.get("certificateThumbprint").asText().isEmpty()) {
            String thumbprint = params.get("certificateThumbprint").asText();
            credentials = loadFromWindowsStore(thumbprint);
        } else if (params.has("certPath")) {
            String certPath = params.get("certPath").asText();
            String certPassword = params.has("certPassword") ? params.get("certPassword").asText() : "";
            credentials = CertificateUtils.loadFromPkcs12(Path.of(certPath), certPassword.toCharArray());
        } else {
            throw new IllegalArgumentException("Either certificateThumbprint or certPath must be provided");
        }

        // Apply signing config from params to the credentials
        SigningParameters signingParameters = buildSigningParameters(params, credentials);
        // An absent or JSON-null appearance member yields a null appearance, which is passed to
        // PdfSigner as is.
        SignatureAppearance appearance = buildAppearance(params.get("appearance"));

        // Logs only the provider name, the private key's class name and the chain length; a null
        // key or chain prints as null or 0 rather than throwing.
        System.err.println("[SignHandler] Signing with provider=" + signingParameters.providerName() +
                          " keyType=" + (signingParameters.privateKey() != null ? signingParameters.privateKey().getClass().getName() : "null") +
                          " chainLength=" + (signingParameters.certificateChain() != null ? signingParameters.certificateChain().length : 0));

        // Bring the application to the foreground right before signing.
        ForegroundHelper.bringToForeground();

        // Sign
        PdfSigner pdfSigner = new PdfSigner();
        SignatureResult signatureResult;
        // Placement is parsed inside the try, so a missing or unknown placement is logged by the
        // catch block just like a signing failure. Credential and appearance errors happen earlier
        // and are not logged here.
        try {
            SignaturePlacement placement = buildPlacement(params.get("placement"));
            signatureResult = pdfSigner.sign(pdfBytes, signingParameters, appearance, placement);
        } catch (Exception e) {
            System.err.println("[SignHandler] PdfSigner.sign() FAILED: " + e.getClass().getName() + ": " + e.getMessage());
            // Walks the whole cause chain so that nested causes from the signing library also
            // reach the log.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.err.println("[SignHandler]   caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
            }
            // The original exception is rethrown unchanged, leaving error reporting to the caller
            // of handle.
            throw e;
        }

        // Build response
        ObjectNode response = mapper.createObjectNode();
        // The response key depends only on whether outputPath was in the request: the string
        // returned by writePdfBytes goes under outputPath when it was, otherwise under pdfBase64.
        String written = FileUtil.writePdfBytes(signatureResult.pdfBytes(), params);
        if (params.has("outputPath")) {
            response.put("outputPath", written);
        } else {
            response.put("pdfBase64", written);
        }
        response.put("signatureCount", signatureResult.signatureCount());

        ArrayNode warnings = mapper.createArrayNode();
        for (String w : signatureResult.warnings()) {
            warnings.add(w);
        }
        response.set("warnings", warnings);

        return response;
    }

    /**
     * Builds fresh SigningParameters instead of changing the loaded credentials. Key and chain are
     * always copied, optional values from base are carried over only when non-blank or set, and
     * request params are applied afterwards so they win. Example: a base reason of 'Approved' with
     * a request reason of 'Reviewed' gives 'Reviewed'; with no reason in the request, 'Approved'
     * remains.
     */
    private SigningParameters buildSigningParameters(JsonNode params, SigningParameters base) {
        SigningParameters.Builder builder = SigningParameters.builder()
                .privateKey(base.privateKey())
                .certificateChain(base.certificateChain());

        if (base.providerName() != null && !base.providerName().isBlank()) {
            builder.providerName(base.providerName());
        }

        // Carry over values already present on the loaded credentials
        if (base.reason() != null && !base.reason().isBlank()) builder.reason(base.reason());
        if (base.location() != null && !base.location().isBlank()) builder.location(base.location());
        if (base.contactInfo() != null && !base.contactInfo().isBlank()) builder.contactInfo(base.contactInfo());
        if (base.lockAfterSigning()) builder.lockAfterSigning(true);
        if (base.userPassword() != null && !base.userPassword().isBlank()) builder.userPassword(base.userPassword());
        // A request digestAlgorithm replaces this value, because its setter runs later.
        if (base.digestAlgorithm() != null) builder.digestAlgorithm(base.digestAlgorithm());

        // Apply digestAlgorithm from params if provided
        if (params.has("digestAlgorithm") && !params.get("digestAlgorithm").asText().isBlank()) {
            // Normalises a name such as 'sha-256' to 'SHA_256' before the enum lookup. A name with
            // no matching constant makes valueOf throw IllegalArgumentException.
            builder.digestAlgorithm(DigestAlgorithm.valueOf(
                    params.get("digestAlgorithm").asText().replace("-", "_").toUpperCase()));
        }

        // Override with params if provided
        if (params.has("reason")) builder.reason(params.get("reason").asText());
        if (params.has("location")) builder.location(params.get("location").asText());
        // Only a true value is applied, so a request cannot switch off a lockAfterSigning that the
        // base credentials already enabled.
        if (params.has("lockAfterSigning") && params.get("lockAfterSigning").asBoolean()) {
            builder.lockAfterSigning(true);
        }
        // The user password is set only when usePassword is true and password is non-empty;
        // otherwise any base userPassword carried over above stays.
        if (params.has("usePassword") && params.get("usePassword").asBoolean()
                && params.has("password") && !params.get("password").asText().isEmpty()) {
            builder.userPassword(params.get("password").asText());
        }

        return builder.build();
    }

    /**
     * Returns null for an absent or JSON-null appearance. Otherwise every member is optional: when
     * it is missing, or blank for the text members checked for blankness, the builder keeps its
     * default.
     */
    private SignatureAppearance buildAppearance(JsonNode params) throws Exception {
        if (params == null || params.isNull()) return null;

        SignatureAppearance.Builder builder = SignatureAppearance.builder();

        // renderMode and signerNameDisplay use the same normalisation, so 'a-b' is looked up as
        // 'A_B'.
        if (params.has("renderMode") && !params.get("renderMode").asText().isBlank()) {
            builder.renderMode(RenderMode.valueOf(
                    params.get("renderMode").asText().replace('-', '_').toUpperCase()));
        }
        if (params.has("signerName")) builder.signerName(params.get("signerName").asText());
        if (params.has("signerNameDisplay") && !params.get("signerNameDisplay").asText().isBlank()) {
            builder.signerNameDisplay(SignerNameDisplay.valueOf(
                    params.get("signerNameDisplay").asText().replace('-', '_').toUpperCase()));
        }
        if (params.has("showTimestamp")) builder.showTimestamp(params.get("showTimestamp").asBoolean());
        if (params.has("timestampFormat") && !params.get("timestampFormat").asText().isBlank()) {
            builder.timestampFormat(params.get("timestampFormat").asText());
        }
        if (params.has("showValidityIcon")) builder.showValidityIcon(params.get("showValidityIcon").asBoolean());
        if (params.has("additionalText")) builder.additionalText(params.get("additionalText").asText());

        // Image: accept base64 or file path
        if (params.has("imageBase64") && !params.get("imageBase64").asText().isBlank()) {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which fails the
            // whole request.
            builder.imageBytes(Base64.getDecoder().decode(params.get("imageBase64").asText()));
        }
        // imagePath is applied after imageBase64, so when both are given the builder receives the
        // file's bytes last.
        if (params.has("imagePath") && !params.get("imagePath").asText().isBlank()) {
            builder.imageBytes(FileUtil.readFileBytes(params.get("imagePath").asText()));
        }
        if (params.has("imageToTextRatio")) {
            builder.imageToTextRatio((float) params.get("imageToTextRatio").asDouble());
        }
        if (params.has("fontFamily") && !params.get("fontFamily").asText().isBlank()) {
            builder.fontFamily(params.get("fontFamily").asText());
        }

        return builder.build();
    }

    /**
     * Translates the placement object according to its type member: 'coordinates', 'text' or
     * 'field'. Any other type throws IllegalArgumentException. A missing type member makes
     * params.get return null, so asText throws.
     */
    private SignaturePlacement buildPlacement(JsonNode params) {
        if (params == null || params.isNull()) {
            throw new IllegalArgumentException("placement is required");
        }

        String type = params.get("type").asText();
        return switch (type) {
            case "coordinates" -> {
                // Check for per-page positions array
                if (params.has("positions") && params.get("positions").isArray()
                        && !params.get("positions").isEmpty()) {
                    List<SignaturePlacement.PositionListPlacement.Position> positions = new ArrayList<>();
                    for (JsonNode pos : params.get("positions")) {
                        // Each entry needs page, x, y, width and height members, since get returns
                        // null for a missing one. The numbers given to asInt and asDouble are used
                        // only when a present value can't be converted, such as a non-numeric
                        // string.
                        positions.add(new SignaturePlacement.PositionListPlacement.Position(
                                pos.get("page").asInt(1),
                                (float) pos.get("x").asDouble(50),
                                (float) pos.get("y").asDouble(700),
                                (float) pos.get("width").asDouble(200),
                                (float) pos.get("height").asDouble(60)
                        ));
                    }
                    System.err.println("[SignHandler] Custom positions: " + positions.size() + " widget(s)");
                    yield new SignaturePlacement.PositionListPlacement(positions);
                }

                // Fallback: pages + single x, y, width, height
                List<Integer> pages = readPages(params);
                // These four values have no fallback: a non-numeric value converts to 0 and a
                // missing member throws.
                yield new SignaturePlacement.CoordinatePlacement(
                        pages,
                        (float) params.get("x").asDouble(),
                        (float) params.get("y").asDouble(),
                        (float) params.get("width").asDouble(),
                        (float) params.get("height").asDouble()
                );
            }
            case "text" -> {
                List<Integer> pages = readPages(params);
                // searchText is required. The defaults are position BELOW, gap 5, offsetX 0, width
                // 200 and height 60.
                yield new SignaturePlacement.TextPlacement(
                        params.get("searchText").asText(),
                        pages,
                        params.has("position") ? TextSearchPosition.valueOf(
                                params.get("position").asText().replace('-', '_').toUpperCase()) : TextSearchPosition.BELOW,
                        params.has("gap") ? (float) params.get("gap").asDouble() : 5f,
                        params.has("offsetX") ? (float) params.get("offsetX").asDouble() : 0f,
                        params.has("width") ? (float) params.get("width").asDouble() : 200f,
                        params.has("height") ? (float) params.get("height").asDouble() : 60f
                );
            }
            // fieldName is required, and no pages are read for this type.
            case "field" -> new SignaturePlacement.FieldPlacement(
                    params.get("fieldName").asText()
            );
            default -> throw new IllegalArgumentException("Unknown placement type: " + type);
        };
    }

    /**
     * Resolves the page list: a pages array wins, then a single page, and otherwise page 1 alone.
     * Example: pages [2,4] gives [2, 4], page 3 gives [3], and neither gives [1]. A scalar pages
     * value yields an empty list, because iterating a non-container node gives no elements.
     */
    private List<Integer> readPages(JsonNode params) {
        List<Integer> pages = new ArrayList<>();
        if (params.has("pages")) {
            for (JsonNode p : params.get("pages")) {
                pages.add(p.asInt());
            }
        } else if (params.has("page")) {
            pages.add(params.get("page").asInt());
        } else {
            pages.add(1);
        }
        return pages;
    }

    /**
     * Wraps the key and chain from WindowsMyHelper with the provider name fixed to SunMSCAPI.
     * Reason, location and the other options stay unset here and can only come from the request in
     * buildSigningParameters.
     */
    private SigningParameters loadFromWindowsStore(String thumbprint) throws Exception {
        WindowsMyHelper.WindowsCredentials creds = WindowsMyHelper.getCredentials(thumbprint);

        System.err.println("[SignHandler] Key obtained via SunMSCAPI, key type=" +
                creds.privateKey().getClass().getName());

        return SigningParameters.builder()
                .privateKey(creds.privateKey())
                .certificateChain(creds.chain())
                .providerName("SunMSCAPI")
                .build();
    }
}
