package com.ValdeNor.hpc.v41.docgen;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A job's symmetric key and IV: type 1 AES-128, 2 AES-256, 3 Triple-DES 112-bit, 4 Triple-DES
 * 168-bit, 0 none. Any other type, or a key that cannot be made or wrapped, gives getTipo() -1.
 * The encrypted array is the key followed by the IV, under the RSA public key of the alias's
 * certificate.
 */
public class EncryptionRSA
{
	static
	{
		// DGECtrlSocket asks for the "BC" provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	private int		tipo;
	private byte[]	simetricKey;
	private byte[]	simetricIV;
	private byte[]	encryptedArray;

	public EncryptionRSA(KeyStore cert, String alias, int type)
	{
		tipo = type;
		try
		{
			if (type == 1 || type == 2)
			{
				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				keyGenerator.init(type == 1 ? 128 : 256);
				simetricKey = keyGenerator.generateKey().getEncoded();
				simetricIV = new byte[16];
				new SecureRandom().nextBytes(simetricIV);
			}
			else if (type == 3 || type == 4)
			{
				TripleDESCryptoServiceProvider tripleDES = new TripleDESCryptoServiceProvider(type == 3 ? 112 : 168, type);
				simetricKey = tripleDES.GetKey().getEncoded();
				simetricIV = tripleDES.GetIV();
			}
			else
			{
				if (type != 0)
					tipo = -1;
				return;
			}
			byte[] keyAndIV = new byte[simetricKey.length + simetricIV.length];
			System.arraycopy(simetricKey, 0, keyAndIV, 0, simetricKey.length);
			System.arraycopy(simetricIV, 0, keyAndIV, simetricKey.length, simetricIV.length);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, cert.getCertificate(alias).getPublicKey());
			encryptedArray = rsa.doFinal(keyAndIV);
		}
		catch (Exception e)
		{
			tipo = -1;
		}
	}

	public int getTipo()
	{
		return tipo;
	}

	public byte[] getsimetricKey()
	{
		return simetricKey;
	}

	public byte[] getsimetricIV()
	{
		return simetricIV;
	}

	public byte[] getEncryptedArray()
	{
		return encryptedArray;
	}

	/**
	 * Passes one block through the job's running cipher; an empty array when the cipher holds the
	 * bytes back.
	 */
	public static byte[] cifrarIntermedio(byte[] data, Cipher cipher)
	{
		byte[] result = cipher.update(data);
		return (result == null) ? new byte[0] : result;
	}

	public static byte[] desCifrar(byte[] data, Cipher cipher)
	{
		return cifrarIntermedio(data, cipher);
	}
}
