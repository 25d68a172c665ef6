/*
 * Tests long-term-validation features against local HTTP servers started once for the class. One
 * serves an empty CRL of a test CA at /ca.crl and answers 404 elsewhere; the other is a timestamp
 * authority stub. Signed PDFs come from the sign command, using a leaf whose CRL distribution
 * point names the CRL server. embed_ltv, LtvEmbedder, TimestampClient and OpenPDF's local TSA
 * client are then checked by parsing the /DSS dictionary, document timestamp fields and RFC 3161
 * tokens they produce. A per-test OCSP responder checks that each certificate is asked about with
 * its own issuer.
 */
package in.calvaza.signbridge;

import static in.calvaza.signbridge.Bridge.ok;
import static in.calvaza.signbridge.Bridge.request;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import in.calvaza.pdfsignkit.exception.TimestampException;
import in.calvaza.pdfsignkit.model.DigestAlgorithm;
import in.calvaza.pdfsignkit.sign.LtvEmbedder;
import in.calvaza.pdfsignkit.sign.TimestampClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.LtvTimestamp;
import org.openpdf.text.pdf.LtvVerification;
import org.openpdf.text.pdf.PdfArray;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;
import org.openpdf.text.pdf.TSAClientLocal;

import stubs.TsaStub;

/** Jobs 16 and 24-26: DSS data, document timestamps and timestamp tokens. */
class LtvTest {

    /**
     * Static so the servers and the CA made in startServers are shared by every test; the same CA
     * signs the served CRL.
     */
    static HttpServer crlServer;
    static HttpServer tsa;
    static String tsaUrl;
    static Fixtures.Credential ca;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServers() throws Exception {
        // Registers Bouncy Castle as a JCA provider for the whole JVM before any key, certificate
        // or digest work in these tests.
        Security.addProvider(new BouncyCastleProvider());
        ca = Fixtures.ca("LTV Test CA");
        byte[] crl = Fixtures.crl(ca);
        // Port 0 lets the system choose a free port, read back later through getAddress; the
        // server listens on loopback only.
        crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        crlServer.createContext("/", exchange -> {
            // Closing the exchange after each reply ends the request, including the 404 path.
            try (exchange) {
                if (exchange.getRequestURI().getPath().equals("/ca.crl")) {
                    exchange.sendResponseHeaders(200, crl.length);
                    exchange.getResponseBody().write(crl);
                } else {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        crlServer.start();
        tsa = TsaStub.start(0);
        // Built after start so the port the system chose is known.
        tsaUrl = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServers() {
        crlServer.stop(0);
        tsa.stop(0);
    }

    private Path signedPdf() throws Exception {
        // Putting this CRL address into the leaf lets embed_ltv fetch the CA's CRL from the local
        // server.
        String crlUrl = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ca.crl";
        return signedPdf(Fixtures.issue(ca, "Leaf Signer", crlUrl, null, null));
    }

    /** A one-page PDF signed by the given credential through the sign command. */
    private Path signedPdf(Fixtures.Credential signer) throws Exception {
        // Fixed file names in the per-test directory, so a second call in the same test overwrites
        // the first files.
        Path p12 = Fixtures.p12(dir.resolve("leaf.p12"), "pw", "leaf", signer);
        Path pdf = Fixtures.write(dir, "in.pdf", Fixtures.pdf(1));
        Path signed = dir.resolve("signed.pdf");
        ok(request("sign", "filePath", pdf, "outputPath", signed, "certPath", p12, "certPassword", "pw",
                "placement", Map.of("type", "coordinates", "page", 1, "x", 10, "y", 10, "width", 150, "height", 50)));
        return signed;
    }

    @Test
    void embedLtvWritesDssWithCertificatesCrlsAndVri() throws Exception {
        Path signed = signedPdf();
        Path ltv = dir.resolve("ltv.pdf");
        ok(request("embed_ltv", "filePath", signed, "outputPath", ltv));

        PdfReader reader = new PdfReader(Files.readAllBytes(ltv));
        PdfDictionary dss = reader.getCatalog().getAsDict(PdfName.DSS);
        // Two certificates, the leaf and the CA, and one CRL fetched from the local server.
        assertEquals(2, dss.getAsArray(PdfName.CERTS).size());
        assertEquals(1, dss.getAsArray(PdfName.CRLS).size());
        // The stored CRL stream is parsed and its signature checked with the CA's public key,
        // which proves the embedded bytes are the CRL the test CA signed.
        byte[] crl = PdfReader.getStreamBytes((org.openpdf.text.pdf.PRStream) PdfReader.getPdfObject(
                dss.getAsArray(PdfName.CRLS).getPdfObject(0)));
        java.security.cert.X509CRL parsed = (java.security.cert.X509CRL) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCRL(new java.io.ByteArrayInputStream(crl));
        parsed.verify(ca.cert().getPublicKey());
        PdfDictionary vri = dss.getAsDict(PdfName.VRI);
        // One VRI entry for the one signature, listing the CRL and both certificates.
        assertEquals(1, vri.size());
        PdfDictionary entry = vri.getAsDict(vri.getKeys().iterator().next());
        assertNotNull(entry.getAsArray(new PdfName("CRL")));
        assertEquals(2, entry.getAsArray(PdfName.CERT).size());

        // After embedding, verify still sees the signature as intact and now reports LTV data.
        JsonNode verify = ok(request("verify", "filePath", ltv));
        assertTrue(verify.get("intact").asBoolean());
        JsonNode sig = verify.get("signatures").get(0);
        assertTrue(sig.get("integrityValid").asBoolean());
        assertTrue(sig.get("hasLtv").asBoolean());

        // A /DSS from an earlier pass is extended, not replaced.
        ByteArrayOutputStream seeded = new ByteArrayOutputStream();
        // Produces a copy of the signed PDF whose /DSS already holds one unrelated self-signed
        // certificate.
        try (PdfStamper stamper = new PdfStamper(new PdfReader(Files.readAllBytes(signed)), seeded, null, true)) {
            LtvVerification earlier = new LtvVerification(stamper);
            earlier.addCertificate(Fixtures.selfSigned("Archived").cert().getEncoded());
            earlier.merge();
        }
        Path again = dir.resolve("again.pdf");
        ok(request("embed_ltv", "filePath", Fixtures.write(dir, "seeded.pdf", seeded.toByteArray()), "outputPath", again));
        // Three certificates, the archived one plus the leaf and CA, show the existing /DSS was
        // extended.
        assertEquals(3, new PdfReader(Files.readAllBytes(again)).getCatalog().getAsDict(PdfName.DSS).getAsArray(PdfName.CERTS).size());

        Path unsigned = Fixtures.write(dir, "plain.pdf", Fixtures.pdf(1));
        Path same = dir.resolve("same.pdf");
        ok(request("embed_ltv", "filePath", unsigned, "outputPath", same));
        // With no signature to support, embed_ltv writes the input back byte for byte.
        assertArrayEquals(Files.readAllBytes(unsigned), Files.readAllBytes(same));
    }

    @Test
    void embedLtvDataWithTsaAddsNumberedDocumentTimestamps() throws Exception {
        byte[] signed = Files.readAllBytes(signedPdf());
        LtvEmbedder embedder = new LtvEmbedder();
        // Each call with a TSA URL adds a document timestamp, numbered in order, DocTimestamp1
        // then DocTimestamp2, whose imprint must match the bytes it covers.
        byte[] once = embedder.embedLtvData(signed, tsaUrl);
        assertImprintMatches(once, "DocTimestamp1");
        byte[] twice = embedder.embedLtvData(once, tsaUrl);
        assertImprintMatches(twice, "DocTimestamp2");

        AcroFields fields = new PdfReader(twice).getAcroFields();
        // The original signature survives both timestamps and still verifies.
        assertEquals(java.util.Set.of("DocTimestamp2", "DocTimestamp1", "Signature1"), java.util.Set.copyOf(fields.getSignedFieldNames()));
        assertTrue(fields.verifySignature("Signature1").verify());
        // A blank TSA URL is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> embedder.embedLtvData(signed, " "));
    }

    @Test
    void timestampClientGetsATokenForTheImprint() throws Exception {
        TimestampClient client = new TimestampClient();
        // The imprint is the SHA-384 of the bytes, and the token must carry exactly that digest.
        byte[] imprint = client.computeDigest("document".getBytes(), DigestAlgorithm.SHA_384);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(
                client.getTimestampToken(imprint, tsaUrl, null, null, DigestAlgorithm.SHA_384)));
        assertArrayEquals(imprint, token.getTimeStampInfo().getMessageImprintDigest());
        assertEquals("2.16.840.1.101.3.4.2.2", token.getTimeStampInfo().getMessageImprintAlgOID().getId());
        assertTrue(token.getCertificates().getMatches(null).size() > 0, "certReq honoured");

        // The CRL server answers 404 for any path other than /ca.crl, so this URL fails; the HTTP
        // status is kept in the TimestampException's cause.
        String missing = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/none";
        TimestampException e = assertThrows(TimestampException.class, () -> client.getTimestampToken(imprint, missing));
        assertTrue(e.getCause().getMessage().contains("TSA returned HTTP 404"), e.getCause().getMessage());
    }

    @Test
    void localTsaClientTimestampsADocument() throws Exception {
        // The TSA certificate is issued by the test CA and carries the timestamping extended key
        // usage.
        Fixtures.Credential tsaKey = Fixtures.issue(ca, "Local TSA", null, null, KeyPurposeId.id_kp_timeStamping);
        TSAClientLocal local = new TSAClientLocal(tsaKey.key(), tsaKey.cert(), List.of(tsaKey.chain()), "1.2.3.4.1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // OpenPDF's LtvTimestamp adds a document timestamp field named LocalStamp through the
        // in-process TSA client rather than the HTTP stub.
        LtvTimestamp.timestamp(new PdfReader(Files.readAllBytes(signedPdf())), out, local, "LocalStamp");
        assertImprintMatches(out.toByteArray(), "LocalStamp");

        // For each digest algorithm, the local client's imprint must come back unchanged in its
        // token.
        for (String digest : List.of("SHA3-256", "SHA-384")) {
            local.setDigestAlgorithm(digest);
            byte[] imprint = local.getMessageDigest().digest("document".getBytes());
            TimeStampToken token = new TimeStampToken(new CMSSignedData(local.getTimeStampToken(null, imprint)));
            assertArrayEquals(imprint, token.getTimeStampInfo().getMessageImprintDigest(), digest);
        }
    }

    /**
     * The signature's certificate set is not in chain order (a DER set sorts it), so each
     * certificate's OCSP request has to name its own issuer; the responder answers only those.
     */
    @Test
    void embedLtvAsksOcspWithEachCertificatesIssuer() throws Exception {
        // Created before the certificates because its port goes into their OCSP address; it starts
        // only after its handler is set.
        HttpServer ocsp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AuthorityInformationAccess aia = new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + ocsp.getAddress().getPort() + "/"));
        Fixtures.Credential inter = Fixtures.issue(ca, "Issuing CA", null, null, aia);
        // Both the intermediate and the leaf carry the OCSP address, so two OCSP lookups are
        // expected.
        Fixtures.Credential leaf = Fixtures.issue(inter, "Chain Signer of the Document Signing Department", null, null, aia);
        ocsp.createContext("/", exchange -> {
            try (exchange) {
                // Only the first request in the body is answered. The reply stays UNAUTHORIZED
                // unless the request's issuer hash matches the test CA or the intermediate; then
                // it is replaced by a GOOD response signed by that issuer.
                CertificateID id = new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList()[0].getCertID();
                DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
                OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null);
                for (Fixtures.Credential issuer : List.of(ca, inter)) {
                    if (id.matchesIssuer(new JcaX509CertificateHolder(issuer.cert()), digests)) {
                        // The responder ID is the SHA-1 hash of the matched issuer's public key,
                        // and that issuer's own key signs the response.
                        BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(issuer.cert().getPublicKey(), digests.get(RespID.HASH_SHA1));
                        b.addResponse(id, CertificateStatus.GOOD);
                        resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.key()), null, new Date()));
                    }
                }
                byte[] body = resp.getEncoded();
                exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Exceptions from parsing or building are wrapped because the handler may only
                // throw IOException.
                throw new IOException(e);
            }
        });
        ocsp.start();
        try {
            // The chain passed to sign lists leaf, intermediate and root; the two-entry chain from
            // issue would leave out the root.
            Path signed = signedPdf(new Fixtures.Credential(leaf.key(),
                    new X509Certificate[]{leaf.cert(), inter.cert(), ca.cert()}));
            Path ltv = dir.resolve("chain-ltv.pdf");
            ok(request("embed_ltv", "filePath", signed, "outputPath", ltv));
            PdfDictionary dss = new PdfReader(Files.readAllBytes(ltv)).getCatalog().getAsDict(PdfName.DSS);
            // Two OCSP responses: one for the leaf and one for the intermediate.
            assertEquals(2, dss.getAsArray(PdfName.OCSPS).size());
        } finally {
            // Stopped in finally so this per-test server closes even when an assertion fails.
            ocsp.stop(0);
        }
    }

    /** The field is a /DocTimeStamp whose token's imprint is the SHA-256 of its byte ranges. */
    private static void assertImprintMatches(byte[] pdf, String field) throws Exception {
        PdfDictionary sig = new PdfReader(pdf).getAcroFields().getSignatureDictionary(field);
        assertEquals(new PdfName("DocTimeStamp"), sig.getAsName(PdfName.TYPE));
        assertEquals(new PdfName("ETSI.RFC3161"), sig.getAsName(PdfName.SUBFILTER));
        PdfArray range = sig.getAsArray(PdfName.BYTERANGE);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // ByteRange holds offset and length pairs; each covered span is hashed in order, which
        // leaves out the gap that holds /Contents.
        for (int i = 0; i < range.size(); i += 2) {
            md.update(pdf, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
        }
        // /Contents is zero-padded after the DER token.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(ContentInfo.getInstance(
                new ASN1InputStream(sig.getAsString(PdfName.CONTENTS).getOriginalBytes()).readObject())));
        assertArrayEquals(md.digest(), token.getTimeStampInfo().getMessageImprintDigest());
    }
}
