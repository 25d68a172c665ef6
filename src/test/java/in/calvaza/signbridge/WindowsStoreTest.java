package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import in.calvaza.signbridge.handlers.CertUtil;
import in.calvaza.signbridge.handlers.Pkcs11Helper;
import in.calvaza.signbridge.handlers.WindowsMyHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MscapiStubProvider;

/** Jobs 17-20 and 27's native dialog: the Windows certificate store, on its stand-in. */
class WindowsStoreTest {

    @TempDir
    Path dir;
    Path store;
    Fixtures.Credential token;
    Fixtures.Credential software;

    @BeforeEach
    void makeStore() throws Exception {
        // Has the digitalSignature key usage and an EKU that list_certificates reports as Document
        // Signing.
        token = Fixtures.issue(null, "Token Signer", null, new KeyUsage(KeyUsage.digitalSignature),
                KeyPurposeId.getInstance(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.3.12")));
        software = Fixtures.selfSigned("Software Signer");
        // Four aliases with password pw: server has only the serverAuth EKU and encrypt only
        // keyEncipherment, and the listing is expected to leave both out.
        store = Fixtures.p12(dir.resolve("my.p12"), "pw", "token", token, "software", software,
                "server", Fixtures.issue(null, "Web Server", null, null, KeyPurposeId.id_kp_serverAuth),
                "encrypt", Fixtures.issue(null, "Encrypt Only", null, new KeyUsage(KeyUsage.keyEncipherment), null));
        // Provider names keyed by alias, which the listing reports as providerName; the test
        // expects requiresPin to be true for the token alias and false for the software one.
        Files.writeString(Path.of(store + ".providers"), """
                token = eToken Base Cryptographic Provider
                software = Microsoft Enhanced RSA and AES Cryptographic Provider
                """);
    }

    private List<JsonNode> signBridge(String... lines) throws Exception {
        return Bridge.runProcess(List.of("-Djava.security.properties=stubs/windows/java.security"),
                Map.of("WINDOWS_MY_STORE", store.toString(), "WINDOWS_MY_STOREPASS", "pw",
                        "PATH", Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH")),
                lines);
    }

    @Test
    void storeCommandsRunOnTheStandIn() throws Exception {
        String thumbprint = CertUtil.getThumbprint(token.cert());
        Path pdf = Fixtures.write(dir, "in.pdf", Fixtures.pdf(1));
        Path signed = dir.resolve("signed.pdf");
        // Index 0 of the output answers none of these requests, so the reply to request n sits at
        // index n, from 1 for list_certificates to 7 for verify.
        List<JsonNode> out = signBridge(
                request("list_certificates"),
                request("verify_pin", "thumbprint", thumbprint.toLowerCase()),
                request("verify_pin", "thumbprint", "00112233"),
                request("verify_pin"),
                request("debug_certs"),
                request("sign", "filePath", pdf, "outputPath", signed, "certificateThumbprint", thumbprint,
                        "placement", Map.of("type", "coordinates", "page", 1, "x", 10, "y", 10, "width", 150, "height", 50)),
                request("verify", "filePath", signed));

        JsonNode list = out.get(1).get("result");
        assertEquals(2, list.size(), list.toString());
        // The test does not rely on the listing's order, so the token entry is picked by
        // thumbprint and the software entry is the other one.
        JsonNode onToken = list.get(0).get("thumbprint").asText().equals(thumbprint) ? list.get(0) : list.get(1);
        JsonNode inSoftware = onToken == list.get(0) ? list.get(1) : list.get(0);
        assertEquals(thumbprint, onToken.get("thumbprint").asText());
        assertEquals("CN=Token Signer", onToken.get("subject").asText());
        assertEquals("[\"Document Signing\"]", onToken.get("certificateUsage").toString());
        assertEquals("eToken Base Cryptographic Provider", onToken.get("providerName").asText());
        assertTrue(onToken.get("requiresPin").asBoolean());
        assertEquals(CertUtil.getThumbprint(software.cert()), inSoftware.get("thumbprint").asText());
        assertEquals("Microsoft Enhanced RSA and AES Cryptographic Provider", inSoftware.get("providerName").asText());
        assertFalse(inSoftware.get("requiresPin").asBoolean());

        // The lower-cased thumbprint still matches, and the unknown and missing thumbprints give
        // error results rather than ending the run.
        assertEquals("{\"valid\":true}", out.get(2).get("result").toString());
        assertEquals("Certificate not found in Windows store with thumbprint: 00112233",
                out.get(3).get("result").get("error").asText());
        assertEquals("No thumbprint provided", out.get(4).get("result").get("error").asText());

        JsonNode debug = out.get(5).get("result");
        assertEquals(4, debug.size());
        assertEquals(MscapiStubProvider.CapiKey.class.getName(), debug.get(0).get("keyClass").asText());
        assertTrue(debug.get(0).get("fields").toString().contains("\"fieldName\":\"handles\""));

        assertEquals(1, out.get(6).get("result").get("signatureCount").asInt(), out.get(6).toString());
        JsonNode verify = out.get(7).get("result");
        assertTrue(verify.get("intact").asBoolean());
        assertEquals("Token Signer", verify.get("signatures").get(0).get("signerName").asText());
    }

    @Test
    void nativeDialogPinCheckFindsTheStoreKey() throws Exception {
        System.setProperty("windows.my.store", store.toString());
        System.setProperty("windows.my.storepass", "pw");
        Security.addProvider(new MscapiStubProvider());
        try {
            // The software key passes, while an unknown thumbprint gives an error result instead
            // of an exception.
            assertEquals(new Pkcs11Helper.VerifyResult(true, null),
                    Pkcs11Helper.verifyPinViaNativeDialog(CertUtil.getThumbprint(software.cert())));
            assertEquals(new Pkcs11Helper.VerifyResult(false, "Certificate not found in Windows store"),
                    Pkcs11Helper.verifyPinViaNativeDialog("ABCDEF"));

            Fixtures.Credential added = Fixtures.selfSigned("Added Later");
            String addedPrint = CertUtil.getThumbprint(added.cert());
            assertThrows(IllegalArgumentException.class, () -> WindowsMyHelper.getCredentials(addedPrint));
            // Only the file changes here, so getCredentials is expected to read the store again on
            // each call.
            Fixtures.p12(store, "pw", "token", token, "software", software, "added", added);
            assertEquals(added.cert(), WindowsMyHelper.getCredentials(addedPrint).chain()[0]);
        } finally {
            Security.removeProvider("SunMSCAPI");
            System.clearProperty("windows.my.store");
            System.clearProperty("windows.my.storepass");
        }
    }
}
