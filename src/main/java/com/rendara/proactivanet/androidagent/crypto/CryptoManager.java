package com.rendara.proactivanet.androidagent.crypto;

import android.util.Base64;

import com.rendara.proactivanet.androidagent.settings.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clase con metodos para el cifrado/descifrado de datos
 *
 */
public class CryptoManager {

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Cifra simetricamente un string
     *
     * @param string
     * @param key
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws java.security.InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     * @throws java.io.IOException
     * @throws java.security.InvalidAlgorithmParameterException
     */
    public String simetricEncode(String string, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        //Leo el string a cifrar
        ByteArrayInputStream fisclear=new ByteArrayInputStream(string.getBytes("ISO-8859-1"));
        byte[] clearbuffer=new byte[string.length()];
        //Leo los bytes del string
        fisclear.read(clearbuffer, 0, string.length());
        //IMPORTANTE ISO-8859-1 PARA CONSEGUIR QUE COJA BIEN LA CODIFICACION DEVUELTA
        //Hash para obtener el SecretKey de bytes a partir de la clave
        MessageDigest md1=MessageDigest.getInstance("SHA-256");
        byte[] resultado=md1.digest(key.getBytes("ISO-8859-1"));

        //Lo divides en clave IV y se usa en el algoritmo AES en modo CBC
        //cogemos los 128 bits finales del resumen para el IV
        byte[] iv=new byte[16];
        System.arraycopy(resultado, 16, iv, 0, 16);
        byte[] cipherbuffer = simetricEncode(clearbuffer, resultado, iv);
        return bytesToHex(cipherbuffer);
    }

    /**
     * Cifra simetricamente el contenido clear usando la clave key y el vector de inicializacion iv
     *
     * @param clear
     * @param key
     * @param iv
     * @return
     * @throws java.security.NoSuchAlgorithmException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.InvalidKeyException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    private byte[] simetricEncode(byte[] clear, byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec=new SecretKeySpec(key,"AES");
        IvParameterSpec ivspec=new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);
        return cipher.doFinal(clear);
    }

    /**
     * Descifra simetricamente hexstring. Es uno de los mensajes recibido en el sistema criptografico
     *
     * @param hexstring
     * @param key
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws java.security.InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     * @throws java.io.IOException
     * @throws java.security.InvalidAlgorithmParameterException
     */
    public String simetricDecode(String hexstring, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        byte[] cipherbuffer=new byte[hexstring.length()/2];

        //Convierte el string hexadecimal a bytes
        for (int i = 0; i < hexstring.length(); i += 2) {
            cipherbuffer[i / 2] = (byte) ((Character.digit(hexstring.charAt(i), 16) << 4)
                    + Character.digit(hexstring.charAt(i+1), 16));
        }

        //Hash para obtener el SecretKey de bytes a partir de la clave
        MessageDigest md1=MessageDigest.getInstance("SHA-256");
        byte[] resultado=md1.digest(key.getBytes("ISO-8859-1"));

        //Lo divides en clave IV y se usa en el algoritmo AES en modo CBC
        byte[] iv2=new byte[16];
        System.arraycopy(resultado, 16, iv2, 0, 16);
        byte[] clearbuffer2=new byte[cipherbuffer.length];

        Cipher cipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec2=new SecretKeySpec(resultado,"AES");
        IvParameterSpec ivspec2=new IvParameterSpec(iv2);
        cipher2.init(Cipher.DECRYPT_MODE, secretKeySpec2, ivspec2);
        clearbuffer2=cipher2.doFinal(cipherbuffer);
        return new String(clearbuffer2,"ISO-8859-1");
    }

    /**
     * Funcion que usa el nuevo sistema criptografico para el envio cifrado de paquetes.
     * 
     *
     * @param text
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws java.security.InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     * @throws java.io.IOException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws java.security.spec.InvalidKeySpecException
     */
    public String encode(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        //Generar una clave aleatoria para cifrar el body con AES-CBC 128 bits
        byte[] deckey=new byte[2048];
        new SecureRandom().nextBytes(deckey);
        byte[] key=MessageDigest.getInstance("SHA-256").digest(deckey);

        byte[] base64Key =  Base64.decode(Config.getInstance().getPK(), Base64.DEFAULT);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(base64Key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        //Cifro con la clave publica
        Cipher cipher2 = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        cipher2.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] cipherkey = cipher2.doFinal(key);

        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        GZIPOutputStream zipOut=new GZIPOutputStream(bos);

        byte[] buf=text.getBytes("ISO-8859-1");
        zipOut.write(buf);
        zipOut.close();
        byte[] zipclear = bos.toByteArray();

        //IMPORTANTE AES-128: La clave AES es la primera mitad del hash key y
        // la segunda mitad es el IV
        byte[] truekey=new byte[16];
        System.arraycopy(key, 0, truekey, 0, 16);
        byte[] iv=new byte[16];
        System.arraycopy(key, 16, iv, 0, 16);
        byte[] zipcipher=simetricEncode(zipclear, truekey, iv);
        byte[] cipherbuffer=new byte[cipherkey.length+zipcipher.length];
        System.arraycopy(cipherkey, 0, cipherbuffer, 0, cipherkey.length);
        System.arraycopy(zipcipher, 0, cipherbuffer, cipherkey.length, zipcipher.length);

        return Base64.encodeToString(cipherbuffer, Base64.NO_WRAP);
    }

    //Convierte bytes a un string hexadecimal en mayusculas
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
