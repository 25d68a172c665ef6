/*
 * Moves PDF bytes between request params and memory: it reads from a file path or base64 text, and
 * writes to an output path or returns base64.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Utility to read PDF bytes from filePath or pdfBase64.
 */
public final class FileUtil {
    private FileUtil() {}

    public static byte[] readPdfBytes(JsonNode params) throws IOException {
        // When both keys are present, filePath wins and pdfBase64 is ignored.
        if (params.has("filePath")) {
            return Files.readAllBytes(Path.of(params.get("filePath").asText()));
        } else if (params.has("pdfBase64")) {
            // The basic decoder throws IllegalArgumentException for characters outside the base64
            // alphabet, including line breaks.
            return Base64.getDecoder().decode(params.get("pdfBase64").asText());
        }
        throw new IllegalArgumentException("Either 'filePath' or 'pdfBase64' is required");
    }

    /**
     * Write PDF bytes and return either the output file path or base64.
     */
    public static String writePdfBytes(byte[] pdfBytes, JsonNode params) throws IOException {
        if (params.has("outputPath")) {
            String outputPath = params.get("outputPath").asText();
            // Files.write creates the file or truncates an existing one before writing.
            Files.write(Path.of(outputPath), pdfBytes);
            return outputPath;
        } else {
            return Base64.getEncoder().encodeToString(pdfBytes);
        }
    }

    public static byte[] readFileBytes(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }
}
