package org.openpdf.text.pdf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * A TSA client implementation that uses a locally-configured private key
 * to generate RFC 3161 timestamp tokens.
 */
public class TSAClientLocal implements TSAClient {

    private static final Logger LOG = Logger.getLogger(TSAClientLocal.class.getName());

    private PrivateKey privateKey;
    private X509Certificate certificate;
    private List<X509Certificate> certificateChain;
    private String tsaPolicy;

    private String digestAlgorithm = "SHA-256";
    private String signatureAlgorithm;
    private int tokenSizeEstimate = 4096;
    private Date productionTime;
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Creates a local TSA client with a KeyStore containing the TSA key pair.
     *
     * @param keyStore   KeyStore containing the TSA certificate and private key
     * @param alias      Alias of the key entry in the keystore
     * @param password   Password for the private key
     * @param tsaPolicy  TSA policy OID
     */
    public TSAClientLocal(KeyStore keyStore, String alias, char[] password, String tsaPolicy) {
        Objects.requireNonNull(keyStore, "KeyStore must not be null");
        Objects.requireNonNull(alias, "Alias must not be null");
        Objects.requireNonNull(password, "Password must not be null");
        Objects.requireNonNull(tsaPolicy, "TSA policy OID must not be null");
        
        try {
            if (!keyStore.isKeyEntry(alias)) {
                throw new IllegalArgumentException("No key entry found for alias: " + alias);
            }
            // A non-private-key entry, such as a secret key, fails this cast and is turned into
            // the IllegalArgumentException below.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)
                keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
            this.privateKey = entry.getPrivateKey();
            this.certificate = (X509Certificate) entry.getCertificate();
            
            // Get certificate chain
            Certificate[] chain = entry.getCertificateChain();
            // A key entry with no chain gives a null array and fails here, so this constructor
            // requires a chain.
            this.certificateChain = Arrays.stream(chain)
                .map(c -> (X509Certificate) c)
                .collect(Collectors.toList());
                
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to load key entry from KeyStore", e);
        }
        
        this.tsaPolicy = tsaPolicy;
    }

    /**
     * Creates a local TSA client from key material.
     *
     * @param ksBytes     KeyStore file as byte array
     * @param ksType      KeyStore type (PKCS12, JKS, etc.)
     * @param ksPassword  KeyStore password
     * @param alias       Key alias in KeyStore
     * @param keyPassword Private key password
     * @param tsaPolicy   TSA policy OID
     */
    public TSAClientLocal(byte[] ksBytes, String ksType, char[] ksPassword, 
                          String alias, char[] keyPassword, String tsaPolicy) {
        // The keystore is loaded before the null checks of the delegated constructor run, so null
        // ksBytes fails while loading.
        this(loadKeyStore(new ByteArrayInputStream(ksBytes), ksType, ksPassword),
             alias, keyPassword, tsaPolicy);
    }

    /**
     * Creates a local TSA client from raw key material.
     *
     * @param privateKey    The TSA private key
     * @param certificate   The TSA signing certificate
     * @param certificateChain Full certificate chain including intermediates
     * @param tsaPolicy     TSA policy OID
     */
    public TSAClientLocal(PrivateKey privateKey, X509Certificate certificate,
                          List<X509Certificate> certificateChain, String tsaPolicy) {
        Objects.requireNonNull(privateKey, "PrivateKey must not be null");
        Objects.requireNonNull(certificate, "Certificate must not be null");
        Objects.requireNonNull(certificateChain, "Certificate chain must not be null");
        Objects.requireNonNull(tsaPolicy, "TSA policy OID must not be null");

        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.tsaPolicy = tsaPolicy;
    }

    private static KeyStore loadKeyStore(InputStream is, String type, char[] password) {
        // The stream is closed after loading even when loading fails.
        try (InputStream kis = is) {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(kis, password);
            return ks;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to load KeyStore", e);
        }
    }

    @Override
    public int getTokenSizeEstimate() {
        return tokenSizeEstimate;
    }

    @Override
    public MessageDigest getMessageDigest() throws GeneralSecurityException {
        return MessageDigest.getInstance(digestAlgorithm);
    }

    @Override
    public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws Exception {
        Objects.requireNonNull(imprint, "Imprint must not be null");
        
        try {
            // Get the digest algorithm OID
            String digestOid = getDigestOid(digestAlgorithm);
            
            // Create timestamp request for the imprint
            TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
            // Asking for the certificate makes the token carry the TSA certificate, so verifiers
            // do not need it supplied separately.
            reqGen.setCertReq(true);
            TimeStampRequest request = reqGen.generate(
                new ASN1ObjectIdentifier(digestOid), imprint);

            // Determine signature algorithm
            String sigAlg = signatureAlgorithm;
            // An explicit setSignatureAlgorithm value wins; otherwise the name is built from the
            // key type and the current digest.
            if (sigAlg == null) {
                sigAlg = detectSignatureAlgorithm();
            }

            // Determine timestamp time
            Date genTime = productionTime != null ? productionTime : new Date();

            // Create content signer
            ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(privateKey);

            // Build certificate holder for the signer
            X509CertificateHolder certHolder = new X509CertificateHolder(certificate.getEncoded());

            // Build signer info generator with custom attribute generator
            SignerInfoGenerator infoGen = new SignerInfoGeneratorBuilder(
                    new BcDigestCalculatorProvider())
                    .setSignedAttributeGenerator(createSignedAttributeGenerator(genTime))
                    .build(signer, certHolder);

            // Create token generator
            DigestCalculator digestCalc = new JcaDigestCalculatorProviderBuilder()
                    .build()
                    .get(new AlgorithmIdentifier(
                            new ASN1ObjectIdentifier(digestOid)));
            
            // The policy string is parsed as an OID on every call, so an invalid value set through
            // setTsaPolicy fails only here.
            TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                infoGen, digestCalc, new ASN1ObjectIdentifier(tsaPolicy));
            
            // Add certificate chain for validation
            tokenGen.addCertificates(new JcaCertStore(certificateChain));

            // Create response generator
            Set<ASN1ObjectIdentifier> acceptedAlgorithms = new HashSet<>();
            acceptedAlgorithms.add(new ASN1ObjectIdentifier(digestOid));
            acceptedAlgorithms.add(NISTObjectIdentifiers.id_sha256);
            acceptedAlgorithms.add(NISTObjectIdentifiers.id_sha384);
            acceptedAlgorithms.add(NISTObjectIdentifiers.id_sha512);
            
            TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, acceptedAlgorithms);
            
            // Generate response with random serial number
            BigInteger serialNumber = new BigInteger(128, secureRandom);
            TimeStampResponse response = respGen.generate(request, serialNumber, genTime);

            // Extract the timestamp token
            TimeStampToken tsToken = response.getTimeStampToken();
            if (tsToken == null) {
                String status = response.getStatusString();
                throw new Exception("Local TSA failed to generate timestamp token" + 
                    (status != null ? ": " + status : ""));
            }

            byte[] encoded = tsToken.getEncoded();
            
            // Update size estimate based on actual token size
            tokenSizeEstimate = encoded.length + 32;
            
            LOG.fine(() -> "Generated local timestamp token (" + encoded.length + " bytes)");
            return encoded;

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to generate local timestamp token", e);
            // The exception is logged and rethrown unchanged, so callers still see the original
            // type.
            throw e;
        }
    }

    /**
     * Creates a custom signed attribute generator with the correct signing time.
     */
    private CMSAttributeTableGenerator createSignedAttributeGenerator(Date genTime) {
        return new DefaultSignedAttributeTableGenerator() {
            @Override
            @SuppressWarnings("unchecked")
            protected Hashtable createStandardAttributeTable(Map parameters) {
                // The default generator fills in its own signing time; overwriting it keeps the
                // signed attribute equal to the token's generation time.
                Hashtable table = super.createStandardAttributeTable(parameters);
                if (genTime != null) {
                    // Replace the signing time with the timestamp generation time
                    Attribute attr = new Attribute(
                        CMSAttributes.signingTime,
                        new DERSet(new Time(genTime))
                    );
                    table.put(CMSAttributes.signingTime, attr);
                }
                return table;
            }
        };
    }

    private String detectSignatureAlgorithm() {
        String keyAlg = privateKey.getAlgorithm();
        // The hyphen is dropped to form JCA names; for example SHA-256 with an RSA key gives
        // SHA256withRSA. SHA-3 names keep the one between SHA3 and its three-digit length, as in
        // SHA3-256withRSA; SHA384 has only two digits after SHA3, so it stays as it is.
        String digest = digestAlgorithm.replace("-", "").replaceFirst("(?i)^SHA3(?=\\d{3})", "SHA3-");
        return switch (keyAlg) {
            case "RSA" -> digest + "withRSA";
            case "EC", "ECDSA" -> digest + "withECDSA";
            case "DSA" -> digest + "withDSA";
            // EdDSA names take no digest prefix, so the configured digest does not affect the
            // signature algorithm for these keys.
            case "Ed25519" -> "Ed25519"; // EdDSA has fixed digest
            case "Ed448" -> "Ed448";     // EdDSA has fixed digest
            default -> digest + "with" + keyAlg;
        };
    }

    private static String getDigestOid(String algorithm) {
        // Matching ignores case and hyphens, so SHA-256, sha256 and SHA256 all map to the same
        // OID.
        return switch (algorithm.toUpperCase().replace("-", "")) {
            case "SHA1" -> OIWObjectIdentifiers.idSHA1.getId();
            case "SHA224" -> NISTObjectIdentifiers.id_sha224.getId();
            case "SHA256" -> NISTObjectIdentifiers.id_sha256.getId();
            case "SHA384" -> NISTObjectIdentifiers.id_sha384.getId();
            case "SHA512" -> NISTObjectIdentifiers.id_sha512.getId();
            case "SHA3256" -> NISTObjectIdentifiers.id_sha3_256.getId();
            case "SHA3384" -> NISTObjectIdentifiers.id_sha3_384.getId();
            case "SHA3512" -> NISTObjectIdentifiers.id_sha3_512.getId();
            default -> throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm);
        };
    }

    // ========== Configuration Methods ==========

    /**
     * Sets the digest algorithm for timestamp generation.
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        // Only checked when a token is generated; an unsupported name fails then in getDigestOid
        // or getMessageDigest.
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Sets the signature algorithm for timestamp signing.
     * If not set, detected from the private key type.
     */
    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Sets the estimated token size for the PDF signature field.
     * Default is 4096 bytes.
     */
    public void setTokenSizeEstimate(int tokenSizeEstimate) {
        // Overwritten by the measured size after each successful token generation.
        this.tokenSizeEstimate = tokenSizeEstimate;
    }

    /**
     * Sets a fixed time for timestamp generation.
     */
    public void setProductionTime(Date productionTime) {
        this.productionTime = productionTime;
    }

    /**
     * Returns the TSA policy OID.
     */
    public String getTsaPolicy() {
        return tsaPolicy;
    }

    /**
     * Sets the TSA policy OID.
     */
    public void setTsaPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    /**
     * Returns the TSA certificate.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the full certificate chain.
     */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
