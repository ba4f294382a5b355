// Stand-in for the device's Android Keystore, which Robolectric lacks; used by the tests and the start.
// A JCA provider named "AndroidKeyStore": a KeyStore holding secret keys in memory for the
// process, and an AES KeyGenerator that takes a KeyGenParameterSpec and stores the key under its alias.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class StandInKeyStore {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    // The provider itself (Provider is a Map, so it can't carry the static clear() below).
    public static class Prov extends Provider {
        private static final long serialVersionUID = 1L;
        public Prov() {
            super(NAME, "1.0", "stand-in for the Android Keystore");
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", Gen.class.getName());
        }
    }

    /** Registers the provider once, last in the list so plain getInstance("AES") calls keep SunJCE. */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == Prov.class) return;
        if (p != null) Security.removeProvider(NAME); // one from another class loader
        Security.addProvider(new Prov());
    }

    /** Forgets every key, as a reinstall does. */
    public static void clear() { KEYS.clear(); }

    public static class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public Key engineGetKey(String a, char[] pw) { return KEYS.get(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] chain) {
            KEYS.put(a, new SecretKeySpec(k.getEncoded(), "AES"));
        }
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(a);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    public static class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom rnd = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            alias = s.getKeystoreAlias();
            bits = s.getKeySize() == -1 ? 256 : s.getKeySize();
            if (r != null) rnd = r;
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] b = new byte[bits / 8];
            rnd.nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }
}
