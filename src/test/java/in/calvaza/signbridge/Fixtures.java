/*
 * Builds throwaway test inputs in memory or under a given directory: multi-page A4 PDFs drawn with
 * OpenPDF, a small solid PNG, RSA keys with X.509 certificates signed through Bouncy Castle, empty
 * CRLs and password-protected PKCS#12 stores. Certificates come from issue, which ca and
 * selfSigned wrap. The Credential it returns, leaf first, is what crl and p12 consume. Every
 * certificate serial is drawn from one shared counter.
 */
package in.calvaza.signbridge;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.openpdf.text.Document;
import org.openpdf.text.PageSize;
import org.openpdf.text.Paragraph;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Test inputs made on the fly: PDFs, images, keys, certificates and PKCS#12 files.
 */
final class Fixtures {
    /**
     * Seeded from the clock; incrementAndGet hands each certificate in a run a different serial,
     * even when tests run on several threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private Fixtures() {}

    /** An A4 PDF whose page i says "Page i"; the last page also carries the given lines. */
    static byte[] pdf(int pages, String... lastPageLines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4);
        PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 1; i <= pages; i++) {
            // A break goes only before pages 2 onward, since the document already opens on page 1;
            // with pages 0 the extra lines simply go on the only page.
            if (i > 1) doc.newPage();
            doc.add(new Paragraph("Page " + i));
        }
        // Added after the loop, so these lines follow the "Page N" text of the last page.
        for (String line : lastPageLines) doc.add(new Paragraph(line));
        doc.close();
        return out.toByteArray();
    }

    static Path write(Path dir, String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    /**
     * A 60 by 30 pixel image filled entirely with blue, encoded as PNG.
     */
    static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 60, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A key with its certificate chain, leaf first. */
    record Credential(PrivateKey key, X509Certificate[] chain) {
        /**
         * Element 0 is the leaf, as issue builds every chain.
         */
        X509Certificate cert() { return chain[0]; }
    }

    static Credential selfSigned(String cn) throws Exception {
        return issue(null, cn, null, null, null);
    }

    static Credential ca(String cn) throws Exception {
        // Same as selfSigned except for the CA basic constraint, which marks the certificate as
        // able to issue others.
        return issue(null, cn, null, null, new BasicConstraints(true));
    }

    /**
     * Issues a certificate signed by issuer (self-signed when null), with an optional CRL
     * distribution point, key usage and extended key usage, basic constraints or OCSP address.
     */
    static Credential issue(Credential issuer, String cn, String crlUrl, KeyUsage keyUsage,
                            Object extension) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name subject = new X500Name("CN=" + cn);
        // The issuer name is copied from the issuer certificate's subject so the new certificate
        // chains to it; without an issuer, subject and issuer are the same name.
        X500Name issuerName = issuer == null ? subject : new X500Name(issuer.cert().getSubjectX500Principal().getName());
        // Validity starts one minute in the past so the certificate is already valid when checked
        // at once, and ends 30 days ahead: 86,400,000 ms per day times 30.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 86_400_000L * 30), subject, kp.getPublic());
        if (crlUrl != null) {
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                    new DistributionPoint(new DistributionPointName(new GeneralNames(
                            new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
        }
        if (keyUsage != null) b.addExtension(Extension.keyUsage, true, keyUsage);
        // The last argument is matched by type: a KeyPurposeId becomes an extended key usage, a
        // BasicConstraints is added as is, an AuthorityInformationAccess carries an OCSP address;
        // any other value, null included, adds nothing.
        if (extension instanceof KeyPurposeId eku) b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
        if (extension instanceof BasicConstraints bc) b.addExtension(Extension.basicConstraints, true, bc);
        if (extension instanceof AuthorityInformationAccess aia) b.addExtension(Extension.authorityInfoAccess, false, aia);
        // A self-signed certificate is signed with its own new key, an issued one with the
        // issuer's key.
        PrivateKey signer = issuer == null ? kp.getPrivate() : issuer.key();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        // The chain has one or two entries: the issuer's own chain beyond its first certificate is
        // not carried over, so a certificate issued by an intermediate lists only that
        // intermediate.
        X509Certificate[] chain = issuer == null ? new X509Certificate[]{cert}
                : new X509Certificate[]{cert, issuer.cert()};
        return new Credential(kp.getPrivate(), chain);
    }

    /** An empty CRL of the given CA, DER-encoded. */
    static byte[] crl(Credential ca) throws Exception {
        // thisUpdate is now and nextUpdate one day later; no entries are revoked.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(ca.cert().getSubjectX500Principal().getName()), new Date());
        b.setNextUpdate(new Date(System.currentTimeMillis() + 86_400_000L));
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.key())).getEncoded();
    }

    /** Writes the credentials as key entries of one PKCS#12 file, aliases in order. */
    static Path p12(Path file, String password, Object... aliasAndCredential) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading from a null stream creates an empty store, which has to happen before entries
        // can be set.
        ks.load(null, null);
        for (int i = 0; i < aliasAndCredential.length; i += 2) {
            Credential c = (Credential) aliasAndCredential[i + 1];
            ks.setKeyEntry((String) aliasAndCredential[i], c.key(), password.toCharArray(), (Certificate[]) c.chain());
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
        return file;
    }
}
