/*
 * Builds an RSA public key from the Base64 X.509 text embedded here and encrypts strings with it;
 * callers pass the key from getPublicKey into publicEncrypt.
 */
package com.galsatia.hf.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtils {

    @Throws(Exception::class)
    fun getPublicKey(): PublicKey? {
        val publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCDq+vAeWR8ejtvraOSLZEBVM/N\n" +
                "7BMYV6uK6ANa81A4BNggPSAuhtKDYjVQQb1LdpHGBSLs5++Oj3DxoO/g9TbY4MyI\n" +
                "Nz8IL7W7hj0NhFvfKbSfgGUJtz2ZGTPuaXufX21lovlwWiH0+UFl/nz5dWXE8W+o\n" +
                "q19XX0+DldkubK2nwQIDAQAB"
        val kf = KeyFactory.getInstance("RSA")
        val keySpec = X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))
        return kf.generatePublic(keySpec)
    }

    @Throws(Exception::class)
    fun publicEncrypt(data: String, publicKey: PublicKey?): ByteArray {
        val cipher: Cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, publicKey)
        }
        // The string is turned into bytes with the platform default charset. PKCS#1 padding limits
        // the input to the key's byte length minus 11, and longer input makes doFinal throw.
        return cipher.doFinal(data.toByteArray())
    }
}
