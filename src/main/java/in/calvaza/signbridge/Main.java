/*
 * Runs a request loop that reads one JSON object per line from standard input, looks up a handler
 * by the request's "command" string and writes exactly one JSON response line per handled request
 * to standard output. Before reading, it registers the BouncyCastle provider, initializes
 * ForegroundHelper and prints a ready line, so the caller knows when it may start sending. Each
 * response echoes the request's id when one was given, with "ok" true plus "result", or "ok" false
 * plus "error". The loop ends on a "shutdown" command or at end of input.
 */
package in.calvaza.signbridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.signbridge.handlers.CommandHandler;
import in.calvaza.signbridge.handlers.DebugCertHandler;
import in.calvaza.signbridge.handlers.EmbedLtvHandler;
import in.calvaza.signbridge.handlers.ForegroundHelper;
import in.calvaza.signbridge.handlers.FormCreateFieldsHandler;
import in.calvaza.signbridge.handlers.FormFillHandler;
import in.calvaza.signbridge.handlers.FormFlattenHandler;
import in.calvaza.signbridge.handlers.FormReadHandler;
import in.calvaza.signbridge.handlers.GetBlankFieldsHandler;
import in.calvaza.signbridge.handlers.ListCertificatesHandler;
import in.calvaza.signbridge.handlers.LoadCertificateHandler;
import in.calvaza.signbridge.handlers.PageCountHandler;
import in.calvaza.signbridge.handlers.PageInfoHandler;
import in.calvaza.signbridge.handlers.PingHandler;
import in.calvaza.signbridge.handlers.ResolvePkcs11Handler;
import in.calvaza.signbridge.handlers.SignHandler;
import in.calvaza.signbridge.handlers.StampImageHandler;
import in.calvaza.signbridge.handlers.VerifyHandler;
import in.calvaza.signbridge.handlers.VerifyPinHandler;
import in.calvaza.signbridge.handlers.WatermarkHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SignBridge - headless Java process for PDF signing.
 *
 * Communicates via stdin/stdout JSON lines:
 *   Request:  {"id": "...", "command": "sign", "params": {...}}
 *   Response: {"id": "...", "ok": true, "result": {...}}
 */
public class Main {
    /**
     * One mapper parses every request, builds every response and is passed to each handler.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Maps each wire command name to its handler; it is filled once in the static block and only
     * read afterwards. "shutdown" is not registered here because the loop handles it directly.
     */
    private static final Map<String, CommandHandler> HANDLERS = new HashMap<>();

    static {
        // Each handler is a single instance reused for every request with that command, so any
        // state a handler keeps carries over between calls.
        HANDLERS.put("ping", new PingHandler());
        HANDLERS.put("sign", new SignHandler());
        HANDLERS.put("verify", new VerifyHandler());
        HANDLERS.put("get_page_info", new PageInfoHandler());
        HANDLERS.put("get_page_count", new PageCountHandler());
        HANDLERS.put("watermark", new WatermarkHandler());
        HANDLERS.put("form_read", new FormReadHandler());
        HANDLERS.put("form_fill", new FormFillHandler());
        HANDLERS.put("form_create_fields", new FormCreateFieldsHandler());
        HANDLERS.put("form_flatten", new FormFlattenHandler());
        HANDLERS.put("load_certificate", new LoadCertificateHandler());
        HANDLERS.put("embed_ltv", new EmbedLtvHandler());
        HANDLERS.put("get_blank_fields", new GetBlankFieldsHandler());
        HANDLERS.put("stamp_image", new StampImageHandler());
        HANDLERS.put("list_certificates", new ListCertificatesHandler());
        HANDLERS.put("verify_pin", new VerifyPinHandler());
        HANDLERS.put("debug_certs", new DebugCertHandler());
        HANDLERS.put("resolve_pkcs11", new ResolvePkcs11Handler());
    }

    public static void main(String[] args) {
        // Register BouncyCastle as JCE provider immediately
        Security.addProvider(new BouncyCastleProvider());

        // Pre-initialize foreground helper
        ForegroundHelper.initialize();

        // Decodes stdin as UTF-8 whatever the platform default is, so non-ASCII JSON text arrives
        // intact.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Auto-flush makes each println reach the caller at once, which matters because the caller
        // waits for each response line before continuing.
        PrintWriter writer = new PrintWriter(System.out, true, StandardCharsets.UTF_8);

        // Signal ready
        writer.println(MAPPER.createObjectNode()
                .put("status", "ready")
                .put("version", "1.0.2")
                .toString());

        String line;
        // If reading stdin itself fails, the outer catch ends the loop silently, with no response
        // sent.
        try {
            // readLine returns null once input closes, which ends the loop so main returns.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines are skipped and get no response.
                if (line.isEmpty()) continue;

                // Declared outside the inner try so the catch block can echo it; it stays null
                // when the line is not valid JSON, and that error response then has no id.
                String requestId = null;
                try {
                    JsonNode request = MAPPER.readTree(line);
                    // The id is read as text, so a numeric id 7 is echoed back as the string "7".
                    requestId = request.has("id") ? request.get("id").asText() : null;
                    // A missing command becomes "", which finds no handler and yields "Unknown
                    // command: ".
                    String command = request.has("command") ? request.get("command").asText() : "";
                    // When "params" is absent, handlers get an empty object instead of null.
                    JsonNode params = request.has("params") ? request.get("params") : MAPPER.createObjectNode();

                    // The confirmation is written before the break so the caller sees it before
                    // the process stops reading.
                    if ("shutdown".equals(command)) {
                        writer.println(successResponse(requestId, MAPPER.createObjectNode()
                                .put("message", "shutting down")));
                        break;
                    }

                    CommandHandler handler = HANDLERS.get(command);
                    if (handler == null) {
                        writer.println(errorResponse(requestId, "Unknown command: " + command));
                        continue;
                    }

                    // Any exception a handler throws is caught below and turned into an error
                    // response, and the loop goes on serving later requests.
                    JsonNode result = handler.handle(params, MAPPER);
                    writer.println(successResponse(requestId, result));

                } catch (Exception e) {
                    // The error text is the exception's simple class name plus its message, e.g.
                    // "IllegalArgumentException: Either 'filePath' or 'pdfBase64' is required".
                    writer.println(errorResponse(requestId,
                            e.getClass().getSimpleName() + ": " + e.getMessage()));
                }
            }
        } catch (Exception e) {
            // Stdin closed or pipe broken - exit
        }
    }

    /**
     * The "id" key is left out entirely when there is no id, rather than written as null.
     */
    private static String successResponse(String id, JsonNode result) {
        ObjectNode resp = MAPPER.createObjectNode();
        if (id != null) resp.put("id", id);
        resp.put("ok", true);
        resp.set("result", result);
        return resp.toString();
    }

    /**
     * Uses the same envelope as successResponse, but with "ok" false and a plain error string in
     * place of a result.
     */
    private static String errorResponse(String id, String error) {
        ObjectNode resp = MAPPER.createObjectNode();
        if (id != null) resp.put("id", id);
        resp.put("ok", false);
        resp.put("error", error);
        return resp.toString();
    }
}
