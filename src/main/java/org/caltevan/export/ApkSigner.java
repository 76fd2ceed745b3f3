package org.caltevan.export;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import calridor.security.zipsigner.ProgressEvent;
import calridor.security.zipsigner.ProgressListener;
import calridor.security.zipsigner.ZipSigner;
import calridor.security.zipsigner.optional.CustomKeySigner;
import calridor.security.zipsigner.optional.PasswordObfuscator;

public class ApkSigner {
	
	private final String inputPath;
	private final String outputPath;
	
	public ApkSigner(String path) {
		inputPath = path;
		// For "app.APK" the last four characters are dropped and "-signed.apk" appended, giving
		// "app-signed.apk"; a path not ending in .apk in any case leaves this null, so every sign
		// call returns null.
		outputPath = path.toLowerCase().endsWith(".apk") ? path.substring(0, path.length() - 4) + "-signed.apk" : null;
	}
	
	
	private String signApk(String mode, String ksPath,
	                       String ksPw, String alias,
	                       String aliasPw,
	                       String signatureAlgorithm) {
		if (outputPath == null) return null;
		
		ZipSigner signer;
		
		try {
			signer = new ZipSigner();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
		// 不处理签名进度
		signer.addListener(new ProgressListener() {
			@Override
			public void onProgress(ProgressEvent event) {
			
			}
		});
		
		// A null mode selects the keystore branch; signWithKeystore always passes null here, while
		// signWithMode passes its argument.
		if (mode == null) {
			File keyStoreFile = new File(ksPath);
			
			char[] keyStorePassword = (ksPw != null ? PasswordObfuscator.getInstance().decodeKeystorePassword(ksPath, ksPw) : null);
			char[] aliasPassword = aliasPw != null ? PasswordObfuscator.getInstance().decodeAliasPassword(ksPath, alias, aliasPw) : null;
			
			assert keyStorePassword != null;
			assert aliasPassword != null;
			try {
				CustomKeySigner.signZip(signer,
						keyStoreFile.getAbsolutePath(),
						keyStorePassword, alias,
						aliasPassword,
						signatureAlgorithm,
						inputPath,
						outputPath);
			} catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		} else {
			try {
				// A blank or whitespace-only mode skips setKeyMode, so the signer keeps whatever
				// key mode it already has.
				if (mode.trim().length() > 0) signer.setKeyMode(mode);
				signer.signZip(inputPath, outputPath);
			} catch (IOException | GeneralSecurityException ex) {
				ex.printStackTrace();
				return "";
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				return "";
			}
		}
		
		return outputPath;
	}
	
	public String signWithMode(String keyMode) {
		return signApk(keyMode, null, null, null, null, null);
	}
	
	public String signWithKeystore(String keyStorePath, String keyStorePasswordObfuscated, String keyAlias, String keyAliasPasswordObfuscated, String signatureAlgorithm) {
		return signApk(null, keyStorePath, keyStorePasswordObfuscated, keyAlias, keyAliasPasswordObfuscated, signatureAlgorithm);
	}
}
