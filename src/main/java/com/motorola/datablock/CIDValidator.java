/*
 * Checks a fixed-layout 2630-byte block and, once it passes, exposes identifiers read from it.
 * ValidateCIDBlock runs the steps in a fixed order: the total length; the big-endian type and
 * version header, together with the model ID; the device and Sub CA certificates, chained through
 * CryptoValidate to a bundled root; the device certificate's subject and key usage; the signature
 * over the first 98 bytes; and finally decoding the device ID. Failed checks throw
 * CIDValidationException. The CID type and hardware ID getters read the block only after mDeviceID
 * has been set, which happens only as the last step of a successful validation.
 */
package com.motorola.datablock;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * This is main class for validating a CID block.
 * The caller has to provide the CID block; ValidateCIDBlock validates it.
 **/

public class CIDValidator {

    private static final int CID_VALIDATE_CID_DB_TYPE = 0xF0;
    private static final int CID_VALIDATE_CID_DB_VERSION = 1;
    private static final int CID_VALIDATE_CID_SIG_LENGTH = 128;
    private static final int CID_VALIDATE_CID_CERT_LENGTH = 2404;
    private static final int CID_VALIDATE_PROC_UID_LENGTH = 16;
    private static final int CID_VALIDATE_CID_V1_DB_LENGTH = 98;
    /**
     * A version-1 block is 98 header bytes, then a 128-byte signature at offset 98, then a
     * 2404-byte certificate area at offset 226, so 98 + 128 + 2404 = 2630 bytes in all.
     */
    private static final int CID_VALIDATE_CID_V1_DB_TOTAL_LENGTH = CID_VALIDATE_CID_V1_DB_LENGTH
    + CID_VALIDATE_CID_SIG_LENGTH
    + CID_VALIDATE_CID_CERT_LENGTH;
    private static final int CID_VALIDATE_CID_PSN_LENGTH = 8;
    private static final int CID_VALIDATE_PROC_UID_OFFSET = 8;
    private static final int CID_VALIDATE_CID_CID_VALUE_OFFSET = 42;
    private static final int CID_VALIDATE_CID_PSN_T_OFFSET = 44;
    private static final int CID_VALIDATE_CID_PSN_OFFSET = 46;
    private static final int CID_VALIDATE_CID_DB_TYPE_OFFSET = 0;
    private static final int CID_VALIDATE_CID_DB_VERSION_OFFSET = 2;
    private static final int CID_VALIDATE_CID_DRIVEFEATURE_OFFSET = 40;
    private static final int CID_VALIDATE_CID_MODELID_OFFSET = 67;
    private static final int CID_VALIDATE_CID_MODELID_LENGTH = 9;
    private static final int CID_VALIDATE_CID_SIG_OFFSET = CID_VALIDATE_CID_V1_DB_LENGTH;
    private static final int CID_VALIDATE_CID_CERT_OFFSET = CID_VALIDATE_CID_V1_DB_LENGTH
    + CID_VALIDATE_CID_SIG_LENGTH;
    /**
     * The certificate area holds two slots, each a 2-byte big-endian length followed by the
     * certificate bytes. The device certificate's length is at 226 and its data starts at 228. The
     * Sub CA's length is at 1428 and its data starts at 1430, so a full second slot ends exactly
     * at byte 2630.
     */
    private static final int CID_VALIDATE_CID_CERT_DEVICE_CERT_LENGTH_OFFSET = CID_VALIDATE_CID_CERT_OFFSET;
    private static final int CID_VALIDATE_CID_CERT_DEVICE_CERT_OFFSET = CID_VALIDATE_CID_CERT_OFFSET + 2;
    private static final int CID_VALIDATE_CID_CERT_SUBCA_CERT_LENGTH_OFFSET = CID_VALIDATE_CID_CERT_OFFSET + 1202;
    private static final int CID_VALIDATE_CID_CERT_SUBCA_CERT_OFFSET = CID_VALIDATE_CID_CERT_OFFSET + 1204;
    /**
     * 1428 - 228 = 1200, the largest certificate length validateCertChain accepts for either slot.
     */
    private static final int CID_VALIDATE_CID_CERT_SLOT_LENGTH = CID_VALIDATE_CID_CERT_SUBCA_CERT_LENGTH_OFFSET
    - CID_VALIDATE_CID_CERT_DEVICE_CERT_OFFSET;
    private static final String CID_VALIDATE_DEVICE_CERT_SUBJECT = "PKI Server";

    /**
     * A private copy of the caller's block; all offsets above index into it.
     */
    private byte[] mCidBlock;
    /**
     * Set only by retrieveDeviceID, the last step of a successful ValidateCIDBlock, so a non-null
     * value marks full success for the getters.
     */
    private String mDeviceID = null;
    private String mProcUid = null;
    private int mDeviceID_Type = DEVICE_ID_TYPE_UNKNOWN;
    private int mCidType = CID_TYPE_DEFAULT;
    /**
     * Set by validateCIDData, which runs before the certificate and signature checks, so it can
     * hold a value even when ValidateCIDBlock later throws.
     */
    private String mDeviceModel = null;

    public static final int DEVICE_ID_TYPE_IMEI = 1;
    public static final int DEVICE_ID_TYPE_MEID = 2;
    public static final int DEVICE_ID_TYPE_MSN = 3;
    public static final int DEVICE_ID_TYPE_UNKNOWN = 0;

    public static final int CID_TYPE_DEFAULT = 0;
    public static final int CID_TYPE_ATT = 1;
    public static final int CID_TYPE_VZW = 2;
    public static final int CID_TYPE_LATAM = 3;
    public static final int CID_TYPE_CIJ = 4;
    public static final int CID_TYPE_KOREA = 5;
    public static final int CID_TYPE_USA = 6;
    public static final int CID_TYPE_EMEAUNLNK = 7;
    public static final int CID_TYPE_CANADA = 8;
    public static final int CID_TYPE_USAUNLOCABLE = 9;
    public static final int CID_TYPE_EMEA = 10;
    public static final int CID_TYPE_CIJUNLINK = 11;
    public static final int CID_TYPE_LATAMUNLINKK = 12;
    public static final int CID_TYPE_KOREAUNLINKK = 13;
    public static final int CID_TYPE_CANADAUNLINKK = 14;
    public static final int CID_TYPE_ENTERPRISEUNLINKK = 20;
    public static final int CID_TYPE_RETAIL = 50;
    public static final int CID_TYPE_FACTORY = 255;


    public CIDValidator(byte[] CIDBlock) {
        // Copying means later changes to the caller's array do not affect validation. A null block
        // is kept as null, so ValidateCIDBlock throws.
        mCidBlock = CIDBlock == null ? null : Arrays.copyOf(CIDBlock, CIDBlock.length) ;
        mDeviceID = null;
        mDeviceID_Type = DEVICE_ID_TYPE_UNKNOWN;
        mCidType = CID_TYPE_DEFAULT;
        mProcUid = null;
    }
    /**
     * Validates the CID block: total length, header data, certificate chain,
     * device certificate and signature.
     *
     * @return true if validation succeeds, false if no device certificate was obtained
     *
     * @throws CIDValidationException upon invalid format, signature and certificate check failure
     **/
    public boolean ValidateCIDBlock() throws CIDValidationException {
        if (mCidBlock != null) {
            // Checking the length first keeps every fixed offset used below, up to index 2629,
            // inside the array.
            validateTotalLength();
            validateCIDData();
            X509Certificate deviceCert = validateCertChain();
            // The false result is reached only if the chain check hands back null instead of
            // throwing.
            if(deviceCert != null) {
                validatedeviceCert(deviceCert);
                validateSignature(deviceCert);
                // Runs last, so mDeviceID is non-null only after every earlier check has passed.
                retrieveDeviceID();
                return true;
            } else {
                return false;
            }
        } else {
            throw new CIDValidationException("Base64 decode failed CID data block invalid");
        }
    }

    /**
     *
     * Return Device ID like IMEI, MEID, MSN
     *
     * @return String representing, IMEI, MEID, MSN or null, if input is not valid.
     *
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    /**
     *
     * Return Device ID type  like IMEI, MEID, MSN
     *
     * @return int, Type 1 for IMEI, Type 2 for MEID, 3 for MSN, 0 if unknown
     *
     */
    public int getDeviceIDType() {
        return mDeviceID_Type;
    }

    /**
     *
     * Return CID Type
     *
     * @return int, CID Type
     *
     */
    public int getCIDType() {
        // Before a successful validation this returns CID_TYPE_DEFAULT. Afterwards it reads bytes
        // 42-43 big-endian; for example, 0x00,0x01 gives 1.
        if(mDeviceID != null) {
            mCidType = getShortvalue(mCidBlock[CID_VALIDATE_CID_CID_VALUE_OFFSET],mCidBlock[CID_VALIDATE_CID_CID_VALUE_OFFSET+1]);
        }
        return mCidType;
    }


    /**
     *
     * Return Hardware ID, the processor UID stored in the CID block
     *
     * @return String representing HW ID or null, if input is not valid.
     *
     */
    public String getDeviceHwID() {
        mProcUid = null;
        if(mDeviceID != null) {
            StringBuilder sb = new StringBuilder();
            // Bytes 8..23 each become two uppercase hex digits, giving 32 characters. Masking with
            // 0xff turns a byte such as -1 into "FF" rather than a sign-extended value.
            for (int i = CID_VALIDATE_PROC_UID_OFFSET; i < CID_VALIDATE_PROC_UID_OFFSET + CID_VALIDATE_PROC_UID_LENGTH; i++) {
                sb.append(String.format("%02X", mCidBlock[i] & 0xff));
            }
            mProcUid = sb.toString();
        }
        return mProcUid;
    }

    /**
     *
     * Return Device Model ID
     *
     * @return String representing Device Model ID
     *
     */
    public String getDeviceModelID() {
        return mDeviceModel;
    }

    private void validateTotalLength() throws CIDValidationException {
        if(mCidBlock.length != CID_VALIDATE_CID_V1_DB_TOTAL_LENGTH) {
            throw new CIDValidationException("CID block length is not "+CID_VALIDATE_CID_V1_DB_TOTAL_LENGTH );
        }
    }

    private X509Certificate validateCertChain() throws CIDValidationException{
        short devicecertLength = 0;
        byte[] deviceCert = null;
        short subCAcertLength = 0;
        devicecertLength = getShortvalue(mCidBlock[CID_VALIDATE_CID_CERT_DEVICE_CERT_LENGTH_OFFSET],mCidBlock[CID_VALIDATE_CID_CERT_DEVICE_CERT_LENGTH_OFFSET+1]);
        subCAcertLength = getShortvalue(mCidBlock[CID_VALIDATE_CID_CERT_SUBCA_CERT_LENGTH_OFFSET],mCidBlock[CID_VALIDATE_CID_CERT_SUBCA_CERT_LENGTH_OFFSET+1]);
        // A length whose high byte has its top bit set reads as a negative short; for example,
        // 0x80,0x00 gives -32768. Such lengths are rejected here along with anything over 1200,
        // which keeps both copies below within their slots.
        if(devicecertLength < 0 || devicecertLength > CID_VALIDATE_CID_CERT_SLOT_LENGTH
                || subCAcertLength < 0 || subCAcertLength > CID_VALIDATE_CID_CERT_SLOT_LENGTH) {
            throw new CIDValidationException("Certificate length exceeds "+CID_VALIDATE_CID_CERT_SLOT_LENGTH );
        }
        // Only the declared number of bytes is copied; the unused rest of each slot is ignored.
        deviceCert = Arrays.copyOfRange(mCidBlock, CID_VALIDATE_CID_CERT_DEVICE_CERT_OFFSET, CID_VALIDATE_CID_CERT_DEVICE_CERT_OFFSET+devicecertLength);
        byte[] subCACert = Arrays.copyOfRange(mCidBlock, CID_VALIDATE_CID_CERT_SUBCA_CERT_OFFSET, CID_VALIDATE_CID_CERT_SUBCA_CERT_OFFSET+subCAcertLength);
        // CryptoValidate parses both certificates and checks each link, device to Sub CA to
        // bundled root, for signature, validity period and matching issuer name.
        return CryptoValidate.ValidateCertChain(deviceCert,subCACert);
    }

    private void validateSignature(X509Certificate deviceCert) throws CIDValidationException{
        // The signed data is header bytes 0..97 and the signature is bytes 98..225.
        // ValidateSignature verifies them with SHA1withRSA under the device certificate's public
        // key and throws on a mismatch.
        byte[] data = Arrays.copyOfRange(mCidBlock, 0, CID_VALIDATE_CID_SIG_OFFSET);
        byte[] signature = Arrays.copyOfRange(mCidBlock, CID_VALIDATE_CID_SIG_OFFSET, CID_VALIDATE_CID_SIG_OFFSET+CID_VALIDATE_CID_SIG_LENGTH);
        CryptoValidate.ValidateSignature(deviceCert, data, signature);
    }

    private void validatedeviceCert(X509Certificate deviceCert) throws CIDValidationException{
        // An OU component of the subject must contain "PKI Server". Only then is the extended key
        // usage checked, which throws if it lists TLS server or TLS client authentication.
        boolean verified = CryptoValidate.VerifyDeviceCertSubject(deviceCert, CID_VALIDATE_DEVICE_CERT_SUBJECT);
        if(verified) {
            CryptoValidate.verifyExtendedKeyUsage(deviceCert);
        }else {
            throw new CIDValidationException("Subject Name does not contain "+CID_VALIDATE_DEVICE_CERT_SUBJECT );
        }
    }

    private void validateCIDData() throws CIDValidationException{
        // Bytes 0-1 must read 0x00,0xF0 and bytes 2-3 must read 0x00,0x01, both big-endian.
        short dbType = getShortvalue(mCidBlock[CID_VALIDATE_CID_DB_TYPE_OFFSET],mCidBlock[CID_VALIDATE_CID_DB_TYPE_OFFSET+1]);
        if (dbType != CID_VALIDATE_CID_DB_TYPE) {
            throw new CIDValidationException("CID type is " + dbType + "Expecting " +
                                             CID_VALIDATE_CID_DB_TYPE);
        }
        short cidVersion = getShortvalue(mCidBlock[CID_VALIDATE_CID_DB_VERSION_OFFSET],mCidBlock[CID_VALIDATE_CID_DB_VERSION_OFFSET+1]);
        if (cidVersion != CID_VALIDATE_CID_DB_VERSION) {
            throw new CIDValidationException(
                    "CID type is " + cidVersion + " Expecting " + CID_VALIDATE_CID_DB_VERSION);
        }

        // The model ID occupies the 9 bytes at offsets 67..75.
        byte[] modelId = new byte[CID_VALIDATE_CID_MODELID_LENGTH];
        for (int i = 0; i < CID_VALIDATE_CID_MODELID_LENGTH; i++)
            modelId[i] = mCidBlock[CID_VALIDATE_CID_MODELID_OFFSET + i];

        try {
            // trim strips leading and trailing characters up to U+0020, which includes zero-byte
            // padding.
            mDeviceModel = new String(modelId, "UTF-8").trim();
            // An all-padding field, such as nine zero bytes, becomes empty here and falls through
            // to the drive feature bit.
            if(mDeviceModel.equals("")) {
                // No model ID in the block: fall back to a dummy model chosen by the drive feature bit
                if ((mCidBlock[CID_VALIDATE_CID_DRIVEFEATURE_OFFSET] & 0x1)  == 1) {
                    mDeviceModel = "XT1058";
                } else {
                    mDeviceModel = "XT1080_DUMMY";
                }
            }
        } catch (UnsupportedEncodingException e) {
            mDeviceModel = "XT1080_DUMMY";
        }

        // The result is uppercased, including when a fallback value was chosen.
        mDeviceModel = mDeviceModel.toUpperCase();

    }

    private void retrieveDeviceID(){
        // Bytes 44-45 give the type: 0 is IMEI, 4 is MSN, 5 is MEID, and anything else is unknown.
        // In every case the ID is still decoded below.
        short serialnumtype = getShortvalue(mCidBlock[CID_VALIDATE_CID_PSN_T_OFFSET],mCidBlock[CID_VALIDATE_CID_PSN_T_OFFSET+1]);
        if(serialnumtype == 0) {
            mDeviceID_Type = DEVICE_ID_TYPE_IMEI;
        } else if(serialnumtype == 4) {
            mDeviceID_Type = DEVICE_ID_TYPE_MSN;
        } else if(serialnumtype == 5) {
            mDeviceID_Type = DEVICE_ID_TYPE_MEID;
        } else {
            mDeviceID_Type = DEVICE_ID_TYPE_UNKNOWN;
        }
        StringBuilder sb = new StringBuilder();
        // The 8 bytes at 46..53 become 16 uppercase hex characters.
        for(int i = CID_VALIDATE_CID_PSN_OFFSET; i < CID_VALIDATE_CID_PSN_OFFSET+CID_VALIDATE_CID_PSN_LENGTH; ++i) {
            sb.append(String.format("%02X", mCidBlock[i] & 0xff));
        }
        mDeviceID = sb.toString().toUpperCase();

        // The second character is the low nibble of byte 46.
        String secondChar = mDeviceID.substring(1,2);

        // IMEI digits are stored nibble-swapped: swap each pair back
        if(secondChar.matches("A") && mDeviceID_Type == DEVICE_ID_TYPE_IMEI) { // For IMEI
            // For example, bytes 0x3A,0x21,... give "3A21...". Swapping each pair gives "A312...",
            // and dropping the first character below gives "312...", leaving 15 digits.
            for (int i = 0; i < mDeviceID.length()-1; i+=2) {
                mDeviceID = swapChars(mDeviceID, i, i+1);
            }
            mDeviceID = mDeviceID.substring(1);   //Drop the leading filler character
            return;
        }

        if( mDeviceID_Type == DEVICE_ID_TYPE_MEID) { // IF MEID,
            // Keeps the first 14 of the 16 hex digits. MSN and unknown types keep all 16.
            mDeviceID = mDeviceID.substring(0,14);  // MEID is the first 14 hex digits
        }

    }

    /**
     * Returns a new string with the characters at the two indexes exchanged; the input string
     * itself is unchanged.
     */
    private static String swapChars( final String str, final int lIdx, final int rIdx )
    {
        final StringBuilder sb = new StringBuilder( str );

        final char l = sb.charAt( lIdx );
        final char r = sb.charAt( rIdx );

        sb.setCharAt( lIdx, r );
        sb.setCharAt( rIdx, l );

        return sb.toString();
    }

    private static short getShortvalue(byte v1, byte v2) {
        // Combines the two bytes big-endian, masking each so a negative byte is not sign-extended.
        // For example, 0x04,0xB0 gives 1200, and 0xFF,0xFF gives -1 after the cast to short.
        return (short) (((v1 & 0xFF) << 8) | (v2 & 0xFF));
    }
}
