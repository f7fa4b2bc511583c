/*
 * Encrypts and decrypts text with AES-GCM under one key, which is created on first use and kept
 * Base64-encoded in private SharedPreferences. Every call reads that key back. encrypt emits
 * Base64 of a random 12-byte IV followed by the ciphertext and 128-bit tag, and decrypt splits
 * that same layout. encryptBytes wraps encrypt with Base64 for binary input.
 */
package com.brironor.app.util

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * App-side AES-GCM encryption for AI data using a key stored in SharedPreferences.
 */
object AiCrypto {
    private const val PREFS = "ai_crypto_prefs"
    private const val KEY_ALIAS = "ai_e2e_key_v1"

    private fun getOrCreateKey(context: Context): SecretKeySpec {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var b64 = prefs.getString(KEY_ALIAS, null)
        if (b64 == null) {
            // generate key using deviceId + random
            val seed = AppPrefs.deviceId(context) + UUID.randomUUID().toString() + System.currentTimeMillis()
            val key = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
            b64 = Base64.encodeToString(key, Base64.NO_WRAP)
            prefs.edit().putString(KEY_ALIAS, b64).apply()
        }
        val raw = Base64.decode(b64, Base64.NO_WRAP)
        // Values under 32 bytes are hashed up to 32, and longer ones keep their first 32, so the
        // result is always an AES-256 key.
        val keyBytes = if (raw.size >= 32) raw.copyOf(32) else MessageDigest.getInstance("SHA-256").digest(raw).copyOf(32)
        return SecretKeySpec(keyBytes, "AES")
    }

    fun encrypt(context: Context, plain: String): String {
        val key = getOrCreateKey(context)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // Each call draws a fresh random IV, since GCM must not reuse an IV under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val enc = c.doFinal(plain.toByteArray(Charsets.UTF_8))
        // For example, 5 plaintext bytes give 12 + 5 + 16 = 33 bytes, which encode to 44 Base64
        // characters.
        val out = iv + enc
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    fun decrypt(context: Context, b64Cipher: String): String {
        val key = getOrCreateKey(context)
        val data = Base64.decode(b64Cipher, Base64.NO_WRAP)
        // Input too short to hold an IV yields an empty string. A wrong key or altered data makes
        // doFinal throw instead.
        if (data.size < 12) return ""
        val iv = data.copyOfRange(0, 12)
        val enc = data.copyOfRange(12, data.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val dec = c.doFinal(enc)
        return String(dec, Charsets.UTF_8)
    }

    fun encryptBytes(context: Context, bytes: ByteArray): ByteArray {
        // base64 then encrypt, returning the encrypted text base64-encoded again
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val enc = encrypt(context, b64)
        // Reversing this takes an outer Base64 decode, then decrypt, then a Base64 decode of its
        // result.
        return enc.toByteArray(Charsets.UTF_8).let { Base64.encode(it, Base64.NO_WRAP) }
    }
}
