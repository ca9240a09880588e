package com.ValdeNor.hpc.v41.docgen;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

/**
 * The engine's encryption settings. ENCRYPTION TYPE is 0 (no encryption) when absent; types 1 to
 * 4 load the PKCS12 keystore in CERTIFICATE FILE with CERTIFICATE PASSWORD, and a missing file
 * throws FileNotFoundException.
 */
public class EncryptionKeywords
{
	private final int		type;
	private final String	alias;
	private KeyStore		cert;

	public EncryptionKeywords(Map settings) throws IOException, GeneralSecurityException
	{
		String typeString = (String) settings.get("ENCRYPTION TYPE");
		type = (typeString == null) ? 0 : Integer.parseInt(typeString);
		alias = (String) settings.get("CERTIFICATE ALIAS");
		if (type >= 1 && type <= 4)
		{
			FileInputStream in = new FileInputStream((String) settings.get("CERTIFICATE FILE"));
			try
			{
				cert = KeyStore.getInstance("PKCS12");
				cert.load(in, ((String) settings.get("CERTIFICATE PASSWORD")).toCharArray());
			}
			finally
			{
				in.close();
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public KeyStore getCert()
	{
		return cert;
	}

	public String getAlias()
	{
		return alias;
	}
}
