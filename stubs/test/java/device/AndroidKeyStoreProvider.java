/*
 * Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore". Like the
 * device's, it keeps the private keys it makes to itself (they export nothing) and serves the
 * RSA/OAEP cipher for them, with OAEP SHA-256 and MGF1 SHA-1. It builds on Bouncy Castle, which
 * Robolectric brings.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

public class AndroidKeyStoreProvider extends Provider {
  private static final String OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
  private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
  /**
   * Static and never emptied, so keys are shared by every provider instance and last only as long
   * as the JVM, unlike the device's, which persist.
   */
  private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
    put("Cipher." + OAEP, OaepCipher.class.getName());
    put("Cipher." + OAEP + " SupportedKeyClasses", DeviceKey.class.getName());
  }

  /** A private key that stays in the keystore. */
  public static final class DeviceKey implements PrivateKey {
    private final PrivateKey key;

    DeviceKey(PrivateKey key) {
      this.key = key;
    }

    public String getAlgorithm() { return "RSA"; }
    public String getFormat() { return null; }
    public byte[] getEncoded() { return null; }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      // Only alias and key size are read; purposes and any user-authentication requirement are
      // ignored, so keys work without a fingerprint, unlike on a device.
      alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
      super.initialize(((KeyGenParameterSpec) params).getKeySize(), random);
    }

    public KeyPair generateKeyPair() {
      KeyPair pair = super.generateKeyPair();
      keys.put(alias, pair);
      return new KeyPair(pair.getPublic(), new DeviceKey(pair.getPrivate()));
    }
  }

  public static final class Store extends BcKeyStoreSpi.Std {
    public Key engineGetKey(String alias, char[] password) {
      return keys.containsKey(alias) ? new DeviceKey(keys.get(alias).getPrivate()) : null;
    }

    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    public Certificate engineGetCertificate(String alias) {
      PublicKey publicKey = keys.get(alias).getPublic();
      // Carries only the public key and cannot be encoded or verified, unlike the device's
      // self-signed certificate.
      return new Certificate("X.509") {
        public PublicKey getPublicKey() { return publicKey; }
        public byte[] getEncoded() { throw new UnsupportedOperationException(); }
        public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        public String toString() { return alias; }
      };
    }
  }

  /** For the keystore's own private keys only. */
  public static final class OaepCipher extends CipherSpi {
    public OaepCipher() {
      super(OAEP_SPEC);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (!(key instanceof DeviceKey)) {
        throw new InvalidKeyException("Not a key of this keystore");
      }
      try {
        super.engineInit(opmode, ((DeviceKey) key).key, OAEP_SPEC, random);
      } catch (InvalidAlgorithmParameterException e) {
        throw new InvalidKeyException(e);
      }
    }
  }
}
