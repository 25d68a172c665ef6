/*
 * Runs an RFC 3161 responder for tests. start takes the key and chain from the first alias in the
 * TSA_KEYSTORE file, or else makes a self-signed 2048-bit RSA certificate with a critical
 * timeStamping EKU, valid from one minute ago for 365 days. It builds a single token generator
 * with that key, a fixed policy and the chain, then serves every path on loopback: a request that
 * is not a POST gets 405, an unparsable body gets 400, and any other request gets a response with
 * a random 64-bit serial and the current time.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * STAND-IN: a small RFC 3161 time-stamping authority for machines without one. It answers HTTP
 * POSTs of application/timestamp-query on 127.0.0.1 with tokens made by BouncyCastle's tsp
 * package, which honours the request's digest, nonce and certReq.
 *
 * <p>Start: {@code java -cp target/signbridge-1.0.2.jar:target/test-classes stubs.TsaStub [port]}
 * (default 8318). Its key comes from the PKCS#12 file named by TSA_KEYSTORE (password
 * TSA_STOREPASS; the certificate needs the critical timeStamping EKU), or is made at start.</p>
 */
public final class TsaStub {

    private static final String POLICY = "1.3.6.1.4.1.99999.1.1";

    private TsaStub() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
        HttpServer server = start(port);
        System.err.println("[TsaStub] listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the responder on a loopback port (0: any free port).
     */
    public static HttpServer start(int port) throws Exception {
        PrivateKey key;
        Certificate[] chain;
        String keystore = System.getenv("TSA_KEYSTORE");
        if (keystore != null && !keystore.isBlank()) {
            char[] pass = System.getenv().getOrDefault("TSA_STOREPASS", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            String alias = ks.aliases().nextElement();
            key = (PrivateKey) ks.getKey(alias, pass);
            chain = ks.getCertificateChain(alias);
        } else {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=SignBridge Test TSA");
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 365L * 86_400_000),
                    name, kp.getPublic());
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            key = kp.getPrivate();
            chain = new Certificate[]{new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)))};
        }

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, (X509Certificate) chain[0]),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                                org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
                new org.bouncycastle.asn1.ASN1ObjectIdentifier(POLICY));
        tokens.addCertificates(new JcaCertStore(List.of(chain)));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        SecureRandom random = new SecureRandom();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                byte[] reply;
                try {
                    TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                    TimeStampResponse response = responses.generate(request, new BigInteger(64, random), new Date());
                    reply = response.getEncoded();
                } catch (Exception e) {
                    System.err.println("[TsaStub] bad request: " + e.getMessage());
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        return server;
    }
}
