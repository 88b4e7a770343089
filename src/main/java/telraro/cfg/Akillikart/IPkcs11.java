/*
 * JNA binding to the PKCS#11 functions used for listing slots, sessions, login, object search,
 * attribute reads and signing, plus the two C structures passed to them. Each function returns the
 * CK_RV code as a NativeLong, where 0 means success, and callers check it themselves. Both
 * structures are built with the alignment in HIZALAMA so their field offsets match the loaded
 * driver.
 */
package telraro.cfg.Akillikart;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * Bir PKCS#11 surucusunun (cryptoki) JNA arayuzu. CK_ULONG = NativeLong, CK_BBOOL = boolean.
 * Windows suruculeri yapilari 1 bayta paketler, Linux'takiler varsayilan hizalamayi kullanir.
 */
public interface IPkcs11 extends Library {

    /**
     * Evaluated once when the interface is initialised and passed to the Structure constructor of
     * both nested structures.
     */
    int HIZALAMA = Platform.isWindows() ? Structure.ALIGN_NONE : Structure.ALIGN_DEFAULT;

    NativeLong C_Initialize(Pointer pInitArgs);

    /**
     * The Pointer overload lets a caller pass null to receive only the slot count in pulCount, as
     * PKCS#11 allows. The array overload below receives the slot IDs.
     */
    NativeLong C_GetSlotList(boolean tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);

    NativeLong C_GetSlotList(boolean tokenPresent, NativeLong[] pSlotList, NativeLongByReference pulCount);

    NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify,
            NativeLongByReference phSession);

    NativeLong C_CloseSession(NativeLong hSession);

    NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_Logout(NativeLong hSession);

    NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);

    NativeLong C_FindObjects(NativeLong hSession, NativeLong[] phObject, NativeLong ulMaxObjectCount,
            NativeLongByReference pulObjectCount);

    NativeLong C_FindObjectsFinal(NativeLong hSession);

    NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate,
            NativeLong ulCount);

    NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
            NativeLongByReference pulSignatureLen);

    /**
     * Field order must match the C layout. A null pValue lets C_GetAttributeValue report only the
     * length in ulValueLen, which Imzalayici.anahtarBul relies on.
     */
    @Structure.FieldOrder({"type", "pValue", "ulValueLen"})
    class CK_ATTRIBUTE extends Structure {
        public NativeLong type;
        public Pointer pValue;
        public NativeLong ulValueLen;

        public CK_ATTRIBUTE() {
            super(HIZALAMA);
        }
    }

    @Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
    class CK_MECHANISM extends Structure {
        public NativeLong mechanism;
        public Pointer pParameter;
        // Defaults to zero so a mechanism without parameters needs only the mechanism field set,
        // with pParameter left null.
        public NativeLong ulParameterLen = new NativeLong(0);

        public CK_MECHANISM() {
            super(HIZALAMA);
        }
    }
}
