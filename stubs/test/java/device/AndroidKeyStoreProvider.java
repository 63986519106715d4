/*
 * Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore". Like the
 * device's, it keeps the private keys it makes to itself (they export nothing) and serves the
 * RSA/OAEP cipher for them, with OAEP SHA-256 and MGF1 SHA-1. A run installs it with
 * java.security.Security before the app starts.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class AndroidKeyStoreProvider extends Provider {
  private static final String OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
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

    public String getAlgorithm() {
      return "RSA";
    }

    public String getFormat() {
      return null;
    }

    public byte[] getEncoded() {
      return null;
    }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(spec.getKeySize());
        KeyPair pair = generator.generateKeyPair();
        keys.put(spec.getKeystoreAlias(), pair);
        return new KeyPair(pair.getPublic(), new DeviceKey(pair.getPrivate()));
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = keys.get(alias);
      return pair == null ? null : new DeviceKey(pair.getPrivate());
    }

    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = keys.get(alias);
      return pair == null ? null : new Certificate("X.509") {
        public PublicKey getPublicKey() {
          return pair.getPublic();
        }

        public byte[] getEncoded() {
          throw new UnsupportedOperationException();
        }

        public void verify(PublicKey key) {
          throw new UnsupportedOperationException();
        }

        public void verify(PublicKey key, String sigProvider) {
          throw new UnsupportedOperationException();
        }

        public String toString() {
          return "Certificate of " + alias;
        }
      };
    }

    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    public void engineLoad(InputStream stream, char[] password) {
    }

    public Certificate[] engineGetCertificateChain(String alias) {
      throw new UnsupportedOperationException();
    }

    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    public int engineSize() {
      return keys.size();
    }

    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  /** RSA/OAEP with SHA-256 and MGF1 SHA-1, for the keystore's own private keys only. */
  public static final class OaepCipher extends CipherSpi {
    private Cipher cipher;

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (!(key instanceof DeviceKey)) {
        throw new InvalidKeyException("Not a key of this keystore");
      }
      try {
        cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        cipher.init(opmode, ((DeviceKey) key).key,
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT), random);
      } catch (GeneralSecurityException e) {
        throw new InvalidKeyException(e);
      }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
      engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
      engineInit(opmode, key, random);
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
      return cipher.unwrap(wrappedKey, algorithm, type);
    }

    protected byte[] engineUpdate(byte[] input, int offset, int length) {
      return cipher.update(input, offset, length);
    }

    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
      return cipher.update(input, offset, length, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, offset, length);
    }

    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, offset, length, output, outputOffset);
    }

    protected void engineSetMode(String mode) {
    }

    protected void engineSetPadding(String padding) {
    }

    protected int engineGetBlockSize() {
      return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
      return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
      return null;
    }

    protected AlgorithmParameters engineGetParameters() {
      return cipher.getParameters();
    }
  }
}
