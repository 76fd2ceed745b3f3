// Stand-in for the zip-signing library, written from its callers (ApkSigner, SignSetupActivity); not the published library.
package calridor.security.zipsigner;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * The stand-in's own test key for the built-in key modes ({@link ZipSigner#KEY_MODES}): an RSA 2048 key and a
 * self-signed certificate "CN=org.c.ide test key, OU=Export, O=org.c.ide" (valid 2008-2117),
 * generated once for this project with keytool. It is public, so it only suits test builds.
 */
final class TestKeys {
	private TestKeys() {
	}

	/** X.509 certificate, DER, base64. */
	static final String CERT =
			"MIIDKjCCAhKgAwIBAgIJAK424mzFQ3PyMA0GCSqGSIb3DQEBCwUAMEIxEjAQBgNVBAoTCW9yZy5j"
			+ "LmlkZTEPMA0GA1UECxMGRXhwb3J0MRswGQYDVQQDExJvcmcuYy5pZGUgdGVzdCBrZXkwIBcNMDgw"
			+ "MTAxMDAwMDAwWhgPMjExNzA3MDgwMDAwMDBaMEIxEjAQBgNVBAoTCW9yZy5jLmlkZTEPMA0GA1UE"
			+ "CxMGRXhwb3J0MRswGQYDVQQDExJvcmcuYy5pZGUgdGVzdCBrZXkwggEiMA0GCSqGSIb3DQEBAQUA"
			+ "A4IBDwAwggEKAoIBAQDL2U027P+sFmDWMSMhsOTb/7u6MxHq0wOJGXKUmHxDOk35K+iAW5y0KJm1"
			+ "AEMsHWUH66xkUIZ7e3KbQHyNEOLz+8IelMYkg8PMkEntmKm14024fnA8BgCJm/d1nCUukcSe1+jR"
			+ "G6HZutTSRS13w3UXz1x87eRscQ+/NCFfn2Lh0dt2NTOduLGkyL+mXsPvrJsmVEUvBn6wrszKSlti"
			+ "mQnKQla7AH0H6W4ILjyZjEQrmrgD9KY9HPVKa8rTIdzAoa11QKmAIaHvIx7SU2DV+0hqyPfM6v12"
			+ "9WQNlpc4mj4UvwY//TjUpkcL9tkG/3hP5Z7Gkqu6vAvg9xLGgTpGSpcvAgMBAAGjITAfMB0GA1Ud"
			+ "DgQWBBTZxM+dQ7dgql+8+LQMIPVmGFIztzANBgkqhkiG9w0BAQsFAAOCAQEAOCiLrOvrFiyWrZZu"
			+ "bzzTZorw1Gx6DFfmRIusp9KTDzHPSU4ppPpEIRvvVhTMuMfOE6cc8WDPTexBUgaFyrZoBCffAG4T"
			+ "jNZQozdgcx6KCwS7ufbZfVkauonoks2f6tmhR2IWh6fOiocQLCL18bdxvsWE5q5G1benV5aN1x6L"
			+ "ZAmrHku2uAl/D+WyUaYEZkWXQ2FvifBYOhA96ahLVBNC5XSszNdfoySY332IuieibCENkZy5ffMF"
			+ "ILKr9I+hoGXxxQvdQTcMlQS25lE3ViEANfEOZ3U+tKrOQ3H64kx3OZxk4DUiA2oUyaVKyshECE9c"
			+ "5Axx69DTDhdTRyreeSoAIQ==";

	/** PKCS#8 PrivateKeyInfo of the RSA key, DER, base64. */
	static final String KEY =
			"MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDL2U027P+sFmDWMSMhsOTb/7u6"
			+ "MxHq0wOJGXKUmHxDOk35K+iAW5y0KJm1AEMsHWUH66xkUIZ7e3KbQHyNEOLz+8IelMYkg8PMkEnt"
			+ "mKm14024fnA8BgCJm/d1nCUukcSe1+jRG6HZutTSRS13w3UXz1x87eRscQ+/NCFfn2Lh0dt2NTOd"
			+ "uLGkyL+mXsPvrJsmVEUvBn6wrszKSltimQnKQla7AH0H6W4ILjyZjEQrmrgD9KY9HPVKa8rTIdzA"
			+ "oa11QKmAIaHvIx7SU2DV+0hqyPfM6v129WQNlpc4mj4UvwY//TjUpkcL9tkG/3hP5Z7Gkqu6vAvg"
			+ "9xLGgTpGSpcvAgMBAAECggEAO4d1Y5VZYqVUWSiXVFbmtpJbfZg9YsCFl0ttqRRQsYc8zweyCY33"
			+ "WKtEm9V8SE07PFFoEhFr/HKD+O+fj8h/JnX+bdTPeklabAo09KQw51N+VmLiHr03+feoj9luCEf8"
			+ "TdDKhgpWPRGw5cja6s8TCkV9gmQsYTixOwqbtmOCymPq78VdmIbJTQBJqA4E+RI7W9QufzY9Hy0U"
			+ "/2sHM8zx9JA1cPKxF/pc2DeyTVvmjcUO6L3twCViJ8NfkSD0JV3UCEAIgD0CGfB7l2CtS+fFzefB"
			+ "SqtXldYAiyFVhBzxPkFBwGsAMOVUPDFXj9UO0hm4SQtVcAHml00x/dwfS26D6QKBgQDPSojoS+hr"
			+ "5+HkMNxHMoY6deePKKeiHNrsE69Nf4WFqgZB9ADugiyfy0M/M1iMemCLQ2Z47ZlGFg2x+/Or1Z7p"
			+ "y5Y1e3UM+79oJuVZJyLs0/ZcpfnhuD0UxZl0kJe04n32ZAc7uuy3zZ+zBnEKeFE6yzYg+12GYWig"
			+ "KSqMHAVcBwKBgQD7v7JLkz6l9KHoWxN28GeZ0x82N4gTa8GvEU8n/HnCnNTj/FIUnBHTtS6/IeMd"
			+ "JfkY6Um7Lx2RDX1EC6sUruzjkFtzO2w3wnVUXra9l1sMAwq3bHZ1czCwsrnFXxw7xbhG7TZ5SUwF"
			+ "MAwEihGNv7WVxyHyp+O2pXXwSi1n8+zxmQKBgAsnEXKeEuUrVqX2UwOpnjsq+MhlAY/hSY4GCRp8"
			+ "T+y/FxMZU6uBaXE3eGjAFHWKaANWHv9GmUaCDT6UNan7Fk+x2mUKPWPzb3rlDNXdGy3uwYR+kZEp"
			+ "Xm/tqbHxzZe3z9sfypvWFMJW187D+/T6QDSPllvz6jY+q2hijp13LHqlAoGAakE9srJCNe9rytNu"
			+ "ArxzLbSzLsH/eBr6E7cdjsX8akyhelyMFFDPIWkOgvN9lVbqrT4BtbSsKQXlgivemItARsguIRPK"
			+ "mDpGJUcYoCra7dX21vY7hVUKDvpQeGKtWvkXzy/d1xE9uc7Os7fGsupgbQgwZue/r95kSfg08/Q7"
			+ "ZLkCgYAUvVh0LQ7ouhWQ6xGpQR2xKPH4rB4reKoHrvPaTVlaci6LzaSQua4HGS2WhVpCsUwCFSq5"
			+ "j9SBu5sSQQDEMzIzpTEWHmnLc5oYm6iitBpjfoE8zINz22ISxWuPIxqj3EmJVP9CiUMKe6ezT4KD"
			+ "ffsKMXLJ3d5U8mTTpuLVtARYWw==";

	static X509Certificate certificate() throws GeneralSecurityException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(CERT)));
	}

	static PrivateKey privateKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(KEY)));
	}
}
