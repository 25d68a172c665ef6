/*
 * Gets RFC 3161 timestamp tokens for a digest the caller has already computed, for example with
 * computeDigest. getTimestampToken checks its inputs and builds a request carrying the digest OID,
 * a random nonce and a certificate request. sendTsaRequest POSTs that request over HTTP, with
 * Basic auth when credentials are given, and the reply is validated against the request. Only then
 * are the encoded token bytes returned. Every failure surfaces as TimestampException, so callers
 * handle a single exception type.
 */
package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.exception.TimestampException;
import in.calvaza.pdfsignkit.model.DigestAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communicates with an RFC 3161 Timestamp Authority (TSA) to request timestamp
 * tokens for digital signatures.
 */
public class TimestampClient {

    private static final Logger LOG = LoggerFactory.getLogger(TimestampClient.class);

    /**
     * Timeouts are 15 s to connect and 30 s to read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * No credentials, with SHA-256 as the digest algorithm for the imprint.
     */
    public byte[] getTimestampToken(byte[] messageImprint, String tsaUrl) {
        return getTimestampToken(messageImprint, tsaUrl, null, null, DigestAlgorithm.SHA_256);
    }

    public byte[] getTimestampToken(byte[] messageImprint, String tsaUrl,
                                    String username, String password) {
        return getTimestampToken(messageImprint, tsaUrl, username, password, DigestAlgorithm.SHA_256);
    }

    /**
     * The imprint is sent labelled with the digestAlgorithm OID, so it has to be a digest made
     * with that same algorithm.
     */
    public byte[] getTimestampToken(byte[] messageImprint, String tsaUrl,
                                    String username, String password,
                                    DigestAlgorithm digestAlgorithm) {
        if (messageImprint == null || messageImprint.length == 0) {
            throw new IllegalArgumentException("Message imprint must not be null or empty");
        }
        if (tsaUrl == null || tsaUrl.isBlank()) {
            throw new IllegalArgumentException("TSA URL must not be null or blank");
        }
        if (digestAlgorithm == null) {
            throw new IllegalArgumentException("Digest algorithm must not be null");
        }

        try {
            ASN1ObjectIdentifier digestOid = getDigestOid(digestAlgorithm);

            TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
            // Asks the TSA to include its signing certificate in the returned token.
            reqGen.setCertReq(true);

            // Masking with Long.MAX_VALUE clears the sign bit, so the nonce is never negative,
            // e.g. -1 becomes 9223372036854775807.
            BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
            TimeStampRequest request = reqGen.generate(digestOid, messageImprint, nonce);
            byte[] requestBytes = request.getEncoded();

            byte[] responseBytes = sendTsaRequest(requestBytes, tsaUrl, username, password);

            TimeStampResponse response = new TimeStampResponse(responseBytes);
            // Throws TSPException when the reply does not match this request, for example a
            // different imprint or nonce.
            response.validate(request);

            TimeStampToken token = response.getTimeStampToken();
            // A rejection status gives a response with no token, so the status and its text are
            // reported.
            if (token == null) {
                throw new TimestampException(
                        "TSA returned no timestamp token. Status: " + response.getStatus()
                                + " — " + response.getStatusString());
            }

            LOG.info("Timestamp token received from {}", tsaUrl);
            return token.getEncoded();

        } catch (TimestampException e) {
            throw e;
        } catch (TSPException e) {
            throw new TimestampException("Invalid TSA response: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new TimestampException("Failed to communicate with TSA: " + tsaUrl, e);
        } catch (Exception e) {
            // Catches runtime failures as well, such as an ill-formed URL rejected by URI.create.
            throw new TimestampException("Timestamp request failed", e);
        }
    }

    /**
     * Has no input checks: a null argument fails inside the try and comes out as
     * TimestampException.
     */
    public byte[] computeDigest(byte[] data, DigestAlgorithm digestAlgorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm.algorithmName());
            return md.digest(data);
        } catch (Exception e) {
            throw new TimestampException("Failed to compute digest", e);
        }
    }

    private byte[] sendTsaRequest(byte[] requestBytes, String tsaUrl, String username, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(tsaUrl).toURL().openConnection();
        try {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/timestamp-query");
            conn.setRequestProperty("Accept", "application/timestamp-reply");

            // The Authorization header is sent only when both the username and the password are
            // non-null.
            if (username != null && password != null) {
                String auth = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
                conn.setRequestProperty("Authorization", "Basic " + auth);
            }

            // The body is written and closed before getResponseCode, which is what completes the
            // exchange.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBytes);
                os.flush();
            }

            int status = conn.getResponseCode();
            // A non-200 status becomes an IOException, which the caller reports as a communication
            // failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("TSA returned HTTP " + status + " from " + tsaUrl);
            }

            try (InputStream is = conn.getInputStream()) {
                return is.readAllBytes();
            }
        } finally {
            // Runs on both success and error, so the connection is released on every path.
            conn.disconnect();
        }
    }

    /**
     * Has a case for each DigestAlgorithm constant; because this switch expression has no default,
     * adding a constant needs a new case here.
     */
    private static ASN1ObjectIdentifier getDigestOid(DigestAlgorithm alg) {
        return switch (alg) {
            case SHA_256 -> NISTObjectIdentifiers.id_sha256;
            case SHA_384 -> NISTObjectIdentifiers.id_sha384;
            case SHA_512 -> NISTObjectIdentifiers.id_sha512;
        };
    }
}
