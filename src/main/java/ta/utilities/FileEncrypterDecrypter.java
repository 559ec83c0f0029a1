/*
 * Encrypts a text into a file and decrypts such a file back into text with a caller-supplied key
 * and cipher transformation, storing the initialization vector as the first bytes of the file so
 * decrypt can rebuild the cipher state. encryptOrDecrypt drives this from run arguments: it builds
 * an AES/CBC/PKCS5Padding instance from a key file or key string, then either loads the decrypted
 * text into Configuration's shared properties or encrypts a file and exits the JVM. One Cipher is
 * kept per instance and re-initialised on every call, so an instance is not meant for concurrent
 * use.
 */
package ta.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.entities.constants.FailCodes;

/**
 * Utility Class for encryption and decryption of files. The class accepts a SecretKey object and
 * a transformation algorithm used for the encryption.
 *
 */
public class FileEncrypterDecrypter {

    private static final Logger LOG = LoggerFactory.getLogger(FileEncrypterDecrypter.class);

    private SecretKey secretKey;
    private Cipher cipher;

    /**
     * Cipher.getInstance fails here for an unknown transformation, so a bad name is reported
     * before any file is touched.
     */
    public FileEncrypterDecrypter(SecretKey secretKey, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
        this.secretKey = secretKey;
        this.cipher = Cipher.getInstance(transformation);
    }

    /**
     * Encrypts a string and stores it in the specified file
     *
     * @param content  the string to encrypt
     * @param fileName the file where the result of the encryption is stored
     */
    public void encrypt(String content, String fileName) throws IOException, InvalidKeyException {
        try (FileOutputStream fileOut = new FileOutputStream(fileName);
             CipherOutputStream cipherOut = new CipherOutputStream(fileOut, cipher)) {
            // Initialising after the stream is built works because nothing has passed through
            // cipherOut yet; ENCRYPT_MODE without parameters makes the cipher generate a fresh IV,
            // which getIV then returns.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = cipher.getIV();
            // The IV goes straight to fileOut, unencrypted, ahead of the ciphertext; for AES/CBC
            // it is 16 bytes, the length decrypt reads back.
            fileOut.write(iv);
            // getBytes uses the platform default charset, matching the InputStreamReader in
            // decrypt when both run with the same default. Closing cipherOut before fileOut
            // flushes the final padded block.
            cipherOut.write(content.getBytes());
        } catch (IOException e) {
            LOG.error("Failed to read file at path {} with cipher", fileName);
            throw e;
        } catch (InvalidKeyException e) {
            LOG.error("The encryption key specified is invalid");
            throw e;
        }
    }

    /**
     * Decrypts the content of a file and returns the content in a string
     *
     * @param fileName the file to decrypt
     */
    public String decrypt(String fileName) throws InvalidAlgorithmParameterException, InvalidKeyException, IOException {
        String content = null;
        try (FileInputStream fileIn = new FileInputStream(fileName)) {
            // Sixteen bytes is the AES block size and so the IV length written by encrypt for the
            // AES transformation built in encryptOrDecrypt.
            byte[] fileIv = new byte[16];
            fileIn.read(fileIv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(fileIv));
            try (CipherInputStream cipherIn = new CipherInputStream(fileIn, cipher);
                 InputStreamReader inputReader = new InputStreamReader(cipherIn);
                 BufferedReader reader = new BufferedReader(inputReader)) {

                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are rejoined with the system line separator, so every line, including the
                // last, ends with one. Example: decrypted "a\nb" returns "a" + separator + "b" +
                // separator.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.lineSeparator());
                }
                content = sb.toString();
            }
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | IOException e) {
            LOG.error("Something went wrong while trying to decrypt {}", fileName);
            throw e;
        }
        return content;
    }

    /**
     * Starts the encrypting or decrypting process depending on whether encryption or decryption was requested
     */
    public static void encryptOrDecrypt() throws Throwable {
        String file = null;
        FileEncrypterDecrypter fed = null;
        // A key file takes precedence over an inline key when both are given; its raw bytes become
        // the AES key, so it must hold 16, 24 or 32 bytes.
        if (AutomixArgs.getDynamicParams().containsKey("secretKeyFilePath")) {
            SecretKey secretKey = new SecretKeySpec(IOUtils.
                    toByteArray(new FileInputStream(new File(AutomixArgs.getDynamicParams().get("secretKeyFilePath")))), "AES");
            fed = new FileEncrypterDecrypter(secretKey, "AES/CBC/PKCS5Padding");
        } else if (AutomixArgs.getDynamicParams().containsKey("secretKey")) {
            // The inline key's UTF-8 bytes are the key, so for example a 16-character ASCII string
            // gives a 128-bit AES key.
            SecretKey secretKey = new SecretKeySpec(AutomixArgs.getDynamicParams().get("secretKey").getBytes(StandardCharsets.UTF_8), "AES");
            fed = new FileEncrypterDecrypter(secretKey, "AES/CBC/PKCS5Padding");
        } else {
            LOG.error("You need to specify -DsecretKeyFilePath or -DsecretKey");
            Util.handleAutomixFailure(FailCodes.WRONG_ARGUMENTS, null);
        }

        if (AutomixArgs.isDecrypt()) {
            LOG.info("You can specify the file to decrypt with -DfileToDecrypt");
            assert fed != null;
            // The decrypted text is parsed in properties format into Configuration's shared
            // Properties, adding or replacing keys that later Configuration.get calls return.
            Configuration.getProps().load(new StringReader(
                    fed.decrypt(AutomixArgs.getDynamicParams().getOrDefault("fileToDecrypt", "secret.enc"))));
        } else if (AutomixArgs.isEncrypt()) {
            if (AutomixArgs.getDynamicParams().containsKey("pathToFileToEncrypt")) {
                file = AutomixArgs.getDynamicParams().get("pathToFileToEncrypt");
            } else {
                LOG.error("You need to specify -DpathToFileToEncrypt");
                Util.handleAutomixFailure(FailCodes.WRONG_ARGUMENTS, null);
            }
            assert fed != null;
            // Encrypt and decrypt default to the same file name, so an encrypt run followed by a
            // decrypt run needs no file arguments.
            fed.encrypt(Util.readFileLineByLine(file),
                    AutomixArgs.getDynamicParams().getOrDefault("saveEncryptedFileWithName", "secret.enc"));
            // The process exits with the success code right after writing the file; when neither
            // mode is requested the method just returns.
            System.exit(FailCodes.NO_FAILURE);
        }
    }
}
