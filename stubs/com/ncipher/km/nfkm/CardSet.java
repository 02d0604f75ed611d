package com.ncipher.km.nfkm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the nCipher card set that protects a security world's keys (see SecurityWorld):
 * opened with its pin, it seals and unseals key files with AES/GCM under a key derived from the
 * pin. The first opening creates the world's file "cardset" with that pin; later openings need
 * the same pin.
 */
public class CardSet
{
    private final File file;
    private char[] pin;

    CardSet(File dir)
    {
        file = new File(dir, "cardset");
    }

    public synchronized void open(char[] pin) throws IOException
    {
        this.pin = null;
        if (pin == null || pin.length == 0)
            throw new IOException("The card set needs a pin.");
        try
        {
            if (file.exists())
                unseal(Files.readAllBytes(file.toPath()), pin);
            else
            {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), seal("cardset".getBytes(), pin));
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("The card set cannot be opened: wrong pin.", e);
        }
        this.pin = pin.clone();
    }

    public synchronized boolean isOpen()
    {
        return pin != null;
    }

    synchronized byte[] seal(byte[] plain) throws GeneralSecurityException
    {
        return seal(plain, openPin());
    }

    synchronized byte[] unseal(byte[] sealed) throws GeneralSecurityException
    {
        return unseal(sealed, openPin());
    }

    private char[] openPin() throws GeneralSecurityException
    {
        if (pin == null)
            throw new GeneralSecurityException("The card set is not open.");
        return pin;
    }

    private static byte[] seal(byte[] plain, char[] pin) throws GeneralSecurityException
    {
        byte[] out = new byte[28 + plain.length + 16];
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, iv));
        System.arraycopy(salt, 0, out, 0, 16);
        System.arraycopy(iv, 0, out, 16, 12);
        cipher.doFinal(plain, 0, plain.length, out, 28);
        return out;
    }

    private static byte[] unseal(byte[] sealed, char[] pin) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, Arrays.copyOf(sealed, 16)),
                new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 16, 28)));
        return cipher.doFinal(sealed, 28, sealed.length - 28);
    }

    private static SecretKeySpec pinKey(char[] pin, byte[] salt) throws GeneralSecurityException
    {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin, salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
