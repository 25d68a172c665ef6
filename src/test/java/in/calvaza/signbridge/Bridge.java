package in.calvaza.signbridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives SignBridge as its users do: JSON lines in on stdin, JSON lines out on stdout.
 */
final class Bridge {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private Bridge() {}

    /** A request line; params are given as alternating keys and values. */
    static String request(String command, Object... params) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1] instanceof Path path ? path.toString() : params[i + 1]);
        }
        try {
            return MAPPER.writeValueAsString(Map.of("id", command, "command", command, "params", p));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs Main in this JVM on the given lines and returns every line it printed. */
    static synchronized List<JsonNode> run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return parse(captured.toString(StandardCharsets.UTF_8));
    }

    /** Sends one request and returns its answer, checked to be ok. */
    static JsonNode ok(String line) {
        JsonNode answer = run(line).get(1);
        if (!answer.path("ok").asBoolean()) {
            throw new AssertionError("request failed: " + answer);
        }
        return answer.get("result");
    }

    /** Sends one request and returns its error text, checked to be an error. */
    static String error(String line) {
        JsonNode answer = run(line).get(1);
        if (answer.path("ok").asBoolean()) {
            throw new AssertionError("request succeeded: " + answer);
        }
        return answer.get("error").asText();
    }

    /** Runs SignBridge as its own process, with extra JVM options and environment. */
    static List<JsonNode> runProcess(List<String> jvmOptions, Map<String, String> env, String... lines) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Main.class.getName());
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().putAll(env);
        Process p = pb.start();
        p.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return parse(output);
    }

    private static List<JsonNode> parse(String output) {
        List<JsonNode> result = new ArrayList<>();
        try {
            for (String line : output.split("\n")) {
                if (!line.isBlank()) result.add(MAPPER.readTree(line));
            }
        } catch (Exception e) {
            throw new AssertionError("stdout carried a non-JSON line: " + output, e);
        }
        return result;
    }
}
