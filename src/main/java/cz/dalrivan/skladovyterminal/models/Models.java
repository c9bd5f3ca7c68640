/*
 * Plain data holders that a Gson instance maps to and from JSON: login request and reply, firm,
 * store, position, package, store-card and batch lookups, the queue-document list, and full
 * document details with their rows. A document arrives as a DocDetail whose rows have no
 * back-reference, so connectRows must run first; it links each row to its header and copies the
 * row's main fields into its new_ edit fields. Edits then happen on those new_ fields and reach
 * the main fields only through helpFieldsToMainFields. mergeSerialNumberRows collapses rows that
 * carry one serial number each into one row per document row. The clone methods produce copies
 * whose depth differs by class.
 */
package cz.dalrivan.skladovyterminal.models;

import com.google.gson.annotations.Expose;

import cz.dalrivan.skladovyterminal.base.Globals;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Models {

    //------ Main objects / views / modules ------

    public static class LoginRequest {
        @Expose
        public String username;
        @Expose
        public String password;
        @Expose
        public String version;
    }

    /**
     * Login reply: user identity, default firm, store and division IDs and codes, version and
     * update data, and connection settings. The int timeouts stay 0 when the JSON lacks them;
     * nothing here sets their units.
     */
    public static class LoginResponse {
        @Expose
        public String id;
        @Expose
        public String name;
        @Expose
        public String default_firm_id;
        @Expose
        public String default_firm_name;
        @Expose
        public String main_store_id;
        @Expose
        public String main_store_code;
        @Expose
        public String default_store_id;
        @Expose
        public String default_store_code;
        @Expose
        public String user_store_id;
        @Expose
        public String user_store_code;
        @Expose
        public String user_division_id;
        @Expose
        public String user_division_code;
        @Expose
        public String new_version;
        @Expose
        public String visible_modules;
        @Expose
        public String update_url;
        @Expose
        public int connection_timeout;
        @Expose
        public int connection_timeout_long;
        @Expose
        public String connection_name;
    }

    //------ Divers ------

    /**
     * QR Code url and credentials
     */
    public static class QRCodeSettings {
        public String URL;
        public String login;
        public String password;
    }

    /**
     * Reply that carries a single message string.
     */
    public static class PlainResponse {
        @Expose
        public String message;
    }

    /**
     * Firm ID, code and name. The empty-string defaults mean a new instance has no null fields
     * until JSON sets one to null.
     */
    public static class FirmInfoHeader implements Serializable {
        @Expose
        public String Firm_ID = "";
        @Expose
        public String FirmCode = "";
        @Expose
        public String FirmName = "";
    }

    /**
     * Store ID, code and name, with the logistic flag and an auxiliary position ID. All defaults
     * are empty strings or false.
     */
    public static class StoreInfoHeader implements Serializable {
        @Expose
        public String Store_ID = "";
        @Expose
        public String StoreCode = "";
        @Expose
        public String StoreName = "";
        @Expose
        public boolean IsLogistic = false;
        @Expose
        public String AuxPosition_ID = "";
    }

    /**
     * Location ID and code.
     */
    public static class LocationInfoHeader implements Serializable {
        @Expose
        public String Location_ID = "";
        @Expose
        public String LocationCode = "";
    }

    /**
     * Package ID, post number, provider and closing IDs, all defaulting to empty strings.
     */
    public static class PackageInfoHeader implements Serializable {
        @Expose
        public String Package_ID = "";
        @Expose
        public String PostNumber = "";
        @Expose
        public String PostProvider_ID = "";
        @Expose
        public String Closing_ID = "";
    }

    /**
     * Post provider ID, code and name.
     */
    public static class PostProviderInfoHeader implements Serializable {
        @Expose
        public String PostProvider_ID = "";
        @Expose
        public String PostProviderCode = "";
        @Expose
        public String PostProviderName = "";
    }

    //------ Storecard ------

    public static class StoreCardInfoHeader implements Serializable {
        /**
         * Store-card summary: the identification and category flags, the units with the main unit
         * and its rate, totals across stores, and one row per store in rows. SUM_CustomValue and
         * SUM_CustomTitle are strings that default to "0", not numbers.
         */
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public String StoreCardAux = "";
        @Expose
        public int StoreCardCategory = 0;
        @Expose
        public boolean StoreCardIsStockType = true;
        @Expose
        public boolean StoreCardAuxInfoForSerNum = false;
        @Expose
        public boolean HasPicture = false;
        @Expose
        public boolean HasStoreBatchStructure = false;

        @Expose
        public String StoreCardUnits = "";
        @Expose
        public String MainUnitCode = "";
        /**
         * Rate defaults to zero via BigDecimal.valueOf(0), the same value as BigDecimal.ZERO. Code
         * that divides by it must handle the zero case.
         */
        @Expose
        public BigDecimal MainUnitRate = BigDecimal.valueOf(0);

        @Expose
        public BigDecimal SUM_Available = BigDecimal.valueOf(0);
        @Expose
        public String SUM_CustomValue = "0";
        @Expose
        public String SUM_CustomTitle = "0";

        /**
         * No method in this class fills StoreCardInfoRow.header, unlike connectRows and
         * connectUnits. After JSON loading that reference stays null until something assigns it.
         */
        @Expose
        public ArrayList<StoreCardInfoRow> rows = new ArrayList<StoreCardInfoRow>();
    }

    public static class StoreCardInfoRow implements Serializable {
        public StoreCardInfoHeader header;

        @Expose
        public String Store_ID = "";
        @Expose
        public String StoreCode = "";
        @Expose
        public BigDecimal Available = BigDecimal.valueOf(0);
        /**
         * Per-store counterpart of SUM_CustomValue; it is also a string that defaults to "0".
         */
        @Expose
        public String CustomValue = "0";
    }

    /**
     * Titled picture whose content is held as a string in Data.
     */
    public static class Picture implements Serializable {
        @Expose
        public String Title = "";
        @Expose
        public String Data = "";
    }

    /**
     * Store card plus one row per store position in rows, each with the available and booked
     * quantities.
     */
    public static class StoreCardInfoPositionsHeader implements Serializable {
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public int StoreCardCategory = 0;
        @Expose
        public String MainUnitCode = "";
        @Expose
        public String Description = "";
        @Expose
        public BigDecimal MainUnitRate = BigDecimal.valueOf(0);

        @Expose
        public ArrayList<StoreCardInfoPositionsRow> rows = new ArrayList<StoreCardInfoPositionsRow>();
    }

    /**
     * Quantities on a single position. Available and Booked are kept as separate numbers.
     */
    public static class StoreCardInfoPositionsRow implements Serializable {
        @Expose
        public String StorePosition_ID = "";
        @Expose
        public String StorePositionCode = "";
        @Expose
        public BigDecimal Available = BigDecimal.valueOf(0);
        @Expose
        public BigDecimal Booked = BigDecimal.valueOf(0);
    }

    /**
     * Store position with its store and preferred batch. rows lists the store cards found on the
     * position.
     */
    public static class StorePositionInfoHeader implements Serializable {
        @Expose
        public String StorePosition_ID = "";
        @Expose
        public String StorePositionCode = "";
        @Expose
        public String StorePositionName = "";
        @Expose
        public int StorePositionType = 0;
        @Expose
        public String Store_ID = "";
        @Expose
        public String StoreCode = "";
        @Expose
        public boolean StoreIsLogistic = false;
        @Expose
        public String PreferredStoreBatch_ID = "";
        @Expose
        public String PreferredStoreBatchName = "";

        @Expose
        public ArrayList<StorePositionInfoRow> rows = new ArrayList<StorePositionInfoRow>();
    }

    /**
     * Store card on a position with its main unit, available quantity and booked quantity.
     */
    public static class StorePositionInfoRow implements Serializable {
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public String MainUnitCode = "";
        @Expose
        public BigDecimal Available = BigDecimal.valueOf(0);
        @Expose
        public BigDecimal Booked = BigDecimal.valueOf(0);
    }

    /**
     * Wrapper for a batch list under the JSON key serialNumbers. The field is declared as List,
     * not ArrayList like the other collections here.
     */
    public static class StoreBatchListInfoHeaders implements Serializable {
        @Expose
        public List<StoreBatchInfoHeader> serialNumbers = new ArrayList<StoreBatchInfoHeader>();
    }

    /**
     * Batch ID, name and specification together with the store card it belongs to and that card's
     * category.
     */
    public static class StoreBatchInfoHeader implements Serializable {
        @Expose
        public String StoreBatch_ID = "";
        @Expose
        public String StoreBatchName = "";
        @Expose
        public String StoreBatchSpecification = "";
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public int StoreCardCategory = 0;
    }

    /**
     * Wrapper that carries a single available quantity.
     */
    public static class AvailableQuantity {
        @Expose
        public BigDecimal Available = BigDecimal.valueOf(0);
    }

    /**
     * Row of a selection list. ID, Code and Name have no defaults, so they are null until
     * assigned.
     */
    public static class RollSelectionListViewRow implements Serializable {
        @Expose
        public String ID;
        @Expose
        public String Code;
        @Expose
        public String Name;
        @Expose
        public BigDecimal Available = BigDecimal.valueOf(0);
    }

    public static class RollSelectionInfo implements Serializable {
        public String TargetField;
        public String ID;
        public Object SourceRow;
        public String Title;
        public boolean CanAddNewItem;
        public boolean StoreFrom;

        /**
         * Delegates with canAddNewItem false. StoreFrom keeps its default of false.
         */
        public RollSelectionInfo(String targetField, Object sourceRow, String title) {
            this(targetField, sourceRow, title, false);
        }

        /**
         * Always resets ID to an empty string. StoreFrom is left at false because this constructor
         * never assigns it.
         */
        public RollSelectionInfo(String targetField, Object sourceRow, String title, boolean canAddNewItem) {
            this.TargetField = targetField;
            this.ID = "";
            this.SourceRow = sourceRow;
            this.Title = title;
            this.CanAddNewItem = canAddNewItem;
        }

        /**
         * Repeats the four-argument assignments instead of chaining, then sets StoreFrom.
         */
        public RollSelectionInfo(String targetField, Object sourceRow, String title, boolean canAddNewItem, boolean storeFrom) {
            this.TargetField = targetField;
            this.ID = "";
            this.SourceRow = sourceRow;
            this.Title = title;
            this.CanAddNewItem = canAddNewItem;
            this.StoreFrom = storeFrom;
        }
    }

    /**
     * Entry in a document queue list: display name, firm, description, date and item count, plus
     * one auxiliary int and one auxiliary boolean.
     */
    public static class QueueDoc implements Serializable {
        @Expose
        public String ID;
        @Expose
        public String DisplayName;
        @Expose
        public String FirmName;
        @Expose
        public String Description;
        @Expose
        public Date DocDate;
        @Expose
        public int ItemCount;
        @Expose
        public int AuxInt;
        @Expose
        public boolean AuxBool;
    }

    /**
     * Gson writes enums by constant name unless told otherwise, so renaming a constant changes the
     * JSON value.
     */
    public enum IvarCartonPalletItemInfoType {
        iitCarton, iitPallet
    }

    /**
     * Carton or pallet, chosen by ItemType, with its code, parent pallet, superior carton, weight,
     * firm, transport, delivery address and content items.
     */
    public static class IvarCartonPalletInfo implements Cloneable, Serializable {
        @Expose
        public IvarCartonPalletItemInfoType ItemType = IvarCartonPalletItemInfoType.iitCarton;
        @Expose
        public String CartonPallet_ID = "";
        @Expose
        public String CartonPalletCode = "";
        @Expose
        public String Pallet_ID = "";
        @Expose
        public String PalletCode = "";
        @Expose
        public int ItemCount = 0;
        @Expose
        public BigDecimal Weight = BigDecimal.ZERO;
        @Expose
        public String SuperiorCarton_ID = "";
        @Expose
        public String SuperiorCartonCode = "";
        @Expose
        public String Firm_ID = "";
        @Expose
        public String FirmInfo = "";
        @Expose
        public String TransportationType_ID = "";
        @Expose
        public String TransportationType = "";
        @Expose
        public String DeliveryAddress_ID = "";
        @Expose
        public String DeliveryAddress = "";
        public BigDecimal Quantity = BigDecimal.ZERO;

        @Expose
        public ArrayList<IvarCartonPalletInfoItem> items = new ArrayList<IvarCartonPalletInfoItem>();

        /**
         * Object.clone gives a shallow copy. The strings, BigDecimals and enum are immutable, but
         * items stays the same list, so adding to the copy's items also changes the original. The
         * catch cannot trigger, because the class implements Cloneable.
         */
        @Override
        public IvarCartonPalletInfo clone() {
            try {
                return (IvarCartonPalletInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Content line of a carton or pallet: store-card code and name, quantity and unit.
     */
    public static class IvarCartonPalletInfoItem implements Serializable {
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public BigDecimal UnitQuantity = BigDecimal.ZERO;
        @Expose
        public String QUnit = "";
    }

    /**
     * Store card with its units, where each unit has dimensions, weight and EAN codes.
     */
    public static class IvarProductInformationHeader {
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";

        @Expose
        public ArrayList<IvarProductInformationUnit> units = new ArrayList<IvarProductInformationUnit>();

        public void connectUnits() {
            if (units != null) for (IvarProductInformationUnit unit : units) unit.header = this;
        }
    }

    public static class IvarProductInformationUnit {
        public IvarProductInformationHeader header;
        @Expose
        public String StoreUnit_ID = "";
        @Expose
        public String StoreUnitCode = "";
        @Expose
        public BigDecimal Width = BigDecimal.ZERO;
        @Expose
        public BigDecimal Height = BigDecimal.ZERO;
        @Expose
        public BigDecimal Depth = BigDecimal.ZERO;
        @Expose
        public BigDecimal Weight = BigDecimal.ZERO;
        @Expose
        public boolean IsMainUnit = false;

        @Expose
        public ArrayList<IvarProductInformationEan> eans = new ArrayList<IvarProductInformationEan>();

        /**
         * Hand-written copy that does not rely on Cloneable. It shares the same header, because
         * the copy still belongs to the same product, and it builds a new eans list of new
         * entries. Changing the copy's EANs therefore leaves the original intact. A null eans list
         * makes the loop throw.
         */
        @Override
        public IvarProductInformationUnit clone() {
            IvarProductInformationUnit copy = new IvarProductInformationUnit();

            copy.header = this.header;
            copy.StoreUnit_ID = this.StoreUnit_ID;
            copy.StoreUnitCode = this.StoreUnitCode;
            copy.Width = this.Width;
            copy.Height = this.Height;
            copy.Depth = this.Depth;
            copy.Weight = this.Weight;
            copy.IsMainUnit = this.IsMainUnit;
            copy.eans = new ArrayList<IvarProductInformationEan>();

            // Copies each EAN's three strings into a fresh object; this gives the same result as
            // calling e.clone().
            for (IvarProductInformationEan e : this.eans) {
                IvarProductInformationEan ce = new IvarProductInformationEan();

                ce.ID = e.ID;
                ce.EAN = e.EAN;
                ce.EANEx = e.EANEx;
                copy.eans.add(ce);
            }

            return copy;
        }
    }

    /**
     * EAN record with an ID and an extended value in EANEx.
     */
    public static class IvarProductInformationEan {
        @Expose
        public String ID = "";
        @Expose
        public String EAN = "";
        @Expose
        public String EANEx = "";

        /**
         * All three fields are immutable strings, so a field-by-field copy is fully independent.
         */
        @Override
        public IvarProductInformationEan clone() {
            IvarProductInformationEan copy = new IvarProductInformationEan();

            copy.ID = this.ID;
            copy.EAN = this.EAN;
            copy.EANEx = this.EANEx;

            return copy;
        }
    }

    /**
     * Barcode parse result for a row: store card and batch, quantity, unit, serial number,
     * original text and a 2D flag. Use and Is2D are boxed Booleans, so they can become null if the
     * JSON sends null.
     */
    public static class BarcodeForRow implements Cloneable, Serializable {
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreBatch_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public BigDecimal UnitQuantity = BigDecimal.ZERO;
        @Expose
        public String QUnit = "";
        @Expose
        public String SerNum = "";
        @Expose
        public String SerNum_ID = "";
        @Expose
        public String StoreBatchName = "";
        @Expose
        public Boolean Use = false;
        @Expose
        public String OriginalBarcode = "";
        @Expose
        public Boolean Is2D = false;

        /**
         * The shallow copy is independent because every field holds an immutable value. The catch
         * cannot trigger, because the class implements Cloneable.
         */
        @Override
        public BarcodeForRow clone() {
            try {
                return (BarcodeForRow) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

    }

    //------ Queue Docs ------

    public static class DocDetail implements Cloneable, Serializable {
        /**
         * Header of one queue document: firm, store, the positions and store card it targets,
         * feature flags for the editing screen, carton and pallet lists, and its rows. ID starts
         * as Globals.nullOID, not as an empty string.
         */
        @Expose
        public String ID = Globals.nullOID;
        @Expose
        public String DisplayName = "";
        @Expose
        public String Firm_ID = "";
        @Expose
        public String FirmName = "";
        @Expose
        public String Store_ID = "";
        @Expose
        public String StoreCode = "";
        @Expose
        public boolean StoreIsLogistic = false;
        @Expose
        public String Description = "";
        @Expose
        public int LastUsedKardexNumber = 0;
        @Expose
        public String PostProvider_ID = "";
        @Expose
        public String PostProviderName = "";
        @Expose
        public String StorePositionFrom_ID = "";
        @Expose
        public String StorePositionFromCode = "";
        @Expose
        public String StorePositionTo_ID = "";
        @Expose
        public String StorePositionToCode = "";
        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public String StoreCardUnit = "";

        /**
         * AuxText and AuxText2 start as null here, unlike the empty strings on the row, so readers
         * must check for null.
         */
        @Expose
        public String AuxText = null;
        @Expose
        public String AuxText2 = null;
        @Expose
        public boolean AuxBoolean = false;
        /**
         * Defaults to true, while the other capability flags default to false.
         */
        @Expose
        public boolean AuxReadOnly = true;
        @Expose
        public boolean CanAddItems = false;
        @Expose
        public boolean CanEnterBiggerQuantity = false;
        @Expose
        public boolean IsEditingProcessedItemAllowed = false;
        @Expose
        public String ChangeableFields = "";
        @Expose
        public boolean AskForNewDocumentCreation = false;
        @Expose
        public boolean CreateTransferIn = true;
        @Expose
        public String DefaultPosition = "";
        @Expose
        public boolean ShowBarecodeField = true;
        @Expose
        public boolean SpecialBarecodeHandling = true;
        @Expose
        public BigDecimal AuxNum = BigDecimal.ZERO;
        /**
         * Document-level carton and pallet lists. clone shares them with the copy.
         */
        @Expose
        public ArrayList<IvarCartonPalletInfo> cartons = new ArrayList<IvarCartonPalletInfo>();
        @Expose
        public ArrayList<IvarCartonPalletInfo> pallets = new ArrayList<IvarCartonPalletInfo>();

        @Expose
        public int tempID = 0;
        @Expose
        public String saveRequestID = "";

        @Expose
        public ArrayList<DocDetailRow> rows = new ArrayList<DocDetailRow>();

        /**
         * Scans every row, this one included, and turns each row that has the same
         * StoreDocument2_ID into a serial-number entry built from its batch ID and name. Example:
         * rows (X, b1), (X, b2) and (Y, b3) give [b1, b2] for either X row. A row whose
         * StoreDocument2_ID is null makes equals throw.
         */
        private ArrayList<DocDetailRowSerNum> getSerialNumbersForRow(DocDetailRow rowx) {
            ArrayList<DocDetailRowSerNum> ret = new ArrayList<>();

            for (DocDetailRow row : this.rows) {
                if (row.StoreDocument2_ID.equals(rowx.StoreDocument2_ID)) {
                    DocDetailRowSerNum sn = new DocDetailRowSerNum();

                    sn.SerNum_ID = row.StoreBatch_ID;
                    sn.SerNumName = row.StoreBatchName;
                    ret.add(sn);
                }
            }

            return ret;
        }

        /**
         * Run once after loading. It sets each row's header and snapshots its main fields into the
         * new_ fields, so editing starts from the loaded values. A null rows list is skipped.
         */
        public void connectRows() {
            if (this.rows != null) {
                for (DocDetailRow row : this.rows) {
                    row.header = this;
                    row.initHelpFields();
                }
            }
        }

        /**
         * One row per serial number becomes one row per document row with a sernums list. Only
         * rows in the serial-number category change; the others keep their fields and place in the
         * sort.
         */
        public void mergeSerialNumberRows() {
            if (this.rows != null) {

                // Sorting on StoreDocument2_ID followed by the batch puts rows of the same
                // document row next to each other. The removal pass relies on that adjacency.
                Collections.sort(this.rows, new Comparator<DocDetailRow>() {
                    @Override
                    public int compare(DocDetailRow o1, DocDetailRow o2) {
                        return (o1.StoreDocument2_ID + o1.StoreBatch_ID).compareTo(o2.StoreDocument2_ID + o2.StoreBatch_ID);
                    }
                });

                // Sentinel start value, so on the first pass no row matches unless its ID equals
                // this string.
                String lastID = "--XX--";

                for (Iterator<DocDetailRow> iterator = this.rows.iterator(); iterator.hasNext(); ) {
                    DocDetailRow row = iterator.next();

                    // A later serial-number row with the ID just handled is dropped through the
                    // iterator. That is the only way to remove rows during this loop without a
                    // ConcurrentModificationException.
                    if (row.StoreDocument2_ID.equals(lastID) && row.StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers) {
                        iterator.remove();
                    } else if (row.StoreCardCategory == Globals.cStoreCardCategory_WithSerialNumbers && !row.StoreBatch_ID.isEmpty()) {
                        lastID = row.StoreDocument2_ID;
                        // Runs before any sibling is removed, so the scan still sees every row of
                        // the group. The scan also modifies nothing, so the outer iterator stays
                        // valid.
                        row.sernums = this.getSerialNumbersForRow(row);
                        row.UnitQuantity = BigDecimal.valueOf(row.sernums.size());
                        row.StoreBatch_ID = "";
                        row.StoreBatchName = "";
                    }
                }

                // Restores display order. OrderForIndex is compared case-insensitively, and a null
                // value there would throw.
                Collections.sort(this.rows, new Comparator<DocDetailRow>() {
                    @Override
                    public int compare(DocDetailRow o1, DocDetailRow o2) {
                        return o1.OrderForIndex.compareToIgnoreCase(o2.OrderForIndex);
                    }
                });
            }
        }

        /**
         * Shallow copy of the header fields, then a new rows list. cartons and pallets stay shared
         * with the original.
         */
        @Override
        public DocDetail clone() {
            DocDetail copy;

            try {
                copy = (DocDetail) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }

            copy.rows = new ArrayList<DocDetailRow>();

            if (this.rows != null) {
                // Each row copy is repointed to the new header. Its sernums, cartons and Pallet
                // come back fresh from DocDetailRow.clone, so they do not carry over.
                for (DocDetailRow row : this.rows) {
                    DocDetailRow rowCopy = row.clone();

                    rowCopy.header = copy;
                    copy.rows.add(rowCopy);
                }
            }

            return copy;
        }
    }

    /**
     * One document line. It holds the exposed main fields, the new_ copies that edit screens
     * change, nested serial-number, location, aux and carton lists, and a back-reference to its
     * header.
     */
    public static class DocDetailRow implements Cloneable, Serializable {
        @Expose
        public String StoreDocument_ID = "";
        @Expose
        public String StoreDocumentType = "";
        /**
         * Grouping key: rows that share it are merged by mergeSerialNumberRows.
         */
        @Expose
        public String StoreDocument2_ID = "";
        @Expose
        public String StoreDocument2Provide_ID = "";
        @Expose
        public String StoreDocument2ProvideRow_ID = "";
        @Expose
        public String AccJobOrder_ID = "";
        @Expose
        public String PRFContainerMater_ID = "";
        @Expose
        public String DocRowBatch_ID = "";
        @Expose
        public String LogStoreDocument_ID = "";
        @Expose
        public String LogStoreDocument2_ID = "";

        @Expose
        public String StoreFrom_ID = "";
        @Expose
        public String StoreFromCode = "";
        @Expose
        public boolean StoreFromIsLogistic = false;

        @Expose
        public String StoreTo_ID = "";
        @Expose
        public String StoreToCode = "";
        @Expose
        public boolean StoreToIsLogistic = false;

        @Expose
        public String StoreCard_ID = "";
        @Expose
        public String StoreCardCode = "";
        @Expose
        public String StoreCardName = "";
        @Expose
        public String StoreCardShortName = "";
        @Expose
        public String StoreCardUnits = "";
        @Expose
        public String StoreCardBarcode = "";
        @Expose
        public BigDecimal StoreCardPrice = BigDecimal.valueOf(0);
        @Expose
        public boolean StoreCardAuxInfoForSerNum = false;
        @Expose
        public boolean StoreCardOK = false;
        @Expose
        public int StoreCardCategory = 0;
        @Expose
        public boolean StoreCardIsStockType = true;
        @Expose
        public String StoreCardImageURL = "";

        @Expose
        public String StorePositionFrom_ID = "";
        @Expose
        public String StorePositionFromCode = "";
        /**
         * The pallet constructor stores the content item count here.
         */
        @Expose
        public int StorePositionFromOrder = 0;
        @Expose
        public boolean StorePositionFromOK = false;

        @Expose
        public boolean HasStoreBatchStructure = false;

        /**
         * For serial-number rows this holds the serial number's ID until mergeSerialNumberRows
         * clears it.
         */
        @Expose
        public String StoreBatch_ID = "";
        @Expose
        public String StoreBatchName = "";

        @Expose
        public String StorePositionTo_ID = "";
        @Expose
        public String StorePositionToCode = "";
        @Expose
        public boolean StorePositionToOK = false;

        @Expose
        public String Division_ID = "";
        @Expose
        public String BusProject_ID = "";
        @Expose
        public String BusOrder_ID = "";
        @Expose
        public String BusTransaction_ID = "";
        @Expose
        public String Package_ID = "";
        @Expose
        public String PackagePostNumber = "";

        /**
         * After merging serial numbers, this equals the number of entries in sernums.
         */
        @Expose
        public BigDecimal UnitQuantity = BigDecimal.valueOf(0);
        @Expose
        public BigDecimal UnitQuantityErr = BigDecimal.valueOf(0);
        @Expose
        public BigDecimal UnitQuantityOrig = BigDecimal.valueOf(0);
        @Expose
        public BigDecimal InStockQuantity = BigDecimal.valueOf(0);
        @Expose
        public String UnitCode = "";
        @Expose
        public BigDecimal UnitRate = BigDecimal.valueOf(0);
        @Expose
        public String AuxText = "";
        @Expose
        public String AuxText2 = "";
        @Expose
        public String AuxText3 = "";
        @Expose
        public String AuxText4 = "";
        @Expose
        public boolean Processed = false;
        @Expose
        public boolean IsNew = false;
        @Expose
        public boolean IsCreatedInReader = false;
        @Expose
        public boolean WasSelectedByBarcode = false;

        @Expose
        public int activeLocationIndex = 0;
        /**
         * Sort key for the final order in mergeSerialNumberRows.
         */
        @Expose
        public String OrderForIndex = "";

        @Expose
        public ArrayList<DocDetailRowSerNum> sernums;

        @Expose
        public ArrayList<DocDetailRowLocation> locations;

        @Expose
        public ArrayList<DocDetailRowAuxItem> auxItems;

        public ArrayList<DocDetailRowAuxItem> auxItems2;

        @Expose
        public ArrayList<IvarCartonMinInfo> cartons;

        /**
         * Each row starts with its own default pallet; fillPallets then points all rows at one
         * shared instance.
         */
        @Expose
        public IvarCartonPalletInfo Pallet = new IvarCartonPalletInfo();

        public DocDetail header;

        /**
         * Changes every row of the header, this one included, not just this row, so header must be
         * set. The pallet's ID and code go into the store-card fields and are mirrored into new_,
         * so a later helpFieldsToMainFields does not revert them. All rows share the same pallet
         * object.
         */
        public void fillPallets(IvarCartonPalletInfo pallet) {
            for (DocDetailRow row : this.header.rows) {
                row.StoreCard_ID = pallet.CartonPallet_ID;
                row.StoreCardCode = pallet.CartonPalletCode;

                row.new_StoreCard_ID = row.StoreCard_ID;
                row.new_StoreCardCode = row.StoreCardCode;

                row.Pallet = pallet;
            }
        }

        //---------- pomocne polozky pro editaci ----------

        public String new_StoreFrom_ID = "";
        /**
         * Only the fields copied by initHelpFields and helpFieldsToMainFields have a new_ twin.
         * Fields such as UnitQuantityOrig, InStockQuantity, AuxText4 and the OK flags are never
         * staged. The defaults match the main fields, so a new row starts with both sets equal.
         */
        public String new_StoreFromCode = "";
        public boolean new_StoreFromIsLogistic = false;
        public String new_StoreTo_ID = "";
        public String new_StoreToCode = "";
        public boolean new_StoreToIsLogistic = false;
        public String new_StoreCard_ID = "";
        public String new_StoreCardCode = "";
        public String new_StoreCardName = "";
        public String new_StoreCardUnits = "";
        public String new_StoreCardBarcode = "";
        public boolean new_StoreCardAuxInfoForSerNum = false;
        public boolean new_HasStoreBatchStructure = false;
        public int new_StoreCardCategory = 0;
        public boolean new_StoreCardIsStockType = true;

        public String new_UnitCode = "";
        public BigDecimal new_UnitRate = BigDecimal.valueOf(0);
        public String new_StorePositionFrom_ID = "";
        public String new_StorePositionFromCode = "";
        public String new_StoreBatch_ID = "";
        public String new_StoreBatchName = "";
        public String new_StorePositionTo_ID = "";
        public String new_StorePositionToCode = "";
        public BigDecimal new_UnitQuantity = BigDecimal.valueOf(0);
        public BigDecimal new_UnitQuantityErr = BigDecimal.valueOf(0);
        public String new_AuxText = "";
        public String new_AuxText2 = "";
        public String new_AuxText3 = "";

        /**
         * Object.clone first gives a shallow copy. sernums, cartons and Pallet are then replaced
         * by empty ones, while locations, auxItems and auxItems2 stay shared with the original.
         * header still points to the original document until a caller repoints it.
         */
        @Override
        public DocDetailRow clone() {
            DocDetailRow copy;
            try {
                copy = (DocDetailRow) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }

            copy.sernums = new ArrayList<>();
            copy.cartons = new ArrayList<>();
            copy.Pallet = new IvarCartonPalletInfo();

            return copy;
        }

        /**
         * Gson uses an available no-argument constructor, so loaded rows start with these lists
         * and JSON values replace them.
         */
        public DocDetailRow() {
            this.sernums = new ArrayList<>();
            this.locations = new ArrayList<>();
            this.auxItems = new ArrayList<>();
            this.auxItems2 = new ArrayList<>();
            this.cartons = new ArrayList<>();
        }

        /**
         * Builds a row from a carton or pallet without this(). Field initialisers still run, but
         * sernums, locations and cartons stay null here.
         */
        public DocDetailRow(IvarCartonPalletInfo pallet) {
            this.StoreFrom_ID = pallet.CartonPallet_ID;
            this.StoreFromCode = pallet.CartonPalletCode;

            // The row's store card becomes the parent pallet, and the row's own Pallet is given
            // that same ID and code.
            this.StoreCard_ID = pallet.Pallet_ID;
            this.StoreCardCode = pallet.PalletCode;
            this.Pallet.CartonPallet_ID = this.StoreCard_ID;
            this.Pallet.CartonPalletCode = this.StoreCardCode;

            // The superior carton takes the batch slot and the weight takes the quantity.
            this.StoreBatch_ID = pallet.SuperiorCarton_ID;
            this.StoreBatchName = pallet.SuperiorCartonCode;
            this.UnitQuantity = pallet.Weight;

            // Detached, empty document. initHelpFields runs after the mapping above, so the new_
            // fields hold the mapped values.
            this.header = new DocDetail();
            this.initHelpFields();
            this.auxItems = new ArrayList<>();

            // Each content item becomes an aux item with Text1 as code, Text2 as name, Text3 as
            // unit and Num1 as quantity.
            for (IvarCartonPalletInfoItem item : pallet.items) {
                DocDetailRowAuxItem auxItem = new DocDetailRowAuxItem();

                auxItem.Text3 = item.QUnit;
                auxItem.Text1 = item.StoreCardCode;
                auxItem.Text2 = item.StoreCardName;
                auxItem.Num1 = item.UnitQuantity;
                this.auxItems.add(auxItem);
            }
            // Example: a pallet with 3 items gives 3 aux items and StorePositionFromOrder 3.
            this.StorePositionFromOrder = this.auxItems.size();

            this.auxItems2 = new ArrayList<>();
        }

        /**
         * Unlike connectRows, this does not call initHelpFields. A new row's new_ fields already
         * equal its defaults.
         */
        public DocDetailRow(DocDetail header) {
            this();
            this.header = header;
        }

        /**
         * Commits staged edits by copying every new_ field back into its main field. It is the
         * exact inverse of initHelpFields over the same set of fields. BigDecimals are assigned by
         * reference, which has no side effect because they are immutable.
         */
        public void helpFieldsToMainFields() {
            this.StoreFrom_ID = this.new_StoreFrom_ID;
            this.StoreFromCode = this.new_StoreFromCode;
            this.StoreFromIsLogistic = this.new_StoreFromIsLogistic;
            this.StoreTo_ID = this.new_StoreTo_ID;
            this.StoreToCode = this.new_StoreToCode;
            this.StoreToIsLogistic = this.new_StoreToIsLogistic;
            this.StoreCard_ID = this.new_StoreCard_ID;
            this.StoreCardCode = this.new_StoreCardCode;
            this.StoreCardName = this.new_StoreCardName;
            this.StoreCardUnits = this.new_StoreCardUnits;
            this.StoreCardBarcode = this.new_StoreCardBarcode;
            this.StoreCardCategory = this.new_StoreCardCategory;
            this.HasStoreBatchStructure = this.new_HasStoreBatchStructure;
            this.StoreCardIsStockType = this.new_StoreCardIsStockType;
            this.StoreCardAuxInfoForSerNum = this.new_StoreCardAuxInfoForSerNum;
            this.UnitCode = this.new_UnitCode;
            this.UnitRate = this.new_UnitRate;
            this.StorePositionFrom_ID = this.new_StorePositionFrom_ID;
            this.StorePositionFromCode = this.new_StorePositionFromCode;
            this.StoreBatch_ID = this.new_StoreBatch_ID;
            this.StoreBatchName = this.new_StoreBatchName;
            this.StorePositionTo_ID = this.new_StorePositionTo_ID;
            this.StorePositionToCode = this.new_StorePositionToCode;
            this.UnitQuantity = this.new_UnitQuantity;
            this.UnitQuantityErr = this.new_UnitQuantityErr;
            this.AuxText = this.new_AuxText;
            this.AuxText2 = this.new_AuxText2;
            this.AuxText3 = this.new_AuxText3;
        }

        /**
         * Snapshots the main fields into new_. Until helpFieldsToMainFields runs, edits to new_
         * leave the main fields, and so the exposed JSON, unchanged.
         */
        public void initHelpFields() {
            this.new_StoreFrom_ID = this.StoreFrom_ID;
            this.new_StoreFromCode = this.StoreFromCode;
            this.new_StoreFromIsLogistic = this.StoreFromIsLogistic;
            this.new_StoreTo_ID = this.StoreTo_ID;
            this.new_StoreToCode = this.StoreToCode;
            this.new_StoreToIsLogistic = this.StoreToIsLogistic;
            this.new_StoreCard_ID = this.StoreCard_ID;
            this.new_StoreCardCode = this.StoreCardCode;
            this.new_StoreCardName = this.StoreCardName;
            this.new_StoreCardUnits = this.StoreCardUnits;
            this.new_StoreCardBarcode = this.StoreCardBarcode;
            this.new_StoreCardCategory = this.StoreCardCategory;
            this.new_HasStoreBatchStructure = this.HasStoreBatchStructure;
            this.new_StoreCardIsStockType = this.StoreCardIsStockType;
            this.new_StoreCardAuxInfoForSerNum = this.StoreCardAuxInfoForSerNum;
            this.new_UnitCode = this.UnitCode;
            this.new_UnitRate = this.UnitRate;
            this.new_StorePositionFrom_ID = this.StorePositionFrom_ID;
            this.new_StorePositionFromCode = this.StorePositionFromCode;
            this.new_StoreBatch_ID = this.StoreBatch_ID;
            this.new_StoreBatchName = this.StoreBatchName;
            this.new_StorePositionTo_ID = this.StorePositionTo_ID;
            this.new_StorePositionToCode = this.StorePositionToCode;
            this.new_UnitQuantity = this.UnitQuantity;
            this.new_UnitQuantityErr = this.UnitQuantityErr;
            this.new_AuxText = this.AuxText;
            this.new_AuxText2 = this.AuxText2;
            this.new_AuxText3 = this.AuxText3;
        }
    }


    /**
     * Generic row slots with three texts and one number; their meaning depends on the caller, as
     * in the pallet constructor.
     */
    public static class DocDetailRowAuxItem implements Serializable {
        @Expose
        public String Text1 = "";
        @Expose
        public String Text2 = "";
        @Expose
        public String Text3 = "";
        @Expose
        public BigDecimal Num1 = BigDecimal.ZERO;

        /**
         * Stores the arguments as given, so passing null replaces the non-null defaults.
         */
        public DocDetailRowAuxItem(String text1, String text2, String text3, BigDecimal num1) {
            this.Text1 = text1;
            this.Text2 = text2;
            this.Text3 = text3;
            this.Num1 = num1;
        }

        public DocDetailRowAuxItem() {
        }
    }

    /**
     * Serial number of a row. getSerialNumbersForRow fills its ID and name from a row's batch.
     * clone is shallow, but every field is a string.
     */
    public static class DocDetailRowSerNum implements Cloneable, Serializable {
        @Expose
        public String SerNum_ID = "";
        @Expose
        public String SerNumName = "";
        @Expose
        public String AuxText = "";

        @Override
        public DocDetailRowSerNum clone() {
            try {
                return (DocDetailRowSerNum) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Location code with two ordering positions, one in the store card and one in the shop.
     */
    public static class DocDetailRowLocation implements Serializable {
        @Expose
        public String LocationCode = "";
        @Expose
        public int LocationPositionInStoreCard = 0;
        @Expose
        public int LocationPositionInShop = 0;
    }

    /**
     * Carton ID with a quantity. With no no-argument constructor, Gson creates it without running
     * the field initialisers, so fields missing from the JSON become null, not "" or ZERO.
     */
    public static class IvarCartonMinInfo implements Serializable {
        @Expose
        public String ID = "";
        @Expose
        public BigDecimal Quantity = BigDecimal.ZERO;

        public IvarCartonMinInfo(String ID, BigDecimal Quantity) {
            this.ID = ID;
            this.Quantity = Quantity;
        }
    }

    public static class DobrovskyStoreCardInfo {
        /**
         * Book-style store-card view: EAN, author, publisher, price, stock, locations, clearance
         * flag and three dates. The dates start from Globals.DateUtils.date(0, 0, 0), not null.
         */
        @Expose
        public String ID = "";
        @Expose
        public String EAN = "";
        @Expose
        public String Name = "";
        @Expose
        public String Author = "";
        @Expose
        public BigDecimal Price = BigDecimal.valueOf(0);
        @Expose
        public BigDecimal InStock = BigDecimal.valueOf(0);
        @Expose
        public String Supplier = "";
        @Expose
        public String Publisher = "";
        @Expose
        public String Locations = "";
        @Expose
        public boolean ClearanceSale = false;
        @Expose
        public Date PublishedDate = Globals.DateUtils.date(0, 0, 0);
        @Expose
        public Date LastSoldDate = Globals.DateUtils.date(0, 0, 0);
        @Expose
        public Date LastReceiptDate = Globals.DateUtils.date(0, 0, 0);
        @Expose
        public String ImageURL = "";
    }

    /**
     * Wraps a list of position rows under the JSON key rows.
     */
    public static class KARDEXPositionList {
        @Expose
        public ArrayList<KARDEXPositionListRow> rows = new ArrayList<>();
    }

    /**
     * Position code with its logistics document row ID; both stay null until assigned.
     */
    public static class KARDEXPositionListRow {
        @Expose
        public String PositionCode;
        @Expose
        public String LogStoreDocument2_ID;
    }
}
