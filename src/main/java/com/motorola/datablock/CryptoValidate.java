package com.motorola.datablock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is helper class for doing crypto operations
 **/


public class CryptoValidate {
    /**
     * Validate Certificates. Device certificate and Sub CA must chain to the bundled root certificate
     *
     * @param deviceCert DER/PEM encoded device certificate
     * @param subCACert  DER/PEM encoded Sub CA certificate
     *
     * @return the device X509 certificate if the chain validates successfully
     *
     * @throws CIDValidationException will be thrown upon errors
     **/
    public static X509Certificate ValidateCertChain(byte[] deviceCert, byte[] subCACert)
            throws CIDValidationException {
        ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
        X509Certificate deviceX509Cert;

        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The root certificate is read from the classpath resource root.cert beside this class
            // and serves as the trust anchor.
            InputStream in = CryptoValidate.class.getResourceAsStream("root.cert");
            X509Certificate root = (X509Certificate) cf.generateCertificate(in);

            ByteArrayInputStream bis;

            bis = new ByteArrayInputStream(subCACert);
            X509Certificate subCA = (X509Certificate) cf.generateCertificate(bis);
            bis.close();

            bis = new ByteArrayInputStream(deviceCert);
            deviceX509Cert = (X509Certificate) cf.generateCertificate(bis);
            bis.close();

            // Order matters: each entry is verified against the public key of the entry after it,
            // from device to Sub CA to root.
            certList.add(deviceX509Cert);
            certList.add(subCA);
            certList.add(root);

            // The loop stops before the root, so the root's own signature and dates are not
            // checked here. Device and Sub CA dates are checked against the current time.
            for (int i = 0; i < certList.size() - 1; i++) {
                X509Certificate childCert = certList.get(i);
                X509Certificate parentCert = certList.get(i + 1);

                PublicKey parentPkey = parentCert.getPublicKey();
                childCert.verify(parentPkey);
                childCert.checkValidity();
                // Issuer and subject are compared as RFC 2253 strings, so an equivalent name
                // written differently fails.
                if (!childCert.getIssuerX500Principal().getName().equals(parentCert.getSubjectX500Principal().getName())) {
                    throw new CIDValidationException(
                            "Certificate validation failed for " + childCert.toString());
                }
            }
        } catch (CertificateException e) {
            // Each checked exception is rethrown as CIDValidationException carrying its toString()
            // text.
            throw new CIDValidationException(e.toString());
        } catch (InvalidKeyException e) {
            throw new CIDValidationException(e.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new CIDValidationException(e.toString());
        } catch (NoSuchProviderException e) {
            throw new CIDValidationException(e.toString());
        } catch (SignatureException e) {
            throw new CIDValidationException(e.toString());
        } catch (IOException e) {
            throw new CIDValidationException(e.toString());
        }
        return deviceX509Cert;
    }

    /**
     * Validates signature
     *
     * @param deviceCert X509 Device Certificate
     * @param data       Data for which the signature to be verified
     * @param signature  Signature
     *
     * @throws CIDValidationException if the signature does not verify or upon any crypto operation error.
     **/
    public static void ValidateSignature(X509Certificate deviceCert, byte[] data, byte[] signature)
            throws CIDValidationException {
        try {
            PublicKey devicePublicKey = deviceCert.getPublicKey();
            // Uses the SHA-1 digest with RSA PKCS#1 v1.5. A 128-byte signature corresponds to a
            // 1024-bit RSA modulus.
            java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");
            sig.initVerify(devicePublicKey);
            sig.update(data);
            // A mismatch throws instead of returning, so callers treat a normal return as success.
            if(!sig.verify(signature)) {
                throw new CIDValidationException("Signature verification failed");
            }
        } catch(NoSuchAlgorithmException e) {
            throw new CIDValidationException(e.toString());
        } catch(InvalidKeyException e) {
            throw new CIDValidationException(e.toString());
        } catch(SignatureException e) {
            throw new CIDValidationException(e.toString());
        }
    }

    /**
     * Verifies the device certificate subject name, its OU should contain the expected string
     *
     * @param deviceCert X509 Certificate
     * @param dbvalDeviceCertSubjectString String expected in the Device Certificate Subject Name
     *
     * @return boolean true if Subject name matches, false otherwise
     *
     * @throws CIDValidationException upon any crypto operation error.
     **/
    public static boolean VerifyDeviceCertSubject(X509Certificate deviceCert, String dbvalDeviceCertSubjectString)
            throws CIDValidationException {
        String subjectDN = deviceCert.getSubjectX500Principal().getName();
        // getName() yields RFC 2253 form such as "CN=x,OU=PKI Server,O=y". The test is a substring
        // match on any OU, so "OU=Test PKI Server" also matches. An empty DN returns false.
        String[] subjectParts = subjectDN.split(",");
        if (subjectParts != null) {
            for (String sub : subjectParts) {
                sub = sub.trim();
                if (sub.startsWith("OU=")) {
                    if (sub.contains(dbvalDeviceCertSubjectString)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Verifies the extended key usage and throws exception if the key usage are of Server or Client Authentication type
     *
     * @param deviceCert X509 Certificate
     *
     * @throws CIDValidationException upon any crypto operation error.
     **/
    public static void verifyExtendedKeyUsage(X509Certificate deviceCert) throws CIDValidationException {
        try {
            // A certificate without this extension gives null and is accepted, as is any key
            // purpose other than the two below.
            List<String> keyusage =  deviceCert.getExtendedKeyUsage();
            if(keyusage != null) {
                for (String extnkeyusage: keyusage) {
                    // These are the standard OIDs id-kp-serverAuth and id-kp-clientAuth.
                    if(extnkeyusage.equals("1.3.6.1.5.5.7.3.1") || extnkeyusage.equals("1.3.6.1.5.5.7.3.2")) {
                        throw new CIDValidationException("ExtendedKeyUsage corresponds to TLS Server Authentication or TLS Client Authentication ");
                    }
                }
            }
        } catch(CertificateParsingException e) {
            throw new CIDValidationException(e.toString());
        }
    }
}
