/*
 * Emulates SunMSCAPI inside the JVM, with StubService creating the object for each of the
 * provider's services. WindowsMy reads a PKCS#12 file when it is loaded and wraps every private
 * key it hands out in a CapiKey, whose handle indexes the static KEYS map. RsaSignature looks up
 * the real key by that handle and lets SunRsaSign do the work, so a key has to come from this
 * store before it can sign.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the JDK's Windows-only SunMSCAPI provider, for machines without a Windows
 * certificate store. It is named "SunMSCAPI" and offers what SignBridge asks of it:
 * <ul>
 *   <li>KeyStore "Windows-MY", loaded with a null stream and password, whose entries are those of
 *       the PKCS#12 file named by the system property {@code windows.my.store} or the environment
 *       variable WINDOWS_MY_STORE (password: {@code windows.my.storepass} or
 *       WINDOWS_MY_STOREPASS). Its private keys are opaque handles, as a CSP's are.</li>
 *   <li>Signature SHA1withRSA, SHA256withRSA, SHA384withRSA and SHA512withRSA for those keys,
 *       computed by the JDK's own SunRsaSign implementations.</li>
 * </ul>
 * Register it with {@code -Djava.security.properties=stubs/windows/java.security} and the stub
 * classes on the class path.
 */
public final class MscapiStubProvider extends Provider {

    /** The keys behind the handles that the store hands out. */
    private static final Map<Long, PrivateKey> KEYS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public MscapiStubProvider() {
        super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store (PKCS#12 file)");
        putService(new StubService(this, "KeyStore", "Windows-MY"));
        // Only these four RSA signatures are offered, and there is no Cipher or KeyPairGenerator
        // service; the JDK's SunMSCAPI also provides RSA encryption, key generation and more
        // signatures, such as RSASSA-PSS.
        for (String alg : new String[]{"SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"}) {
            putService(new StubService(this, "Signature", alg));
        }
    }

    private static final class StubService extends Provider.Service {
        StubService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, MscapiStubProvider.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            if ("KeyStore".equals(getType())) {
                return new WindowsMy();
            }
            try {
                return new RsaSignature(Signature.getInstance(getAlgorithm(), "SunRsaSign"));
            } catch (Exception e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return parameter instanceof CapiKey || parameter instanceof PublicKey;
        }
    }

    private static String setting(String property, String env) {
        String value = System.getProperty(property);
        return value != null ? value : System.getenv(env);
    }

    /** A private key the store does not export, known by its handle. */
    public static final class CapiKey implements PrivateKey, RSAKey {
        private final String algorithm;
        private final NativeHandles handles;
        private final java.math.BigInteger modulus;

        CapiKey(PrivateKey key) {
            this.algorithm = key.getAlgorithm();
            this.modulus = key instanceof RSAKey rsa ? rsa.getModulus() : null;
            long handle = NEXT_HANDLE.getAndIncrement();
            KEYS.put(handle, key);
            this.handles = new NativeHandles(handle);
        }

        @Override public String getAlgorithm() { return algorithm; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
        @Override public java.math.BigInteger getModulus() { return modulus; }
    }

    /** Stands for the CSP's provider and key handles. */
    public static final class NativeHandles {
        private final long hCryptKey;

        NativeHandles(long hCryptKey) {
            this.hCryptKey = hCryptKey;
        }
    }

    /** KeyStore "Windows-MY" over a PKCS#12 file; read-only, as the code uses it. */
    public static final class WindowsMy extends KeyStoreSpi {
        private KeyStore store;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException {
            String path = setting("windows.my.store", "WINDOWS_MY_STORE");
            if (path == null || path.isBlank()) {
                throw new IOException("No Windows store stand-in file: set WINDOWS_MY_STORE");
            }
            String pass = setting("windows.my.storepass", "WINDOWS_MY_STOREPASS");
            password = pass == null ? new char[0] : pass.toCharArray();
            try (InputStream in = Files.newInputStream(Path.of(path))) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException {
            try {
                Key key = store.getKey(alias, password);
                return key instanceof PrivateKey pk ? new CapiKey(pk) : key;
            } catch (NoSuchAlgorithmException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return call(() -> store.getCertificateChain(alias)); }
        @Override public Certificate engineGetCertificate(String alias) { return call(() -> store.getCertificate(alias)); }
        @Override public Date engineGetCreationDate(String alias) { return call(() -> store.getCreationDate(alias)); }
        @Override public Enumeration<String> engineAliases() { return call(store::aliases); }
        @Override public boolean engineContainsAlias(String alias) { return call(() -> store.containsAlias(alias)); }
        @Override public int engineSize() { return call(store::size); }
        @Override public boolean engineIsKeyEntry(String alias) { return call(() -> store.isKeyEntry(alias)); }
        @Override public boolean engineIsCertificateEntry(String alias) { return call(() -> store.isCertificateEntry(alias)); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return call(() -> store.getCertificateAlias(cert)); }

        /**
         * Every write fails in this stub, whereas the JDK's Windows-MY store can add entries to
         * the Windows store and delete them.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The Windows store stand-in is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The Windows store stand-in is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The Windows store stand-in is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("The Windows store stand-in is read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Windows store stand-in is read-only");
        }

        private interface StoreCall<T> {
            T call() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> c) {
            try {
                return c.call();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** RSA signatures with a store key, computed by SunRsaSign. */
    public static final class RsaSignature extends SignatureSpi {
        private final Signature delegate;

        RsaSignature(Signature delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof CapiKey capi)) {
                throw new InvalidKeyException("Key type not supported: " + key.getClass().getName());
            }
            delegate.initSign(KEYS.get(capi.handles.hCryptKey));
        }

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            delegate.initVerify(key);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            delegate.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            delegate.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return delegate.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sig) throws SignatureException {
            return delegate.verify(sig);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException("Parameters are not supported");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException("Parameters are not supported");
        }
    }
}
