/*
 * Stand-in for Windows DPAPI (jna-platform's Crypt32Util) on machines that are not Windows; only
 * the two calls the game makes. Data is sealed with AES-GCM under a random key kept in the user's
 * home folder (readable by that user alone), so what one user stores only that user can read back.
 */
package com.sun.jna.platform.win32;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt32Util {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypt32Util() {}

    public static byte[] cryptProtectData(byte[] data) {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, data, 0, data.length);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    public static byte[] cryptUnprotectData(byte[] data) {
        if (data.length < 12 + 16) throw new IllegalStateException("数据已损坏");
        return run(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(data, 12), data, 12, data.length - 12);
    }

    private static byte[] run(int mode, byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(userKey(), "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized byte[] userKey() {
        Path file = Path.of(System.getProperty("user.home"), ".valvavo", "dpapi.key");
        try {
            if (Files.isRegularFile(file)) return Files.readAllBytes(file);
            Files.createDirectories(file.getParent());
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            Files.write(file, key);
            return key;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
