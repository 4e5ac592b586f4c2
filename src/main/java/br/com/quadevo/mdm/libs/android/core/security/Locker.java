/*
 * lockMobile loads a Base64 X.509 RSA public key from a stream, hashes the data with SHA-1 into
 * lowercase hex, encrypts that hex text with RSA PKCS#1 padding, and returns the ciphertext as
 * hex. md5 and sha1 are also used on their own, for example md5 supplies queue entry ids.
 */
package br.com.quadevo.mdm.libs.android.core.security;

import android.util.Base64;

import br.com.quadevo.mdm.libs.android.core.Util;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

public final class Locker {

    public static String lockMobile( InputStream publicKeyInputStream, String data ) throws Exception {
        PublicKey publicKey = readPublicKeyFromFile(publicKeyInputStream);
        String dataSha1 = sha1(data);
        byte[] dataCiphered = cipher(dataSha1, publicKey);
        return byteArrayToHex( dataCiphered );
    }

    private static PublicKey readPublicKeyFromFile(InputStream in) throws Exception {
        try {
            // The helper joins lines with no separator and closes the stream, so a multi-line
            // Base64 key becomes one string before it is decoded.
            String keyString = Util.convertInputStreamToString(in);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decode(keyString,
                    Base64.DEFAULT));
            return keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (Exception e) {
            // Any failure, whether in Base64 decoding, the key spec or the key factory, is
            // rewrapped as a plain Exception that keeps the original message and cause.
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Hashes the platform-default bytes of the text into 32 lowercase hex characters; if MD5 is
     * unavailable it returns a random UUID string, so the result is not stable in that case.
     */
    public static String md5( String text ) {
        String md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());

            byte[] byteData = md.digest();

            //convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                String hex = Integer.toHexString(0xff & aByteData);
                // Pads single-digit values: the byte 0x0a gives "a", which becomes "0a".
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = UUID.randomUUID().toString();
        }
        return md5;
    }

    public static String sha1( String text ) {
        String result = null;
        // getHash returns null when the algorithm is unavailable, and sha1 then returns null as
        // well.
        byte[] hash = getHash(text, "SHA-1");
        if (hash != null) {
            result = stringHexa(hash);
        }
        return result;
    }

    private static byte[] getHash(String data, String algorithm) {
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(data.getBytes());
            result = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    private static String stringHexa(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Keeps the high nibble in place; for byte 0xf3 (-13) the sign-extending shift gives
            // -1, the mask gives 15, and the shift back gives 0xf0. The low nibble is 3, so the OR
            // yields 0xf3 and the output is "f3".
            int parteAlta = ((bytes[i] >> 4) & 0xf) << 4;
            int parteBaixa = bytes[i] & 0xf;
            // When the high nibble is zero, as in 0x0a, a '0' is prepended so the output is "0a".
            if (parteAlta == 0) s.append('0');
            s.append(Integer.toHexString(parteAlta | parteBaixa));
        }
        return s.toString();
    }

    private static byte[] cipher( String data, PublicKey publicKey ) throws Exception {
        // PKCS#1 v1.5 padding limits input to the key length in bytes minus 11, for example 245
        // bytes for a 2048-bit key, which the 40-character SHA-1 hex fits.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data.getBytes());
    }

    private static final String byteArrayToHex( byte[] b ) {
        String HEXES = "0123456789abcdef";
        StringBuffer buf = new StringBuffer(b.length * 2);
        for ( int i = 0; i < b.length; i++ ) {
            // Masking maps the byte to 0..255; pos/16 picks the high digit and pos&0xF the low
            // digit, so 200 gives 12 and 8, which is "c8".
            int pos = b[i] & 0xFF;
            buf.append(HEXES.charAt(pos / 16))
                    .append(HEXES.charAt(pos & 0xF));
        }
        return buf.toString();
    }

}
