package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import in.calvaza.signbridge.handlers.CertUtil;
import in.calvaza.signbridge.handlers.Pkcs11Helper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 21 and 27: a SoftHSM2 token stands for the device, kept where SOFTHSM2_CONF (set by the
 * build) points, and a folder given as SystemRoot holds its library under a Windows name.
 */
class Pkcs11Test {

    static final Path HSM = Path.of(System.getenv("SOFTHSM2_CONF")).getParent();
    static Path systemRoot;
    static Path library;
    static Fixtures.Credential onToken;

    @BeforeAll
    static void makeToken() throws Exception {
        Path softhsm = List.of("/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so",
                "/usr/lib/aarch64-linux-gnu/softhsm/libsofthsm2.so").stream().map(Path::of)
                .filter(Files::exists).findFirst().orElseThrow(() -> new AssertionError("softhsm2 is not installed"));
        if (Files.exists(HSM)) {
            try (var files = Files.walk(HSM)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(HSM.resolve("tokens"));
        Files.writeString(HSM.resolve("softhsm2.conf"),
                "directories.tokendir = " + HSM.resolve("tokens") + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        systemRoot = Files.createDirectories(HSM.resolve("root/System32")).getParent();
        // A copy, not a symbolic link: the file-system scan looks at regular files only.
        library = Files.copy(softhsm, systemRoot.resolve("System32/eTPKCS11.dll"));

        onToken = Fixtures.selfSigned("Token Holder");
        Path key = Files.writeString(HSM.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(onToken.key().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Path cert = Files.write(HSM.resolve("cert.der"), onToken.cert().getEncoded());
        run("softhsm2-util", "--init-token", "--free", "--label", "signbridge", "--pin", "1234", "--so-pin", "5678");
        run("softhsm2-util", "--import", key.toString(), "--token", "signbridge", "--label", "holder", "--id", "01",
                "--pin", "1234");
        run("pkcs11-tool", "--module", library.toString(), "--token-label", "signbridge", "--login", "--pin", "1234",
                "--write-object", cert.toString(), "--type", "cert", "--id", "01", "--label", "holder");
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + out);
    }

    @Test
    void resolvePkcs11FindsTheTokenLibrary() throws Exception {
        String thumbprint = CertUtil.getThumbprint(onToken.cert());
        List<JsonNode> out = Bridge.runProcess(List.of(), Map.of("SystemRoot", systemRoot.toString()),
                request("resolve_pkcs11", "providerName", "SafeNet eToken"),
                request("resolve_pkcs11", "providerName", "Acme Unknown Token CSP"),
                request("resolve_pkcs11", "providerName", "Microsoft Smart Card Key Storage Provider",
                        "thumbprint", thumbprint));
        for (int i = 1; i <= 3; i++) {
            JsonNode result = out.get(i).get("result");
            assertTrue(result.get("resolved").asBoolean(), result.toString());
            assertEquals(library.toString(), result.get("library").asText());
        }
        assertEquals(thumbprint, out.get(3).get("result").get("thumbprint").asText());

        Path empty = Files.createDirectories(HSM.resolve("empty/System32")).getParent();
        JsonNode none = Bridge.runProcess(List.of(), Map.of("SystemRoot", empty.toString()),
                request("resolve_pkcs11", "providerName", "SafeNet eToken", "thumbprint", "AB12")).get(1).get("result");
        assertEquals("{\"resolved\":false,\"providerName\":\"SafeNet eToken\",\"thumbprint\":\"AB12\"}", none.toString());
    }

    @Test
    void pinChecksAndSigningCredentialsOnTheToken() throws Exception {
        String thumbprint = CertUtil.getThumbprint(onToken.cert());
        String lib = library.toString();
        // Each call checks its own PIN, though a PKCS#11 login would otherwise last for the process.
        for (int round = 0; round < 2; round++) {
            assertEquals(new Pkcs11Helper.VerifyResult(false, "Incorrect PIN"), Pkcs11Helper.verifyPin(lib, "0000", thumbprint));
            assertEquals(new Pkcs11Helper.VerifyResult(true, null), Pkcs11Helper.verifyPin(lib, "1234", thumbprint.toLowerCase()));
        }
        assertEquals(new Pkcs11Helper.VerifyResult(false, "Certificate not found on token"),
                Pkcs11Helper.verifyPin(lib, "1234", "00FF"));

        Pkcs11Helper.SigningCredentials creds = Pkcs11Helper.loadSigningCredentials(lib, "1234", thumbprint);
        try {
            assertEquals(onToken.cert(), creds.chain()[0]);
            Signature signer = Signature.getInstance("SHA256withRSA", creds.provider());
            signer.initSign(creds.privateKey());
            signer.update("token data".getBytes());
            byte[] signature = signer.sign();
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(onToken.cert().getPublicKey());
            check.update("token data".getBytes());
            assertTrue(check.verify(signature));
        } finally {
            Security.removeProvider(creds.provider().getName());
        }
    }
}
