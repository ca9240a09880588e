/*
 * Generates a random triple-DES key through the Bouncy Castle provider and prepares a
 * DESede/CFB8/NoPadding cipher for encryption. It exposes the key and the initialization vector
 * that the cipher chose.
 */
package com.ValdeNor.hpc.v41.docgen;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TripleDESCryptoServiceProvider {

    private final KeyGenerator keyGenerator;
    private final SecretKey key;
    private final byte[] iv;
    private final int keySize;
    private final Cipher cipher;

    public TripleDESCryptoServiceProvider(int keySize, int keyReference) throws Exception {
        this.keySize = keySize;

        // Ensure Bouncy Castle provider is added to use DESede with CFB8/NoPadding
        Security.addProvider(new BouncyCastleProvider());

        keyGenerator = KeyGenerator.getInstance("DESede", "BC");
        // keySize is given in bits and passed straight to the generator, so a size it does not
        // support fails here.
        keyGenerator.init(this.keySize);
        key = keyGenerator.generateKey();

        // Initialize the cipher with Bouncy Castle
        cipher = Cipher.getInstance("DESede/CFB8/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // init was given no parameters, so the provider picked a random IV, which can only be read
        // after init.
        iv = cipher.getIV();
    }

    public byte[] GetIV() {
        return iv;
    }

    public SecretKey GetKey() {
        return key;
    }
}
