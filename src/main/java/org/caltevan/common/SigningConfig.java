package org.caltevan.common;

/**
 * Plain signing settings holder; every field starts null or false until a caller fills it in.
 */
public class SigningConfig
{
	public SigningConfig()
	{

	}

	public boolean testMode;

	public String mode;
	
	public String keyStorePath;
	
	public String keyStorePassword;
	
	public String alias;
	
	public String aliasPassword;

	public String algorithm;
}
