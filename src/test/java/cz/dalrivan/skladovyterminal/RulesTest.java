/*
 * Checks static rules of Globals, getKardexGroup and Globals.DocumentType directly, with no
 * Robolectric runner and no stub server.
 */
package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;

import cz.dalrivan.skladovyterminal._dobrovsky.DobrovskyCommon;
import cz.dalrivan.skladovyterminal.base.Globals;
import cz.dalrivan.skladovyterminal.base.Globals.DocumentType;

import org.junit.Test;

/** The rules that the jobs rest on and that need no server. */
public class RulesTest {
    /**
     * A code has 12 characters: a two-letter kind prefix (ST, SP, SC, SB) matched in any case,
     * then a 10-character ID returned in upper case, so spabc1234567 gives ABC1234567.
     */
    @Test
    public void barcodePrefixesRouteTwelveCharacterCodes() {
        assertEquals("0000000001", Globals.getStoreIDFromBarcode("ST0000000001"));
        assertEquals("ABC1234567", Globals.getStorePositionIDFromBarcode("spabc1234567"));
        assertEquals("0000000C01", Globals.getStoreCardIDFromBarcode("SC0000000C01"));
        assertEquals("0000000B01", Globals.getStoreBatchIDFromBarcode("SB0000000B01"));
        // another kind's prefix, a wrong length, or no code at all give no ID
        assertEquals("", Globals.getStoreIDFromBarcode("SP0000000001"));
        assertEquals("", Globals.getStoreCardIDFromBarcode("SC000000001"));
        assertEquals("", Globals.getStoreBatchIDFromBarcode("SB00000000012"));
        assertEquals("", Globals.getStorePositionIDFromBarcode(null));
        // A 13-digit EAN is not a card code either and gives "".
        assertEquals("", Globals.getStoreCardIDFromBarcode("8594000000017"));
    }

    /**
     * Fields are split at '#'. Blank fields, including ones holding only a space, are dropped, and
     * the rest are joined with ", ". null gives "".
     */
    @Test
    public void deliveryAddressDropsEmptyFields() {
        assertEquals("Main 1, City", Globals.DecodeDeliveryAddress("Main 1# #City#"));
        assertEquals("Main 1, City", Globals.DecodeDeliveryAddress("Main 1# # # #City"));
        assertEquals("City", Globals.DecodeDeliveryAddress(" #City"));
        assertEquals("", Globals.DecodeDeliveryAddress(null));
    }

    /**
     * The group comes from the first character after KA: 0 and 1 give 1, 7 gives 4, and 9 gives 5,
     * which fits digit / 2 + 1. A non-digit there, or another prefix, gives 0.
     */
    @Test
    public void kardexGroupPairsDigits() {
        assertEquals(1, DobrovskyCommon.getKardexGroup("KA0001"));
        assertEquals(1, DobrovskyCommon.getKardexGroup("KA1001"));
        assertEquals(4, DobrovskyCommon.getKardexGroup("KA7001"));
        assertEquals(5, DobrovskyCommon.getKardexGroup("KA9"));
        assertEquals(0, DobrovskyCommon.getKardexGroup("KAX001"));
        assertEquals(0, DobrovskyCommon.getKardexGroup("HS1001"));
    }

    /**
     * Each type maps to the code the server uses and to a movement type number; dtUndefined has
     * the empty code.
     */
    @Test
    public void documentTypesCarryServerCodesAndMovements() {
        assertEquals("21", DocumentType.dtBillOfDelivery.getValue());
        assertEquals("22", DocumentType.dtTransfer.getValue());
        assertEquals("24", DocumentType.dtTransferIn.getValue());
        assertEquals("20", DocumentType.dtReceiptCard.getValue());
        assertEquals("27", DocumentType.dtMaterialDistribution.getValue());
        assertEquals("RO", DocumentType.dtReceivedOrder.getValue());
        assertEquals("", DocumentType.dtUndefined.getValue());
        assertEquals(1, DocumentType.dtTransfer.getMovementType());
        assertEquals(0, DocumentType.dtTransferIn.getMovementType());
        assertEquals(0, DocumentType.dtInventorizationFree.getMovementType());
        assertEquals(2, DocumentType.dtMaterialDistribution.getMovementType());
    }
}
