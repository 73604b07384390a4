/*
 * Tests CIDValidator by building 2630-byte CID blocks in memory: the 98-byte data header, its
 * SHA1withRSA signature made with the device key, then the device and Sub-CA certificates, each
 * behind a two-byte length. Class setup loads the root's name and key and makes the RSA key pairs
 * once. Each test then edits the header or the certificates, and block() signs the header as it
 * stands at that moment, so only bytes changed after block() break the signature. Refusals are
 * matched on the start of the exception message.
 */
package com.motorola.datablock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds CID blocks with the chain device cert -> Sub-CA -> the stand-in root (root.cert, whose
 * key is the test resource root.key) and runs them through CIDValidator as a caller does.
 **/
public class CIDValidatorTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final X500Principal SUB_CA = new X500Principal("CN=CID Sub-CA");
    private static final String DEVICE = "CN=CID Device,OU=CID PKI Server";
    private static final KeyPurposeId CODE_SIGNING = KeyPurposeId.id_kp_codeSigning;
    private static final String PSN = "3A35547698103254";
    private static final String PROC_UID = "00112233445566778899AABBCCDDEEFF";

    /**
     * Used as the issuer name of the Sub-CA, so the chain's names line up with root.cert.
     */
    private static X500Principal root;
    private static PrivateKey rootKey;
    private static KeyPair subCAKeys;
    private static KeyPair deviceKeys;

    /**
     * JUnit makes a new instance for each test, and imeiData refills this array before every test.
     */
    private final byte[] data = new byte[98];

    @BeforeClass
    public static void loadRootAndMakeKeys() throws Exception {
        // root.cert is looked up next to CryptoValidate in the package, while root.key is read
        // from the classpath root.
        root = ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(CryptoValidate.class.getResourceAsStream("root.cert"))).getSubjectX500Principal();
        PEMParser pem = new PEMParser(new InputStreamReader(CIDValidatorTest.class.getResourceAsStream("/root.key"), "US-ASCII"));
        rootKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pem.readObject());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte signatures, which exactly fill the slot that block()
        // copies them into at offset 98.
        generator.initialize(1024);
        subCAKeys = generator.generateKeyPair();
        deviceKeys = generator.generateKeyPair();
    }

    @Before
    public void imeiData() {
        // Bytes 1 and 3 must hold these values, or the header check refuses the block, as
        // headerRulesRefuseTheBlock shows with 0x0F and 2.
        data[1] = (byte) 0xF0;
        data[3] = 1;
        System.arraycopy(Hex.decode(PROC_UID), 0, data, 8, 16);
        // Byte 43 is read back by getCIDType. Bytes 8 to 23 come back as the hardware ID, and
        // bytes 46 to 53 hold PSN.
        data[43] = 7;
        System.arraycopy(Hex.decode(PSN), 0, data, 46, 8);
        // The test expects the model "xt1095 " to come back upper-cased and without the trailing
        // space.
        System.arraycopy("xt1095 ".getBytes(), 0, data, 67, 7);
    }

    @Test
    public void goodImeiBlockValidatesAndReadsTheIdentity() throws Exception {
        CIDValidator validator = validated();
        assertEquals("353456789012345", validator.getDeviceID());
        assertEquals(CIDValidator.DEVICE_ID_TYPE_IMEI, validator.getDeviceIDType());
        assertEquals(7, validator.getCIDType());
        assertEquals(PROC_UID, validator.getDeviceHwID());
        assertEquals("XT1095", validator.getDeviceModelID());
    }

    @Test
    public void identityBranches() throws Exception {
        // Byte 45 selects the ID type. For type 5 the expected MEID is the first 14 hex digits of
        // PSN.
        data[45] = 5;
        assertIdentity("3A355476981032", CIDValidator.DEVICE_ID_TYPE_MEID);
        data[45] = 4;
        assertIdentity(PSN, CIDValidator.DEVICE_ID_TYPE_MSN);
        data[45] = 9;
        assertIdentity(PSN, CIDValidator.DEVICE_ID_TYPE_UNKNOWN);
        data[45] = 0;
        // Replacing PSN's first byte 0x3A with 0x35 makes the IMEI branch return the full hex
        // string.
        data[46] = 0x35;
        assertIdentity("3535547698103254", CIDValidator.DEVICE_ID_TYPE_IMEI);

        // With the model text cleared, byte 40 is what yields the model: 3 gives XT1058 and 2
        // gives XT1080_DUMMY.
        Arrays.fill(data, 67, 76, (byte) 0);
        data[40] = 3;
        assertEquals("XT1058", validated().getDeviceModelID());
        data[40] = 2;
        assertEquals("XT1080_DUMMY", validated().getDeviceModelID());
    }

    @Test
    public void headerRulesRefuseTheBlock() throws Exception {
        byte[] block = block(device(DEVICE, 365, CODE_SIGNING), subCA(rootKey));
        assertRefused(Arrays.copyOf(block, 2629), "CID block length is not 2630");
        byte[] wrongType = block.clone();
        wrongType[1] = 0x0F;
        assertRefused(wrongType, "CID type is 15");
        byte[] wrongVersion = block.clone();
        wrongVersion[3] = 2;
        assertRefused(wrongVersion, "CID type is 2 ");
    }

    @Test
    public void refusals() throws Exception {
        assertRefused(null, "Base64 decode failed CID data block invalid");
        byte[] subCA = subCA(rootKey);
        byte[] changed = block(device(DEVICE, 365, CODE_SIGNING), subCA);
        // Byte 50 lies inside the signed 98-byte header, and the flip comes after signing.
        changed[50] ^= 1;
        assertRefused(changed, "Signature verification failed");
        byte[] lengthTopBitSet = block(device(DEVICE, 365, CODE_SIGNING), subCA);
        // With the top bit set, the big-endian device-certificate length is at least 32768 when
        // read unsigned.
        lengthTopBitSet[226] |= 0x80;
        assertRefused(lengthTopBitSet, "Certificate length exceeds 1200");
        byte[] lengthPastSlot = block(device(DEVICE, 365, CODE_SIGNING), subCA);
        // 0x04B1 is 1201, one more than the 1200 bytes allowed for each certificate slot.
        lengthPastSlot[226] = 0x04;
        lengthPastSlot[227] = (byte) 0xB1;
        assertRefused(lengthPastSlot, "Certificate length exceeds 1200");
        assertRefused(block(device("CN=CID Device,OU=Other", 365, CODE_SIGNING), subCA), "Subject Name does not contain PKI Server");
        assertRefused(block(device(DEVICE, 365, KeyPurposeId.id_kp_serverAuth), subCA), "ExtendedKeyUsage corresponds");
        // days of -1 puts notAfter one day in the past, and notBefore is two days back, so the
        // certificate has already expired.
        assertRefused(block(device(DEVICE, -1, CODE_SIGNING), subCA), "java.security.cert.CertificateExpiredException");
        // The certificate is signed by the Sub-CA key but names another issuer, so chaining it to
        // the Sub-CA fails.
        byte[] otherIssuer = cert(new X500Principal("CN=Other CA"), subCAKeys.getPrivate(), new X500Principal(DEVICE),
                deviceKeys.getPublic(), 365, CODE_SIGNING);
        assertRefused(block(otherIssuer, subCA), "Certificate validation failed");
        // The Sub-CA is signed with its own key while still naming the root as issuer, so
        // verifying it against root.cert throws.
        assertRefused(block(device(DEVICE, 365, CODE_SIGNING), subCA(subCAKeys.getPrivate())), "java.security.SignatureException");
    }

    @Test
    public void cryptoStepsOnTheirOwn() throws Exception {
        X509Certificate device = CryptoValidate.ValidateCertChain(device(DEVICE, 365, CODE_SIGNING), subCA(rootKey));
        assertEquals(new X500Principal(DEVICE), device.getSubjectX500Principal());
        assertTrue(CryptoValidate.VerifyDeviceCertSubject(device, "PKI Server"));
        CryptoValidate.verifyExtendedKeyUsage(device);
        CryptoValidate.ValidateSignature(device, data, sign(data));
    }

    private void assertIdentity(String deviceID, int type) throws Exception {
        CIDValidator validator = validated();
        assertEquals(deviceID, validator.getDeviceID());
        assertEquals(type, validator.getDeviceIDType());
    }

    private CIDValidator validated() throws Exception {
        CIDValidator validator = new CIDValidator(block(device(DEVICE, 365, CODE_SIGNING), subCA(rootKey)));
        assertTrue(validator.ValidateCIDBlock());
        return validator;
    }

    private static void assertRefused(byte[] block, String message) {
        try {
            new CIDValidator(block).ValidateCIDBlock();
            fail("accepted a block that should fail with: " + message);
        } catch (CIDValidationException e) {
            // The full message serves as the failure text, so a mismatch shows what was actually
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    private byte[] block(byte[] deviceCert, byte[] subCACert) throws Exception {
        // copyOf pads with zeros up to the block length. The layout is 98 header bytes, 128
        // signature bytes, then at 226 and 1428 two certificate slots of 2 + 1200 bytes each,
        // ending at 2630.
        byte[] block = Arrays.copyOf(data, 2630);
        System.arraycopy(sign(data), 0, block, 98, 128);
        put(block, 226, deviceCert);
        put(block, 1428, subCACert);
        return block;
    }

    private static void put(byte[] block, int offset, byte[] cert) {
        // The length is written high byte first, then the certificate's DER bytes follow directly
        // after it.
        block[offset] = (byte) (cert.length >> 8);
        block[offset + 1] = (byte) cert.length;
        System.arraycopy(cert, 0, block, offset + 2, cert.length);
    }

    private static byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(deviceKeys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static byte[] subCA(PrivateKey signer) throws Exception {
        return cert(root, signer, SUB_CA, subCAKeys.getPublic(), 3650, null);
    }

    private static byte[] device(String subject, long days, KeyPurposeId usage) throws Exception {
        return cert(SUB_CA, subCAKeys.getPrivate(), new X500Principal(subject), deviceKeys.getPublic(), days, usage);
    }

    private static byte[] cert(X500Principal issuer, PrivateKey signer, X500Principal subject, PublicKey key,
            long days, KeyPurposeId usage) throws Exception {
        // The current time serves as the serial number. Validity starts two days back, so clock
        // skew does not make a new certificate not yet valid.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 2 * DAY), new Date(now + days * DAY), subject, key);
        if (usage != null) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usage));
        }
        // The certificates are signed with SHA256withRSA, separately from the SHA1withRSA data
        // signature that sign() makes.
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
    }
}
