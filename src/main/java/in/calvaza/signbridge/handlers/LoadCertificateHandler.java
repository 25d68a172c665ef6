/*
 * Opens a PKCS#12 keystore named by certPath, using the optional certPassword, and reports
 * metadata about the first certificate in the loaded chain as a flat JSON object. The common name
 * comes from CertificateUtils. The other fields are read directly from the X509Certificate: dates
 * become ISO-8601 UTC instant strings and the serial number is written in decimal.
 */
package in.calvaza.signbridge.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.calvaza.pdfsignkit.model.SigningParameters;
import in.calvaza.pdfsignkit.sign.CertificateUtils;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

/**
 * Loads a certificate from a PKCS#12 file and returns metadata.
 * Params: {certPath, certPassword}
 * Returns: {commonName, issuer, serialNumber, notBefore, notAfter, chainLength, algorithm}
 */
public class LoadCertificateHandler implements CommandHandler {

    @Override
    public JsonNode handle(JsonNode params, ObjectMapper mapper) throws Exception {
        // certPath is required: when it is absent, params.get returns null and the asText call
        // throws.
        String certPath = params.get("certPath").asText();
        // A missing certPassword is passed on as an empty char array.
        String certPassword = params.has("certPassword") ? params.get("certPassword").asText() : "";

        SigningParameters sp = CertificateUtils.loadFromPkcs12(
                Path.of(certPath), certPassword.toCharArray());

        // Every reported field except chainLength describes element 0 of the chain, and the cast
        // expects that element to be an X.509 certificate.
        X509Certificate cert = (X509Certificate) sp.certificateChain()[0];
        String cn = CertificateUtils.extractCommonName(cert);

        ObjectNode response = mapper.createObjectNode();
        response.put("commonName", cn);
        response.put("issuer", cert.getIssuerX500Principal().getName());
        response.put("serialNumber", cert.getSerialNumber().toString());
        response.put("notBefore", cert.getNotBefore().toInstant().toString());
        response.put("notAfter", cert.getNotAfter().toInstant().toString());
        response.put("chainLength", sp.certificateChain().length);
        response.put("algorithm", cert.getSigAlgName());

        return response;
    }
}
