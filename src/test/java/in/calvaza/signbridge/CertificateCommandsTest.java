/*
 * Checks the load_certificate bridge command against a PKCS#12 file built on the fly. A leaf
 * issued by a test root is stored with its two-certificate chain, and the reported metadata is
 * compared with the generated certificate. A wrong password and a missing file must then fail with
 * their exact error texts.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.error;
import static in.calvaza.signbridge.Bridge.ok;
import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: PKCS#12 certificate metadata. */
class CertificateCommandsTest {

    @TempDir
    Path dir;

    @Test
    void loadCertificateReadsTheChainAndRefusesAWrongPassword() throws Exception {
        Fixtures.Credential ca = Fixtures.ca("Test Root");
        // The backslash escapes the comma inside the name, so the command must report the
        // unescaped common name "Rao, Asha".
        Fixtures.Credential leaf = Fixtures.issue(ca, "Rao\\, Asha", null, null, null);
        Path p12 = Fixtures.p12(dir.resolve("asha.p12"), "s3cret", "asha", leaf);

        JsonNode meta = ok(request("load_certificate", "certPath", p12, "certPassword", "s3cret"));
        assertEquals("Rao, Asha", meta.get("commonName").asText());
        assertEquals("CN=Test Root", meta.get("issuer").asText());
        assertEquals(leaf.cert().getSerialNumber().toString(), meta.get("serialNumber").asText());
        assertEquals(leaf.cert().getNotAfter().toInstant().toString(), meta.get("notAfter").asText());
        // Fixtures.issue stores the leaf followed by its issuer, so this key entry carries two
        // certificates.
        assertEquals(2, meta.get("chainLength").asInt());
        assertEquals("SHA256withRSA", meta.get("algorithm").asText());

        assertEquals("SigningException: Failed to load PKCS#12 key store — incorrect password or corrupted file",
                error(request("load_certificate", "certPath", p12, "certPassword", "wrong")));
        // The missing-file error text includes the full resolved path of the requested file.
        assertEquals("IllegalArgumentException: PFX file does not exist: " + dir.resolve("none.p12"),
                error(request("load_certificate", "certPath", dir.resolve("none.p12"))));
    }
}
