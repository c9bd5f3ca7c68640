/*
 * Holds the stub's whole warehouse in memory. Load builds it from the seed JSON, and nextId and
 * the draft counters add runtime-only state that starts over each time the server starts. The
 * find* methods match an ID exactly, a code with case ignored, or a prefixed barcode, and the get*
 * methods turn a miss into a 404. The stock methods treat null as "" for the place fields, and
 * removeStock checks the whole quantity before it changes anything.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import com.google.gson.JsonObject;

import cz.dalrivan.skladovyterminal.models.Models;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The in-memory warehouse. The public lists are read from seed.json (same field names); the
 * handlers run one at a time (StubServer locks this object), so they may change it freely.
 * IDs are 10 characters; a scanned barcode is a two-letter prefix + ID (ST store, SP position,
 * SC store card, SB batch), as Globals.getStoreIDFromBarcode and its siblings read them.
 * Seed IDs stay below 9000000000, where nextId() starts.
 */
public class Warehouse {

    public static class User {
        public String username = "";
        public String password = "";
        /** Sent as is in answer to login. */
        public Models.LoginResponse login = new Models.LoginResponse();
        /** defaultSearchString per DocType. */
        public Map<String, String> defaultSearchStrings = new HashMap<>();
    }

    public static class Position {
        public String StorePosition_ID = "";
        public String StorePositionCode = "";
        public String StorePositionName = "";
        /** Globals.cStorePositionType_Pickup = 1. */
        public int StorePositionType = 0;
        public String Store_ID = "";
        public String PreferredStoreBatch_ID = "";
        public JsonObject extra = new JsonObject();
    }

    public static class Ean {
        public String EAN = "";
        /** Unit of the package this EAN is printed on; "" = main unit. */
        public String UnitCode = "";
    }

    public static class Card {
        public String StoreCard_ID = "";
        public String StoreCardCode = "";
        public String StoreCardName = "";
        public String StoreCardShortName = "";
        public String StoreCardAux = "";
        /** Globals.cStoreCardCategory_*: 0 plain, 1 serial numbers, 2 batches, 3 macro card, 4 container. */
        public int StoreCardCategory = 0;
        public boolean StoreCardIsStockType = true;
        public boolean StoreCardAuxInfoForSerNum = false;
        public boolean HasStoreBatchStructure = false;
        public boolean HasPicture = false;
        /** ";CODE:RATE;CODE:RATE;" as the app reads it. */
        public String StoreCardUnits = "";
        public String MainUnitCode = "";
        public BigDecimal MainUnitRate = BigDecimal.ONE;
        public BigDecimal Price = BigDecimal.ZERO;
        public List<Ean> EANs = new ArrayList<>();
        /** Customer-specific data (author, publisher, picture...). */
        public JsonObject extra = new JsonObject();
    }

    /** Quantity of one card (and batch) on one store position; StorePosition_ID "" in a plain store. */
    public static class Stock {
        public String Store_ID = "";
        public String StorePosition_ID = "";
        public String StoreCard_ID = "";
        public String StoreBatch_ID = "";
        public BigDecimal Quantity = BigDecimal.ZERO;
    }

    public static class Document {
        /** Globals.DocumentType.getValue(): "20" receipt card, "21" bill of delivery, "22" transfer, "24" transfer in, ... */
        public String DocType = "";
        public Date DocDate = new Date();
        public int AuxInt = 0;
        public boolean AuxBool = false;
        /** "" queued; route groups set their own states (e.g. "picking", "done"). */
        public String State = "";
        /** User who took the document. */
        public String User_ID = "";
        /**
         * Header and rows as the app gets them. Do not call connectRows on a stored doc: the
         * rows' header back-reference would loop when Gson writes it.
         */
        public Models.DocDetail doc = new Models.DocDetail();
        public JsonObject extra = new JsonObject();
    }

    /** A TemporaryStorage record: JSON {id, data} like base.TemporaryStorage. */
    public static class Draft {
        public int id;
        public String data = "";
        transient String User_ID = "";
        transient String DataType = "";
    }

    // ---- seed data ----
    public String apiUser = "";
    public String apiPassword = "";
    public String requestedClientVersion = "";
    /** getAuxField: the name of the without-document headers' note field. */
    public String auxField = "";
    public List<User> users = new ArrayList<>();
    public List<Models.StoreInfoHeader> stores = new ArrayList<>();
    public List<Position> positions = new ArrayList<>();
    public List<Card> storeCards = new ArrayList<>();
    /** Batches of category 2 cards and serial numbers of category 1 cards (both are batches). */
    public List<Models.StoreBatchInfoHeader> batches = new ArrayList<>();
    public List<Models.StoreBatchInfoHeader> serialNumbers = new ArrayList<>();
    public List<Stock> stock = new ArrayList<>();
    public List<Models.FirmInfoHeader> firms = new ArrayList<>();
    public List<Models.PostProviderInfoHeader> postProviders = new ArrayList<>();
    public List<Models.PackageInfoHeader> packages = new ArrayList<>();
    public List<Models.LocationInfoHeader> locations = new ArrayList<>();
    public List<Document> documents = new ArrayList<>();
    /** EANs of batches ("LH..." labels, ABRA receipt by EAN): EAN → IDs of the batches it marks; see CustomerRoutes. */
    public Map<String, List<String>> batchEans = new HashMap<>();
    /** IVAR cartons (codes KR...) and pallets (PL...) with their contents; see IvarRoutes. */
    public List<Models.IvarCartonPalletInfo> ivarCartons = new ArrayList<>();
    /** DOBR: card locations in stores, their notes, KARDEX calls; see DobrovskyRoutes. */
    public DobrovskyRoutes.State dobrovsky = new DobrovskyRoutes.State();

    // ---- runtime state ----
    private transient long lastId = 9000000000L;
    private transient int lastDraftId = 0;
    private transient List<Draft> drafts = new ArrayList<>();

    public static Warehouse load(String seedPath) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(seedPath)), StandardCharsets.UTF_8)) {
            Warehouse warehouse = StubServer.GSON.fromJson(reader, Warehouse.class);
            // Serial numbers are merged into batches, so findBatch and batchesOf see both kinds.
            // The emptied serialNumbers list is never read again.
            warehouse.batches.addAll(warehouse.serialNumbers);
            warehouse.serialNumbers.clear();
            return warehouse;
        }
    }

    public String nextId() {
        // The first call gives "9000000001", above every seed ID. The counter is not saved, so a
        // restarted server hands out the same IDs again.
        return String.format("%010d", ++lastId);
    }

    // ---- lookups: find* gives null, get* answers 404 ----

    /** The ID in a scanned barcode with this prefix, like Globals.getStoreIDFromBarcode; "" otherwise. */
    public static String idFromBarcode(String barcode, String prefix) {
        // For example, "sp0000000042" with prefix "SP" gives "0000000042". The scanned prefix is
        // upper-cased before the compare, so the prefix argument must itself be uppercase, and
        // only 12-character input matches.
        if (barcode != null && barcode.length() == 12 && barcode.substring(0, 2).toUpperCase().equals(prefix))
            return barcode.substring(2).toUpperCase();
        return "";
    }

    private static boolean is(String key, String id, String code, String prefix) {
        // A null key throws here, because key.equals is called on it.
        return key.equals(id) || idFromBarcode(key, prefix).equals(id) || key.equalsIgnoreCase(code);
    }

    private static <T> T found(T record, String message) {
        if (record == null)
            throw StubError.notFound(message);
        return record;
    }

    /** By ID, ST barcode or code. */
    public Models.StoreInfoHeader findStore(String key) {
        for (Models.StoreInfoHeader s : stores)
            if (is(key, s.Store_ID, s.StoreCode, "ST"))
                return s;
        return null;
    }

    public Models.StoreInfoHeader getStore(String key) {
        return found(findStore(key), "Sklad '" + key + "' nebyl nalezen.");
    }

    /** By ID, SP barcode or code; storeId null or "" = in any store. */
    public Position findPosition(String storeId, String key) {
        for (Position p : positions)
            if ((storeId == null || storeId.isEmpty() || p.Store_ID.equals(storeId)) && is(key, p.StorePosition_ID, p.StorePositionCode, "SP"))
                return p;
        return null;
    }

    public Position getPosition(String storeId, String key) {
        return found(findPosition(storeId, key), "Pozice '" + key + "' nebyla nalezena.");
    }

    public List<Position> positionsOf(String storeId) {
        List<Position> list = new ArrayList<>();
        for (Position p : positions)
            if (p.Store_ID.equals(storeId))
                list.add(p);
        return list;
    }

    /** The store's aux position (StoreInfoHeader.AuxPosition_ID), or null. */
    public Position auxPosition(String storeId) {
        Models.StoreInfoHeader store = findStore(storeId);
        return store == null || store.AuxPosition_ID.isEmpty() ? null : findPosition(storeId, store.AuxPosition_ID);
    }

    /** By ID, SC barcode, code or EAN. */
    public Card findCard(String key) {
        for (Card c : storeCards) {
            if (is(key, c.StoreCard_ID, c.StoreCardCode, "SC"))
                return c;
            for (Ean e : c.EANs)
                if (e.EAN.equals(key))
                    return c;
        }
        return null;
    }

    public Card getCard(String key) {
        return found(findCard(key), "Skladová karta '" + key + "' nebyla nalezena.");
    }

    /** The unit of an EAN of the card; the main unit for any other code. */
    public String unitOfEan(Card card, String ean) {
        for (Ean e : card.EANs)
            if (e.EAN.equals(ean) && !e.UnitCode.isEmpty())
                return e.UnitCode;
        return card.MainUnitCode;
    }

    /** By ID, SB barcode, or name (within the card when cardId is not null or ""). */
    public Models.StoreBatchInfoHeader findBatch(String cardId, String key) {
        for (Models.StoreBatchInfoHeader b : batches)
            if ((cardId == null || cardId.isEmpty() || b.StoreCard_ID.equals(cardId)) && is(key, b.StoreBatch_ID, b.StoreBatchName, "SB"))
                return b;
        return null;
    }

    public Models.StoreBatchInfoHeader getBatch(String cardId, String key) {
        return found(findBatch(cardId, key), "Šarže '" + key + "' nebyla nalezena.");
    }

    public List<Models.StoreBatchInfoHeader> batchesOf(String cardId) {
        List<Models.StoreBatchInfoHeader> list = new ArrayList<>();
        for (Models.StoreBatchInfoHeader b : batches)
            if (b.StoreCard_ID.equals(cardId))
                list.add(b);
        return list;
    }

    /** Adds a new batch (or serial number) of a card and returns it with its new ID. */
    public Models.StoreBatchInfoHeader addBatch(String cardId, String name, String specification) {
        Models.StoreBatchInfoHeader b = new Models.StoreBatchInfoHeader();
        b.StoreBatch_ID = nextId();
        b.StoreCard_ID = cardId;
        b.StoreBatchName = name;
        b.StoreBatchSpecification = specification == null ? "" : specification;
        batches.add(b);
        return batchInfo(b);
    }

    /** By ID or code. */
    public Models.FirmInfoHeader findFirm(String key) {
        for (Models.FirmInfoHeader f : firms)
            if (key.equals(f.Firm_ID) || key.equalsIgnoreCase(f.FirmCode))
                return f;
        return null;
    }

    public Models.FirmInfoHeader getFirm(String key) {
        return found(findFirm(key), "Firma '" + key + "' nebyla nalezena.");
    }

    public Models.PostProviderInfoHeader findPostProvider(String key) {
        for (Models.PostProviderInfoHeader p : postProviders)
            if (key.equals(p.PostProvider_ID) || key.equalsIgnoreCase(p.PostProviderCode))
                return p;
        return null;
    }

    public Models.PostProviderInfoHeader getPostProvider(String key) {
        return found(findPostProvider(key), "Přepravce '" + key + "' nebyl nalezen.");
    }

    public Models.PackageInfoHeader findPackage(String postProviderId, String postNumber) {
        for (Models.PackageInfoHeader p : packages)
            if (p.PostProvider_ID.equals(postProviderId) && p.PostNumber.equalsIgnoreCase(postNumber))
                return p;
        return null;
    }

    /** By ID or code. */
    public Models.LocationInfoHeader findLocation(String key) {
        for (Models.LocationInfoHeader l : locations)
            if (key.equals(l.Location_ID) || key.equalsIgnoreCase(l.LocationCode))
                return l;
        return null;
    }

    public Models.LocationInfoHeader getLocation(String key) {
        return found(findLocation(key), "Lokace '" + key + "' nebyla nalezena.");
    }

    /** By login name, case ignored. */
    public User findUser(String username) {
        for (User u : users)
            if (u.username.equalsIgnoreCase(username))
                return u;
        return null;
    }

    public User findUserById(String id) {
        for (User u : users)
            if (u.login.id.equals(id))
                return u;
        return null;
    }

    // ---- stock ----

    private static boolean any(String filter, String value) {
        return filter == null || filter.equals(value);
    }

    private static String norm(String value) {
        return value == null ? "" : value;
    }

    /** Stock records matching; null = any value of that field. */
    public List<Stock> stockOf(String storeId, String positionId, String cardId, String batchId) {
        List<Stock> list = new ArrayList<>();
        for (Stock s : stock)
            if (any(storeId, s.Store_ID) && any(positionId, s.StorePosition_ID) && any(cardId, s.StoreCard_ID) && any(batchId, s.StoreBatch_ID))
                list.add(s);
        return list;
    }

    /** Sum of the matching stock; null = any value of that field. */
    public BigDecimal quantity(String storeId, String positionId, String cardId, String batchId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Stock s : stockOf(storeId, positionId, cardId, batchId))
            sum = sum.add(s.Quantity);
        return sum;
    }

    /** Answers 409 unless the exact place (null = "") holds at least qty. */
    public void requireStock(String storeId, String positionId, String cardId, String batchId, BigDecimal qty) {
        // cardId is passed without norm, so a null card ID sums every card at that place.
        BigDecimal available = quantity(norm(storeId), norm(positionId), cardId, norm(batchId));
        if (available.compareTo(qty) < 0) {
            Card card = findCard(cardId);
            Position position = findPosition(null, norm(positionId));
            Models.StoreInfoHeader store = findStore(norm(storeId));
            throw StubError.conflict("Nedostatek zásoby: " + (card == null ? cardId : card.StoreCardCode)
                    + " na " + (store == null ? storeId : store.StoreCode) + (position == null ? "" : " / " + position.StorePositionCode)
                    + ", k dispozici " + available.stripTrailingZeros().toPlainString() + ", požadováno " + qty.stripTrailingZeros().toPlainString() + ".");
        }
    }

    public void addStock(String storeId, String positionId, String cardId, String batchId, BigDecimal qty) {
        List<Stock> list = stockOf(norm(storeId), norm(positionId), cardId, norm(batchId));
        if (list.isEmpty()) {
            Stock s = new Stock();
            s.Store_ID = norm(storeId);
            s.StorePosition_ID = norm(positionId);
            s.StoreCard_ID = cardId;
            s.StoreBatch_ID = norm(batchId);
            stock.add(s);
            list.add(s);
        }
        // Only the first matching record grows. When the seed holds duplicates for one place, the
        // others keep their quantities.
        list.get(0).Quantity = list.get(0).Quantity.add(qty);
    }

    /** Takes qty from the exact place (null = ""); answers 409 and changes nothing when there is less. */
    public void removeStock(String storeId, String positionId, String cardId, String batchId, BigDecimal qty) {
        requireStock(storeId, positionId, cardId, batchId, qty);
        BigDecimal rest = qty;
        // Taking stops once the rest reaches zero, and a record that empties is removed from the
        // list. requireStock has already checked that the whole qty is there.
        for (Iterator<Stock> it = stock.iterator(); it.hasNext() && rest.signum() > 0; ) {
            Stock s = it.next();
            if (s.Store_ID.equals(norm(storeId)) && s.StorePosition_ID.equals(norm(positionId)) && s.StoreCard_ID.equals(cardId) && s.StoreBatch_ID.equals(norm(batchId))) {
                BigDecimal take = s.Quantity.min(rest);
                s.Quantity = s.Quantity.subtract(take);
                rest = rest.subtract(take);
                if (s.Quantity.signum() == 0)
                    it.remove();
            }
        }
    }

    public void moveStock(String storeFrom, String positionFrom, String storeTo, String positionTo, String cardId, String batchId, BigDecimal qty) {
        // The removal comes first, so a 409 for too little stock leaves the target place
        // unchanged.
        removeStock(storeFrom, positionFrom, cardId, batchId, qty);
        addStock(storeTo, positionTo, cardId, batchId, qty);
    }

    // ---- documents ----

    public List<Document> documentsOf(String docType) {
        List<Document> list = new ArrayList<>();
        for (Document d : documents)
            if (d.DocType.equals(docType))
                list.add(d);
        return list;
    }

    public Document findDocument(String id) {
        for (Document d : documents)
            if (d.doc.ID.equals(id))
                return d;
        return null;
    }

    public Document getDocument(String id) {
        return found(findDocument(id), "Doklad '" + id + "' nebyl nalezen.");
    }

    /** The row with this StoreDocument2_ID in any document, or null. */
    public Models.DocDetailRow findDocRow(String storeDocument2Id) {
        for (Document d : documents)
            for (Models.DocDetailRow row : d.doc.rows)
                if (row.StoreDocument2_ID.equals(storeDocument2Id))
                    return row;
        return null;
    }

    public Models.QueueDoc toQueueDoc(Document d) {
        Models.QueueDoc q = new Models.QueueDoc();
        q.ID = d.doc.ID;
        q.DisplayName = d.doc.DisplayName;
        q.FirmName = d.doc.FirmName;
        q.Description = d.doc.Description;
        q.DocDate = d.DocDate;
        q.ItemCount = d.doc.rows.size();
        q.AuxInt = d.AuxInt;
        q.AuxBool = d.AuxBool;
        return q;
    }

    // ---- drafts (TemporaryStorage), per user and data type ----

    /** The user's draft of this type; {id 0, data ""} when none, which the app reads as "nothing saved". */
    public Draft draftLoad(String userId, String dataType) {
        for (Draft d : drafts)
            if (d.User_ID.equals(userId) && d.DataType.equals(dataType))
                return d;
        // The empty Draft returned here is not stored. draftSave relies on its id being 0 to tell
        // a new draft from an existing one.
        return new Draft();
    }

    /** Creates the user's draft of this type, or overwrites the existing one. */
    public Draft draftSave(String userId, String dataType, String data) {
        Draft d = draftLoad(userId, dataType);
        if (d.id == 0) {
            d.id = ++lastDraftId;
            d.User_ID = userId;
            d.DataType = dataType;
            drafts.add(d);
        }
        d.data = data == null ? "" : data;
        return d;
    }

    public Draft findDraft(int id) {
        for (Draft d : drafts)
            if (d.id == id)
                return d;
        return null;
    }

    public Draft draftUpdate(int id, String data) {
        Draft d = found(findDraft(id), "Rozpracovaný doklad " + id + " nebyl nalezen.");
        d.data = data == null ? "" : data;
        return d;
    }

    /** Removes the draft; an unknown id is already gone. */
    public void draftDelete(int id) {
        // An unknown id makes findDraft give null, and removing null from the list changes
        // nothing.
        drafts.remove(findDraft(id));
    }

    // ---- helpers for answers ----

    /** True when search is empty or any field contains it, case ignored. */
    public static boolean matches(String search, String... fields) {
        if (search == null || search.isEmpty())
            return true;
        for (String field : fields)
            if (field != null && field.toLowerCase().contains(search.toLowerCase()))
                return true;
        return false;
    }

    /** A deep copy through JSON, for answers that must not share the stored object. */
    public static <T> T copy(T object, Class<T> cls) {
        return StubServer.GSON.fromJson(StubServer.GSON.toJson(object), cls);
    }

    public static Models.RollSelectionListViewRow listRow(String id, String code, String name, BigDecimal available) {
        Models.RollSelectionListViewRow row = new Models.RollSelectionListViewRow();
        row.ID = id;
        row.Code = code;
        row.Name = name;
        row.Available = available == null ? BigDecimal.ZERO : available;
        return row;
    }

    /** The card's header fields (no rows, no sums). */
    public Models.StoreCardInfoHeader cardInfo(Card c) {
        Models.StoreCardInfoHeader h = new Models.StoreCardInfoHeader();
        h.StoreCard_ID = c.StoreCard_ID;
        h.StoreCardCode = c.StoreCardCode;
        h.StoreCardName = c.StoreCardName;
        h.StoreCardAux = c.StoreCardAux;
        h.StoreCardCategory = c.StoreCardCategory;
        h.StoreCardIsStockType = c.StoreCardIsStockType;
        h.StoreCardAuxInfoForSerNum = c.StoreCardAuxInfoForSerNum;
        h.HasPicture = c.HasPicture;
        h.HasStoreBatchStructure = c.HasStoreBatchStructure;
        h.StoreCardUnits = c.StoreCardUnits;
        h.MainUnitCode = c.MainUnitCode;
        h.MainUnitRate = c.MainUnitRate;
        return h;
    }

    /** A copy of the batch with its card's code, name and category filled in. */
    public Models.StoreBatchInfoHeader batchInfo(Models.StoreBatchInfoHeader b) {
        Models.StoreBatchInfoHeader h = copy(b, Models.StoreBatchInfoHeader.class);
        Card c = findCard(b.StoreCard_ID);
        if (c != null) {
            h.StoreCardCode = c.StoreCardCode;
            h.StoreCardName = c.StoreCardName;
            h.StoreCardCategory = c.StoreCardCategory;
        }
        return h;
    }
}
