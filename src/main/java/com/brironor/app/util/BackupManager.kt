package com.brironor.app.util

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password encryption of transfer blobs: AES-256-GCM with a key derived from the password by
 * PBKDF2. Layout: 16-byte salt, 12-byte IV, then the ciphertext with its 16-byte tag. A wrong
 * password fails the tag check, so [decrypt] throws.
 */
object BackupManager {
    private const val ITERATIONS = 120_000

    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    fun encrypt(payload: ByteArray, password: String): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        return salt + iv + c.doFinal(payload)
    }

    fun decrypt(data: ByteArray, password: String): ByteArray {
        require(data.size >= 28 + 16) { "Daten zu kurz" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(password, data.copyOfRange(0, 16)), GCMParameterSpec(128, data.copyOfRange(16, 28)))
        return c.doFinal(data, 28, data.size - 28)
    }
}
