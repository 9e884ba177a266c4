/*
 * Derives an Ed25519 keypair from a Solana secret given as Base58 or as a bracketed byte list,
 * then signs either a login challenge or a serialized transaction with it. Both public entry
 * points pass a callback into signWithEphemeralKey. That function derives the public key first and
 * hands it to the callback to get the message, because the message can depend on the wallet
 * address. Curve arithmetic uses extended coordinates reduced mod P, with scalarMult built on
 * pointAdd and encodePoint producing the 32-byte point form. Decoded key bytes and digests are
 * wiped in a finally block.
 */
package `fun`.welmetra.app.wallet

import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest

object Ed25519EphemeralSigner {
    /**
     * P is 2^255 - 19, and every coordinate operation is reduced modulo it.
     */
    private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * Q is the modulus for the nonce r, the challenge k and the S half of the signature.
     */
    private val Q = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
    private val D = BigInteger("37095705934669439343138083508754565189542113879843219016388785533085940283555")
    /**
     * Precomputed 2·D mod P, used only in the c term of pointAdd.
     */
    private val TWO_D = D.shiftLeft(1).mod(P)
    private val BX = BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202")
    private val BY = BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960")
    
    private data class ExtPoint(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)
    /**
     * The neutral element (0, 1, 1, 0) that the ladder in scalarMult starts from.
     */
    private val IDENTITY = ExtPoint(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
    /**
     * T is x·y because Z is 1, which matches the extended-coordinate rule T = XY/Z.
     */
    private val BASE_POINT = ExtPoint(BX, BY, BigInteger.ONE, BX.multiply(BY).mod(P))

    suspend fun authenticateChallengeWithEphemeralKey(
        rawSecretInput: String,
        challengeProvider: suspend (walletBase58: String) -> String
    ): Pair<String, String> {
        // The wallet address is the Base58 form of the derived 32-byte public key, and the text
        // that challengeProvider returns for it is signed as UTF-8 bytes.
        val (walletBase58, sig64) = signWithEphemeralKey(rawSecretInput) { pubBytes32 ->
            val walletBase58 = Base58Codec.encode(pubBytes32)
            val challenge = challengeProvider(walletBase58)
            Pair(walletBase58, challenge.toByteArray(Charsets.UTF_8))
        }
        // Both returned strings are Base58: the wallet address and the 64-byte signature.
        return Pair(walletBase58, Base58Codec.encode(sig64))
    }

    suspend fun signWireTransactionWithEphemeralKey(
        rawSecretInput: String,
        wireTxBuilder: suspend (walletBytes32: ByteArray) -> ByteArray
    ): Pair<String, String> {
        // The lambda assigns this variable so the full envelope is still available after signing.
        var unsignedTx = ByteArray(0)
        val (walletBase58, sig64) = signWithEphemeralKey(rawSecretInput) { pubBytes32 ->
            val walletBase58 = Base58Codec.encode(pubBytes32)
            unsignedTx = wireTxBuilder(pubBytes32)
            // Only envelopes longer than 65 bytes whose first byte is 1 are accepted, so bytes
            // 1..64 form one signature slot and the signed message starts at offset 65; a 65-byte
            // array would leave an empty message and is rejected.
            if (unsignedTx.size <= 65 || unsignedTx[0].toInt() != 1) {
                throw IllegalArgumentException("Invalid Solana wire transaction envelope.")
            }
            Pair(walletBase58, unsignedTx.copyOfRange(65, unsignedTx.size))
        }
        // The signature overwrites bytes 1 through 64 of a copy, the rest stays as the builder
        // produced it, and the result is Base64 without line breaks.
        val signedTx = unsignedTx.copyOf()
        System.arraycopy(sig64, 0, signedTx, 1, 64)
        return Pair(walletBase58, Base64.encodeToString(signedTx, Base64.NO_WRAP))
    }

    private suspend fun signWithEphemeralKey(
        rawSecretInput: String,
        messageSupplier: suspend (pubBytes32: ByteArray) -> Pair<String, ByteArray>
    ): Pair<String, ByteArray> {
        // Holds either 32 seed bytes or 64 bytes of seed followed by public key, since
        // parseRawSecretBytes rejects every other length.
        val rawDecoded = parseRawSecretBytes(rawSecretInput)
        val seed32 = ByteArray(32)
        // Temporary private-key derived material. These locals stay inside this
        // function and are zeroed before it returns or throws.
        var shaDigest: ByteArray? = null
        var scalarBytes: ByteArray? = null
        var rDigest: ByteArray? = null

        try {
            // Only the first 32 bytes are hashed; the lower half of the digest becomes the secret
            // scalar and the upper half becomes the nonce prefix.
            System.arraycopy(rawDecoded, 0, seed32, 0, 32)
            
            val sha = sha512(seed32)
            shaDigest = sha
            val scalar = sha.copyOfRange(0, 32)
            scalarBytes = scalar

            // Clamping clears the low three bits, clears bit 255 and sets bit 254; for example, a
            // first byte of 0xFF becomes 0xF8 and a last byte of 0x00 becomes 0x40.
            scalar[0] = (scalar[0].toInt() and 0xF8).toByte()
            scalar[31] = (scalar[31].toInt() and 0x7F).toByte()
            scalar[31] = (scalar[31].toInt() or 0x40).toByte()

            val s = fromLittleEndian(scalar)
            val pubPoint = scalarMult(BASE_POINT, s)
            val pubBytes32 = encodePoint(pubPoint)

            // For a 64-byte input, the trailing half must equal the derived public key, otherwise
            // nothing is signed.
            if (rawDecoded.size == 64) {
                val embeddedPub = rawDecoded.copyOfRange(32, 64)
                if (!embeddedPub.contentEquals(pubBytes32)) {
                    throw IllegalArgumentException("Invalid Solana private key: public key verification failed.")
                }
            }

            // The wallet string comes back from the callback and is returned unchanged.
            val (walletBase58, msgBytes) = messageSupplier(pubBytes32)

            // r = SHA-512(prefix || message) mod Q, so the same key and message always give the
            // same signature.
            val prefix = sha.copyOfRange(32, 64)
            rDigest = sha512(prefix + msgBytes)
            prefix.fill(0)

            val r = fromLittleEndian(rDigest).mod(Q)
            val bigR = encodePoint(scalarMult(BASE_POINT, r))

            // k = SHA-512(R || A || M) mod Q, then S = r + k·s mod Q, and the signature is R
            // followed by S in little-endian form, 64 bytes in total.
            val kDigest = sha512(bigR + pubBytes32 + msgBytes)
            val k = fromLittleEndian(kDigest).mod(Q)
            val sSig = r.add(k.multiply(s)).mod(Q)

            val sBytes = toLittleEndian32(sSig)
            val fullSig64 = bigR + sBytes

            return Pair(walletBase58, fullSig64)
        } finally {
            rawDecoded.fill(0)
            seed32.fill(0)
            shaDigest?.fill(0)
            scalarBytes?.fill(0)
            rDigest?.fill(0)
        }
    }

    /**
     * Surrounding whitespace is trimmed first, and blank input throws.
     */
    private fun parseRawSecretBytes(input: String): ByteArray {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) {
            throw IllegalArgumentException("Please enter your Solana private key.")
        }

        // Bracketed input is read as comma-separated decimals. For example, "[7, 255]" gives bytes
        // 0x07 0xFF and then fails the length check, while an empty or non-numeric entry such as a
        // trailing comma throws.
        val bytes = if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            val inner = trimmed.substring(1, trimmed.length - 1).trim()
            if (inner.isEmpty()) {
                throw IllegalArgumentException("Private key array is empty.")
            }
            val parts = inner.split(",")
            val arr = ByteArray(parts.size)
            for (i in parts.indices) {
                val v = parts[i].trim().toIntOrNull()
                    ?: throw IllegalArgumentException("Invalid byte value in JSON private key array.")
                if (v !in 0..255) {
                    throw IllegalArgumentException("Byte value out of range (0..255) in JSON array.")
                }
                arr[i] = v.toByte()
            }
            arr
        } else {
            Base58Codec.decode(trimmed)
        }

        // Any other length is wiped before the error is thrown.
        if (bytes.size != 32 && bytes.size != 64) {
            bytes.fill(0)
            throw IllegalArgumentException("Invalid Solana private key length (${bytes.size} bytes). Expected 64-byte Base58/JSON keypair or 32-byte seed.")
        }

        return bytes
    }

    private fun sha512(data: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-512").digest(data)
    }

    /**
     * Reverses the bytes to big-endian and reads them as unsigned; for example, [0x01, 0x02]
     * yields 0x0201 = 513.
     */
    private fun fromLittleEndian(bytes: ByteArray): BigInteger {
        val be = ByteArray(bytes.size)
        for (i in bytes.indices) {
            be[bytes.size - 1 - i] = bytes[i]
        }
        return BigInteger(1, be)
    }

    /**
     * Writes the lowest 32 bytes in little-endian order and zero-pads the rest. A sign byte added
     * by toByteArray is dropped or lands as a zero: 255 gives [0x00, 0xFF], so out[0] = 0xFF and
     * out[1] = 0.
     */
    private fun toLittleEndian32(v: BigInteger): ByteArray {
        val be = v.toByteArray()
        val out = ByteArray(32)
        var idx = 0
        for (i in (be.size - 1) downTo 0) {
            if (idx < 32) {
                out[idx] = be[i]
                idx++
            }
        }
        return out
    }

    /**
     * Converts to affine form by multiplying by the inverse of Z, stores y in little-endian order,
     * and puts the low bit of x into the top bit of byte 31, which is free since y < P < 2^255.
     */
    private fun encodePoint(pt: ExtPoint): ByteArray {
        val zInv = pt.z.modInverse(P)
        val x = pt.x.multiply(zInv).mod(P)
        val y = pt.y.multiply(zInv).mod(P)
        
        val out = toLittleEndian32(y)
        if (x.testBit(0)) {
            out[31] = (out[31].toInt() or 0x80).toByte()
        }
        return out
    }

    /**
     * Unified addition in extended coordinates, which scalarMult also calls with equal arguments
     * to double a point. BigInteger.mod never returns a negative value, so the subtractions stay
     * in 0..P-1.
     */
    private fun pointAdd(p1: ExtPoint, p2: ExtPoint): ExtPoint {
        val a = p1.y.subtract(p1.x).multiply(p2.y.subtract(p2.x)).mod(P)
        val b = p1.y.add(p1.x).multiply(p2.y.add(p2.x)).mod(P)
        val c = TWO_D.multiply(p1.t).mod(P).multiply(p2.t).mod(P)
        val d = BigInteger.TWO.multiply(p1.z).mod(P).multiply(p2.z).mod(P)
        val e = b.subtract(a).mod(P)
        val f = d.subtract(c).mod(P)
        val g = d.add(c).mod(P)
        val h = b.add(a).mod(P)
        val x3 = e.multiply(f).mod(P)
        val y3 = g.multiply(h).mod(P)
        val z3 = f.multiply(g).mod(P)
        val t3 = e.multiply(h).mod(P)
        return ExtPoint(x3, y3, z3, t3)
    }

    /**
     * A ladder over bits 255 down to 0 that keeps r1 = r0 + point. For scalar 3, bit 1 gives r0 =
     * point and r1 = 2·point, then bit 0 gives r0 = 3·point. Bits above 255 are ignored.
     */
    private fun scalarMult(point: ExtPoint, scalar: BigInteger): ExtPoint {
        var r0 = IDENTITY
        var r1 = point
        for (i in 255 downTo 0) {
            if (scalar.testBit(i)) {
                r0 = pointAdd(r0, r1)
                r1 = pointAdd(r1, r1)
            } else {
                r1 = pointAdd(r0, r1)
                r0 = pointAdd(r0, r0)
            }
        }
        return r0
    }
}
