/*
 * Nothing here reaches an HSM, where a real partition keeps its objects inside the device. A slot
 * exists only as a local file, so getSlotList reports just the slot files present in the
 * directory. Every change to a slot rewrites the whole file, encrypted again under a new random
 * salt and IV.
 */
package com.safenetinc.luna;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Luna HSM and its Java library (com.safenetinc.luna), which cannot be had here:
 * only the members LunaCrypter calls. Each slot is a file slot&lt;N&gt;.keys under the directory that
 * the system property luna.standin.dir names, holding its keys and certificates encrypted
 * (AES/GCM) under a key derived from the slot's pin. The first login to a slot creates it with
 * that pin; later logins with another pin fail. The slot logged in last is the session that the
 * provider's key store and the key classes work on.
 */
public class LunaSlotManager
{
    public static final String DIR_PROPERTY = "luna.standin.dir";

    private static final LunaSlotManager instance = new LunaSlotManager();

    private File slotFile;
    private String pin;
    /** alias to { Key, Certificate }, either may be null */
    private Map<String, Object[]> entries;
    private boolean secretKeysExtractable;
    private String loginError = "Not logged in to a slot.";

    public static LunaSlotManager getInstance()
    {
        return instance;
    }

    private static File dir()
    {
        String dir = System.getProperty(DIR_PROPERTY);
        return (dir == null || dir.length() == 0) ? null : new File(dir);
    }

    public int[] getSlotList()
    {
        File dir = dir();
        String[] names = (dir == null) ? null : dir.list();
        List<Integer> slots = new ArrayList<Integer>();
        for (int i = 0; names != null && i < names.length; i++)
        {
            if (names[i].matches("slot\\d+\\.keys"))
                slots.add(Integer.valueOf(names[i].substring(4, names[i].length() - 5)));
        }
        int[] list = new int[slots.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = slots.get(i);
        Arrays.sort(list);
        return list;
    }

    public boolean login(int slot, String pin)
    {
        logout();
        File dir = dir();
        if (dir == null)
        {
            loginError = "No HSM directory: the system property " + DIR_PROPERTY + " is not set.";
            return false;
        }
        if (pin == null || pin.length() == 0)
        {
            loginError = "Login to slot " + slot + " needs a pin.";
            return false;
        }
        File file = new File(dir, "slot" + slot + ".keys");
        try
        {
            Map<String, Object[]> read = new LinkedHashMap<String, Object[]>();
            if (file.exists())
                read(Files.readAllBytes(file.toPath()), pin, read);
            slotFile = file;
            this.pin = pin;
            entries = read;
            if (!file.exists())
            {
                dir.mkdirs();
                save();
            }
            return true;
        }
        catch (javax.crypto.AEADBadTagException e)
        {
            loginError = "Login to slot " + slot + " failed: wrong pin.";
        }
        catch (Exception e)
        {
            loginError = "Login to slot " + slot + " failed: " + e;
        }
        return false;
    }

    public void logout()
    {
        slotFile = null;
        pin = null;
        entries = null;
        loginError = "Not logged in to a slot.";
    }

    public void setSecretKeysExtractable(boolean extractable)
    {
        secretKeysExtractable = extractable;
    }

    public boolean areSecretKeysExtractable()
    {
        return secretKeysExtractable;
    }

    public boolean isLoggedIn()
    {
        return entries != null;
    }

    /** Why there is no session: the last login's failure. */
    public String getLoginError()
    {
        return loginError;
    }

    private Map<String, Object[]> session()
    {
        if (entries == null)
            throw new IllegalStateException(loginError);
        return entries;
    }

    public List<String> aliases()
    {
        return new ArrayList<String>(session().keySet());
    }

    public Key getKey(String alias)
    {
        Object[] entry = session().get(alias);
        return entry == null ? null : (Key) entry[0];
    }

    public Certificate getCertificate(String alias)
    {
        Object[] entry = session().get(alias);
        return entry == null ? null : (Certificate) entry[1];
    }

    public void setKey(String alias, Key key)
    {
        Object[] entry = session().get(alias);
        entries.put(alias, new Object[] { key, entry == null ? null : entry[1] });
        save();
    }

    public void setCertificate(String alias, Certificate cert)
    {
        Object[] entry = session().get(alias);
        entries.put(alias, new Object[] { entry == null ? null : entry[0], cert });
        save();
    }

    public void delete(String alias)
    {
        session().remove(alias);
        save();
    }

    private void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(entries.size());
            for (Map.Entry<String, Object[]> e : entries.entrySet())
            {
                Key key = (Key) e.getValue()[0];
                Certificate cert = (Certificate) e.getValue()[1];
                out.writeUTF(e.getKey());
                out.writeUTF(key == null ? "" : (key instanceof SecretKey ? "secret:" : "private:") + key.getAlgorithm());
                writeBytes(out, key == null ? new byte[0] : key.getEncoded());
                writeBytes(out, cert == null ? new byte[0] : cert.getEncoded());
            }
            // The slot file is 16 bytes of salt, then 12 bytes of IV, then the AES/GCM ciphertext
            // with its 128-bit tag. read splits the file at those offsets. A wrong pin fails the
            // tag check there as AEADBadTagException, which login reports as a wrong pin.
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(salt);
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, iv));
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(salt);
            file.write(iv);
            file.write(cipher.doFinal(bytes.toByteArray()));
            Files.write(slotFile.toPath(), file.toByteArray());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void read(byte[] file, String pin, Map<String, Object[]> entries)
    throws IOException, GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, Arrays.copyOf(file, 16)),
                new GCMParameterSpec(128, Arrays.copyOfRange(file, 16, 28)));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher.doFinal(file, 28, file.length - 28)));
        for (int n = in.readInt(); n > 0; n--)
        {
            String alias = in.readUTF();
            String type = in.readUTF();
            byte[] keyBytes = readBytes(in);
            byte[] certBytes = readBytes(in);
            Key key = null;
            if (type.startsWith("secret:"))
                key = new SecretKeySpec(keyBytes, type.substring(7));
            else if (type.startsWith("private:"))
                key = KeyFactory.getInstance(type.substring(8)).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Certificate cert = certBytes.length == 0 ? null
                    : CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
            entries.put(alias, new Object[] { key, cert });
        }
    }

    private static SecretKey pinKey(String pin, byte[] salt) throws GeneralSecurityException
    {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
    {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
