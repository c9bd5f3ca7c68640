/*
 * Registers routes on a Router that answer the DOBR terminal screens from in-memory Warehouse
 * state. The start routes build a document from waiting seed documents or an e-shop order, fill
 * each row through fillRow, mark the sources PICKING and save the result as the user's draft. The
 * matching stop routes check the posted rows, and call requireAll so a stock shortage answers 409
 * before anything changes. They then move or remove the stock, mark the documents DONE and drop
 * the draft. Before a new machine call is stored as a KardexCall, kardexFree must run: another
 * user's open call in that group answers 409, and the caller's own open batch there is marked
 * Dropped. The save routes change stock or card locations directly and record finished documents,
 * which lastDate later reads for the shop card screen.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import cz.dalrivan.skladovyterminal.models.Models;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * DOBR (Dobrovský, bookshops) routes: dispatch pickups (start from a ration and a beginning of
 * path, stop), the KARDEX machines (batch call, most-empty call, release), shop packing of e-shop
 * orders, recommended positions, the saves of input queue / input without doc / position
 * inventory / refund from store / transfer between locations, what an input document orders
 * (getSumQuantityForStoreCardAndStoreDocument), the store card screens (storeCardInfoPositions,
 * storeCardInfoLocations, storeCardInfoShops) and the store card picture (storeCardImage, open to
 * the image loader, which sends no API credentials).
 * Its own state is Warehouse.dobrovsky (card locations in stores, notes, KARDEX calls); its
 * documents: DOBR_Pickup (dispatch documents waiting; AuxInt = ration, extra.Module = the dispatch
 * variant), DOBR_PickList (a started pickup), DOBR_EshopOrder, and the recorded "20" receipts,
 * DOBR_Inventory and DOBR_Refund.
 * A shop is any store other than the user's main store (DobrovskyCommon.isDobrovskyShop).
 */
public class DobrovskyRoutes implements RouteGroup {

    static final String NONE = "0000000000";
    static final String PICKUP = "DOBR_Pickup", PICK_LIST = "DOBR_PickList", ESHOP_ORDER = "DOBR_EshopOrder";
    static final String PICKING = "picking", DONE = "done";
    /** From this quantity on, goods go on a pallet (PK in a shop, HS in the main store). */
    static final int PALLET = 50;
    static final int KARDEX_COUNT = 5;
    static final int SECTIONS = 8;

    /** DOBR state in Warehouse.dobrovsky, read from the seed's "dobrovsky". */
    public static class State {
        /** A store card's locations (shelf labels, Warehouse.locations) in a store, in order. */
        public List<CardLocation> cardLocations = new ArrayList<>();
        /** The note of a card's locations, per "Store_ID/StoreCard_ID". */
        public Map<String, String> locationNotes = new HashMap<>();
        /** Every KARDEX call, in order. */
        public List<KardexCall> kardexCalls = new ArrayList<>();
    }

    public static class CardLocation {
        public String Store_ID = "";
        public String StoreCard_ID = "";
        public String Location_ID = "";
    }

    public static class KardexCall {
        /** "most-empty" (the terminal asked for a KARDEX) or "batch" (the positions of pick rows). */
        public String Kind = "";
        public int Group;
        public String User_ID = "";
        /** Codes of the positions brought up. */
        public List<String> Positions = new ArrayList<>();
        /** Batch: LogStoreDocument2_IDs of its rows. */
        public List<String> Rows = new ArrayList<>();
        /** Most-empty: the position ID answered to the terminal, which it releases. */
        public String Position_ID = "";
        /** Released rows (batch) or the released position ID (most-empty). */
        public List<String> Released = new ArrayList<>();
        /** Replaced by a later batch of the same user and group. */
        public boolean Dropped;

        public boolean isOpen() {
            return !Dropped && (Kind.equals("batch") ? !Released.containsAll(Rows) : Released.isEmpty());
        }
    }

    /** KA + digit d → KARDEX group d / 2 + 1 (KA0/KA1 → 1 ... KA8/KA9 → 5); 0 for other codes. */
    static int kardexGroup(String code) {
        if (code == null || code.length() < 3 || !code.startsWith("KA") || !Character.isDigit(code.charAt(2)))
            return 0;
        return (code.charAt(2) - '0') / 2 + 1;
    }

    static Warehouse.User user(Warehouse wh, Request req) {
        Warehouse.User u = wh.findUserById(req.userId());
        if (u == null)
            throw new StubError(401, "Neznámý uživatel '" + req.userId() + "'.");
        return u;
    }

    static boolean isShop(Warehouse.User u, String storeId) {
        return !storeId.equals(u.login.main_store_id);
    }

    static Models.PlainResponse plain(String message) {
        return StubServer.plain(message);
    }

    /** The user's draft of a finished document is gone afterwards. */
    static void dropDraft(Warehouse wh, Request req, int tempId) {
        Warehouse.Draft d = wh.findDraft(tempId);
        if (d != null && d.User_ID.equals(req.userId()))
            wh.draftDelete(tempId);
    }

    /** Saves the started document as the user's draft of the module, with its tempID. */
    static Models.DocDetail asDraft(Warehouse wh, Request req, Models.DocDetail doc) {
        if (req.moduleCode().isEmpty())
            throw StubError.bad("Chybí kód modulu.");
        Warehouse.Draft d = wh.draftSave(req.userId(), req.moduleCode(), "");
        doc.tempID = d.id;
        wh.draftUpdate(d.id, StubServer.GSON.toJson(doc));
        return doc;
    }

    static Models.DocDetail body(Request req) {
        Models.DocDetail doc = req.body(Models.DocDetail.class);
        if (doc.rows == null)
            doc.rows = new ArrayList<>();
        return doc;
    }

    static Warehouse.Document document(Warehouse wh, String docType, String id) {
        Warehouse.Document d = wh.findDocument(id);
        if (d == null || !d.DocType.equals(docType))
            throw StubError.notFound("Doklad '" + id + "' nebyl nalezen.");
        return d;
    }

    /** A new document of this type recorded as done by the user. */
    static Warehouse.Document record(Warehouse wh, Request req, String docType, Models.DocDetail doc) {
        Warehouse.Document d = new Warehouse.Document();
        d.DocType = docType;
        d.State = DONE;
        d.User_ID = req.userId();
        d.doc = Warehouse.copy(doc, Models.DocDetail.class);
        d.doc.ID = wh.nextId();
        wh.documents.add(d);
        return d;
    }

    static String extra(Warehouse.Card c, String name) {
        return c.extra.has(name) && c.extra.get(name).isJsonPrimitive() ? c.extra.get(name).getAsString() : "";
    }

    static Date extraDate(Warehouse.Card c, String name, Date otherwise) {
        String s = extra(c, name);
        return s.isEmpty() ? otherwise : StubServer.GSON.fromJson('"' + s + '"', Date.class);
    }

    /** The picture URL as the app reaches this stub: host and base path of the request. */
    static String imageUrl(Request req, Warehouse.Card c, String route) {
        if (!c.HasPicture)
            return "";
        int at = req.path.lastIndexOf("/" + route);
        return "http://" + req.header("Host") + req.path.substring(0, at + 1) + "storeCardImage/" + c.StoreCard_ID;
    }

    static String firstEan(Warehouse.Card c) {
        return c.EANs.isEmpty() ? "" : c.EANs.get(0).EAN;
    }

    /** The card's locations in the store, in their order. */
    static List<Models.LocationInfoHeader> locationsOf(Warehouse wh, String storeId, String cardId) {
        List<Models.LocationInfoHeader> list = new ArrayList<>();
        for (CardLocation l : wh.dobrovsky.cardLocations)
            if (l.Store_ID.equals(storeId) && l.StoreCard_ID.equals(cardId))
                list.add(wh.getLocation(l.Location_ID));
        return list;
    }

    static String joinedLocations(Warehouse wh, String storeId, String cardId) {
        StringBuilder s = new StringBuilder();
        for (Models.LocationInfoHeader l : locationsOf(wh, storeId, cardId))
            s.append(s.length() == 0 ? "" : ", ").append(l.LocationCode);
        return s.toString();
    }

    /** Where a location lies on the walk through the shop: the order of Warehouse.locations. */
    static int positionInShop(Warehouse wh, Models.LocationInfoHeader l) {
        return (wh.locations.indexOf(l) + 1) * 10;
    }

    static int section(Warehouse.Position p) {
        return p.extra.has("Section") ? p.extra.get("Section").getAsInt() : 1;
    }

    /** The store's pickup position (Globals.cStorePositionType_Pickup), or 409. */
    static Warehouse.Position pickupPosition(Warehouse wh, String storeId) {
        for (Warehouse.Position p : wh.positionsOf(storeId))
            if (p.StorePositionType == 1)
                return p;
        throw StubError.conflict("Sklad " + wh.getStore(storeId).StoreCode + " nemá výdejní pozici.");
    }

    /** Fills a document row from the state: store, position, card, unit, EAN, price, locations. */
    static Models.DocDetailRow fillRow(Warehouse wh, Request req, Models.DocDetailRow seedRow, Models.DocDetail doc, String route) {
        Models.DocDetailRow x = Warehouse.copy(seedRow, Models.DocDetailRow.class);
        Models.StoreInfoHeader s = wh.getStore(x.StoreFrom_ID.isEmpty() ? doc.Store_ID : x.StoreFrom_ID);
        x.StoreDocument_ID = doc.ID;
        x.StoreFrom_ID = s.Store_ID;
        x.StoreFromCode = s.StoreCode;
        x.StoreFromIsLogistic = s.IsLogistic;
        if (!x.StorePositionFrom_ID.isEmpty())
            x.StorePositionFromCode = wh.getPosition(s.Store_ID, x.StorePositionFrom_ID).StorePositionCode;
        Warehouse.Card c = wh.getCard(x.StoreCard_ID);
        x.StoreCardCode = c.StoreCardCode;
        x.StoreCardName = c.StoreCardName;
        x.StoreCardShortName = c.StoreCardShortName;
        x.StoreCardUnits = c.StoreCardUnits;
        x.StoreCardCategory = c.StoreCardCategory;
        x.StoreCardIsStockType = c.StoreCardIsStockType;
        x.StoreCardBarcode = firstEan(c);
        x.StoreCardPrice = c.Price;
        x.StoreCardImageURL = imageUrl(req, c, route);
        if (x.UnitCode.isEmpty())
            x.UnitCode = c.MainUnitCode;
        if (x.UnitRate.signum() == 0)
            x.UnitRate = c.MainUnitRate;
        x.UnitQuantityOrig = x.UnitQuantity;
        x.AuxText = doc.FirmName;
        x.AuxText2 = extra(c, "ProductType");
        x.AuxText3 = joinedLocations(wh, s.Store_ID, c.StoreCard_ID);
        x.AuxText4 = extra(c, "Publisher");
        x.InStockQuantity = wh.quantity(s.Store_ID, null, c.StoreCard_ID, null);
        x.locations = new ArrayList<>();
        List<Models.LocationInfoHeader> locations = locationsOf(wh, s.Store_ID, c.StoreCard_ID);
        for (Models.LocationInfoHeader l : locations) {
            Models.DocDetailRowLocation rl = new Models.DocDetailRowLocation();
            rl.LocationCode = l.LocationCode;
            rl.LocationPositionInStoreCard = locations.indexOf(l) + 1;
            rl.LocationPositionInShop = positionInShop(wh, l);
            x.locations.add(rl);
        }
        return x;
    }

    /** Answers 409 before anything changes when some place lacks the summed quantity. */
    static void requireAll(Warehouse wh, List<Models.DocDetailRow> rows) {
        Map<String, BigDecimal> need = new LinkedHashMap<>();
        Map<String, Models.DocDetailRow> first = new HashMap<>();
        for (Models.DocDetailRow r : rows) {
            String key = r.StoreFrom_ID + "/" + r.StorePositionFrom_ID + "/" + r.StoreCard_ID + "/" + r.StoreBatch_ID;
            need.put(key, need.getOrDefault(key, BigDecimal.ZERO).add(r.UnitQuantity));
            first.putIfAbsent(key, r);
        }
        for (Map.Entry<String, BigDecimal> e : need.entrySet()) {
            Models.DocDetailRow r = first.get(e.getKey());
            wh.requireStock(r.StoreFrom_ID, r.StorePositionFrom_ID, r.StoreCard_ID, r.StoreBatch_ID, e.getValue());
        }
    }

    static List<Models.DocDetailRow> picked(Models.DocDetail doc) {
        List<Models.DocDetailRow> list = new ArrayList<>();
        for (Models.DocDetailRow r : doc.rows)
            if (r.Processed && r.UnitQuantity.signum() > 0)
                list.add(r);
        return list;
    }

    /** The store's position of KARDEX group n that holds the least, or null. */
    static Warehouse.Position emptiestKardexPosition(Warehouse wh, String storeId, int n) {
        Warehouse.Position best = null;
        BigDecimal least = null;
        for (Warehouse.Position p : wh.positionsOf(storeId))
            if (kardexGroup(p.StorePositionCode) == n) {
                BigDecimal q = wh.quantity(p.Store_ID, p.StorePosition_ID, null, null);
                if (best == null || q.compareTo(least) < 0) {
                    best = p;
                    least = q;
                }
            }
        return best;
    }

    /**
     * The position of a received row: for "KA" + n (KARDEX n) the emptiest position of that KARDEX,
     * else the store's first position starting with the recommended code; failing both, its aux
     * position.
     */
    static String receivingPosition(Warehouse wh, Models.StoreInfoHeader s, String recommended) {
        if (!s.IsLogistic)
            return "";
        if (recommended != null && recommended.matches("KA\\d+")) {
            Warehouse.Position kardex = emptiestKardexPosition(wh, s.Store_ID, Integer.parseInt(recommended.substring(2)));
            if (kardex != null)
                return kardex.StorePosition_ID;
        } else if (recommended != null && !recommended.isEmpty())
            for (Warehouse.Position p : wh.positionsOf(s.Store_ID))
                if (p.StorePositionCode.startsWith(recommended))
                    return p.StorePosition_ID;
        Warehouse.Position aux = wh.auxPosition(s.Store_ID);
        if (aux == null)
            throw StubError.conflict("Sklad " + s.StoreCode + " nemá pomocnou pozici.");
        return aux.StorePosition_ID;
    }

    /** Adds the received rows (quantity without the damaged Err part) to the store. */
    static void receive(Warehouse wh, Models.StoreInfoHeader s, Models.DocDetail doc) {
        if (doc.rows.isEmpty())
            throw StubError.bad("Doklad neobsahuje žádné položky.");
        for (Models.DocDetailRow r : doc.rows) {
            wh.getCard(r.StoreCard_ID);
            if (r.UnitQuantity.signum() < 0 || r.UnitQuantityErr.signum() < 0)
                throw StubError.bad("Záporné množství u karty " + r.StoreCardCode + ".");
        }
        for (Models.DocDetailRow r : doc.rows)
            if (r.UnitQuantity.signum() > 0)
                wh.addStock(s.Store_ID, receivingPosition(wh, s, r.AuxText), r.StoreCard_ID, r.StoreBatch_ID, r.UnitQuantity.multiply(r.UnitRate.signum() == 0 ? BigDecimal.ONE : r.UnitRate));
    }

    static Models.StoreCardInfoPositionsHeader positionsHeader(Warehouse.Card c) {
        Models.StoreCardInfoPositionsHeader h = new Models.StoreCardInfoPositionsHeader();
        h.StoreCard_ID = c.StoreCard_ID;
        h.StoreCardCode = c.StoreCardCode;
        h.StoreCardName = c.StoreCardName;
        h.StoreCardCategory = c.StoreCardCategory;
        h.MainUnitCode = c.MainUnitCode;
        h.MainUnitRate = c.MainUnitRate;
        return h;
    }

    /** The latest date of a finished document of these types in the store holding the card. */
    static Date lastDate(Warehouse wh, String storeId, String cardId, Date otherwise, String... docTypes) {
        Date last = null;
        for (Warehouse.Document d : wh.documents)
            if (d.State.equals(DONE) && Arrays.asList(docTypes).contains(d.DocType) && d.doc.Store_ID.equals(storeId))
                for (Models.DocDetailRow r : d.doc.rows)
                    if (r.StoreCard_ID.equals(cardId) && (last == null || d.DocDate.after(last)))
                        last = d.DocDate;
        return last == null ? otherwise : last;
    }

    /** The picture of a card with HasPicture: its seed extra.Picture, else a small cover (the code hashed into a colour, framed). */
    static byte[] picture(Warehouse.Card c) throws IOException {
        if (c.extra.has("Picture"))
            return Base64.getDecoder().decode(c.extra.get("Picture").getAsString());
        BufferedImage img = new BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x40000000 | (c.StoreCardCode.hashCode() & 0xFFFFFF)));
        g.fillRect(0, 0, 24, 32);
        g.setColor(Color.WHITE);
        g.drawRect(2, 2, 19, 27);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Override
    public void register(Router r, Warehouse wh) {
        // ---- dispatch pickup: the waiting documents of the variant (ModuleCode), store and ration
        // become one pick list; its rows start at the chosen section (Position.extra.Section) ----
        r.add("POST dobrovskyDispatchPickupStart/{Ration}/{BeginningOfPath}/{UserStore_ID}", req -> {
            Warehouse.User u = user(wh, req);
            Models.StoreInfoHeader s = wh.getStore(req.param("UserStore_ID"));
            int ration = req.intParam("Ration"), path = req.intParam("BeginningOfPath");
            if (ration < 0 || path < 1 || path > SECTIONS)
                throw StubError.bad("Neplatná dávka " + ration + " nebo začátek cesty " + path + ".");
            final boolean shop = isShop(u, s.Store_ID);
            Models.DocDetail list = new Models.DocDetail();
            list.ID = wh.nextId();
            list.DisplayName = "VP-" + list.ID.substring(6);
            list.Store_ID = s.Store_ID;
            list.StoreCode = s.StoreCode;
            list.StoreIsLogistic = s.IsLogistic;
            List<Warehouse.Document> sources = new ArrayList<>();
            for (Warehouse.Document d : wh.documentsOf(PICKUP))
                if (d.State.isEmpty() && d.AuxInt == ration && d.doc.Store_ID.equals(s.Store_ID)
                        && d.extra.has("Module") && d.extra.get("Module").getAsString().equals(req.moduleCode()))
                    sources.add(d);
            if (sources.isEmpty())
                throw StubError.notFound("Pro zvolenou dávku nejsou ve skladu " + s.StoreCode + " žádné doklady k vychystání.");
            Warehouse.Position pickup = shop ? pickupPosition(wh, s.Store_ID) : null;
            for (Warehouse.Document d : sources)
                for (Models.DocDetailRow seedRow : d.doc.rows) {
                    Models.DocDetailRow x = fillRow(wh, req, seedRow, d.doc, "dobrovskyDispatchPickupStart");
                    x.LogStoreDocument_ID = list.ID;
                    x.LogStoreDocument2_ID = wh.nextId();
                    if (shop) {
                        // the shop picks by locations; positions are the server's business there
                        x.StorePositionFromOK = true;
                        x.StorePositionTo_ID = pickup.StorePosition_ID;
                        x.StorePositionToCode = pickup.StorePositionCode;
                        x.StorePositionToOK = true;
                    }
                    list.rows.add(x);
                }
            // shop: along the shop's locations; store: by section from the beginning of the path
            final Map<Models.DocDetailRow, Integer> order = new HashMap<>();
            for (Models.DocDetailRow x : list.rows)
                order.put(x, shop ? (x.locations.isEmpty() ? 999999 : x.locations.get(0).LocationPositionInShop)
                        : ((section(wh.getPosition(x.StoreFrom_ID, x.StorePositionFrom_ID)) - path) % SECTIONS + SECTIONS) % SECTIONS);
            Collections.sort(list.rows, (a, b) -> order.get(a).equals(order.get(b))
                    ? a.StorePositionFromCode.compareTo(b.StorePositionFromCode) : order.get(a) - order.get(b));
            for (int i = 0; i < list.rows.size(); i++)
                list.rows.get(i).OrderForIndex = String.format("%03d", i + 1);
            for (Warehouse.Document d : sources) {
                d.State = PICKING;
                d.User_ID = u.login.id;
            }
            Warehouse.Document pl = new Warehouse.Document();
            pl.DocType = PICK_LIST;
            pl.State = PICKING;
            pl.User_ID = u.login.id;
            pl.AuxInt = ration;
            pl.extra.addProperty("Module", req.moduleCode());
            pl.extra.addProperty("BeginningOfPath", path);
            pl.doc = Warehouse.copy(list, Models.DocDetail.class);
            wh.documents.add(pl);
            return asDraft(wh, req, list);
        });

        // Every row is picked: the quantities move to the target (pickup) positions, the waiting
        // documents are done, the draft is gone.
        r.add("POST dobrovskyDispatchPickupStop/{ID}", req -> {
            Warehouse.Document pl = document(wh, PICK_LIST, req.param("ID"));
            if (!pl.State.equals(PICKING))
                throw StubError.conflict("Výdejka " + pl.doc.DisplayName + " již byla uložena.");
            Models.DocDetail doc = body(req);
            List<String> known = new ArrayList<>();
            for (Models.DocDetailRow x : pl.doc.rows)
                known.add(x.LogStoreDocument2_ID);
            for (Models.DocDetailRow x : doc.rows) {
                if (!known.contains(x.LogStoreDocument2_ID))
                    throw StubError.bad("Řádek " + x.LogStoreDocument2_ID + " nepatří k výdejce " + pl.doc.DisplayName + ".");
                if (!x.Processed)
                    throw StubError.bad("Řádek " + x.StoreCardCode + " není vychystán.");
                if (x.UnitQuantity.signum() > 0 && x.StorePositionTo_ID.isEmpty())
                    throw StubError.bad("Řádek " + x.StoreCardCode + " nemá cílovou pozici.");
            }
            List<Models.DocDetailRow> moved = picked(doc);
            requireAll(wh, moved);
            for (Models.DocDetailRow x : moved)
                wh.moveStock(x.StoreFrom_ID, x.StorePositionFrom_ID, x.StoreFrom_ID, x.StorePositionTo_ID, x.StoreCard_ID, x.StoreBatch_ID, x.UnitQuantity);
            for (Models.DocDetailRow x : pl.doc.rows) {
                Warehouse.Document src = wh.findDocument(x.StoreDocument_ID);
                if (src != null && src.State.equals(PICKING))
                    src.State = DONE;
            }
            pl.doc.rows = doc.rows;
            pl.State = DONE;
            pl.DocDate = new Date();
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // ---- KARDEX: the stub answers for the machines and records each call ----
        r.add("POST dobrovskyCallKARDEXBatch", req -> {
            Models.KARDEXPositionList list = req.body(Models.KARDEXPositionList.class);
            if (list.rows == null || list.rows.isEmpty())
                throw StubError.bad("Seznam pozic pro KARDEX je prázdný.");
            KardexCall call = new KardexCall();
            call.Kind = "batch";
            call.User_ID = req.userId();
            for (Models.KARDEXPositionListRow x : list.rows) {
                if (x.PositionCode == null || x.LogStoreDocument2_ID == null)
                    throw StubError.bad("Neúplný řádek pro KARDEX.");
                String code = wh.getPosition(null, x.PositionCode).StorePositionCode;
                int group = kardexGroup(code);
                if (group == 0)
                    throw StubError.bad("Pozice '" + code + "' není v KARDEXu.");
                if (call.Group != 0 && group != call.Group)
                    throw StubError.bad("Pozice jednoho volání musí být v jednom KARDEXu.");
                call.Group = group;
                if (!call.Positions.contains(code))
                    call.Positions.add(code);
                call.Rows.add(x.LogStoreDocument2_ID);
            }
            kardexFree(wh, call.Group, req.userId(), true);
            wh.dobrovsky.kardexCalls.add(call);
            return plain("");
        });

        // KARDEXNumber = the list index of R.array.kardex_codes (0 = KARDEX 1); the answer is the
        // called position's ID, which the terminal releases later.
        r.add("GET dobrovskyCallKARDEXMostEmpty/{KARDEXNumber}", req -> {
            int n = req.intParam("KARDEXNumber");
            if (n < 0 || n >= KARDEX_COUNT)
                throw StubError.bad("KARDEX " + (n + 1) + " neexistuje.");
            Warehouse.User u = user(wh, req);
            Warehouse.Position best = emptiestKardexPosition(wh, u.login.main_store_id, n + 1);
            if (best == null)
                throw StubError.notFound("KARDEX " + (n + 1) + " nemá žádné pozice.");
            kardexFree(wh, n + 1, u.login.id, false);
            KardexCall call = new KardexCall();
            call.Kind = "most-empty";
            call.Group = n + 1;
            call.User_ID = u.login.id;
            call.Position_ID = best.StorePosition_ID;
            call.Positions.add(best.StorePositionCode);
            wh.dobrovsky.kardexCalls.add(call);
            return plain(best.StorePosition_ID);
        });

        // IDType 1: the position answered by the most-empty call; 2: a pick row (LogStoreDocument2_ID) of a batch.
        r.add("GET dobrovskyReleaseKARDEX/{ID}/{IDType}", req -> {
            String id = req.param("ID");
            int type = req.intParam("IDType");
            if (type != 1 && type != 2)
                throw StubError.bad("Neplatný typ uvolnění KARDEXu: " + type + ".");
            for (KardexCall call : wh.dobrovsky.kardexCalls)
                if (call.isOpen() && (type == 1 ? call.Kind.equals("most-empty") && call.Position_ID.equals(id)
                        : call.Rows.contains(id) && !call.Released.contains(id))) {
                    call.Released.add(id);
                    return plain("");
                }
            throw StubError.conflict("KARDEX pro '" + id + "' není přivolán.");
        });

        // ---- shop packing of e-shop orders ----
        r.add("POST dobrovskyPackingShopStart/{Eshop_Number}", req -> {
            Warehouse.User u = user(wh, req);
            String number = req.param("Eshop_Number").trim();
            Warehouse.Document order = null;
            for (Warehouse.Document d : wh.documentsOf(ESHOP_ORDER))
                if (d.doc.DisplayName.equalsIgnoreCase(number) || d.doc.ID.equals(number))
                    order = d;
            if (order == null)
                throw StubError.notFound("Objednávka e-shopu '" + number + "' nebyla nalezena.");
            if (order.State.equals(DONE))
                throw StubError.conflict("Objednávka " + order.doc.DisplayName + " již byla zabalena.");
            if (order.State.equals(PICKING) && !order.User_ID.equals(u.login.id))
                throw StubError.conflict("Objednávku " + order.doc.DisplayName + " balí jiný uživatel.");
            Models.DocDetail doc = Warehouse.copy(order.doc, Models.DocDetail.class);
            doc.rows = new ArrayList<>();
            for (Models.DocDetailRow x : order.doc.rows)
                doc.rows.add(fillRow(wh, req, x, order.doc, "dobrovskyPackingShopStart"));
            order.State = PICKING;
            order.User_ID = u.login.id;
            return asDraft(wh, req, doc);
        });

        // The packed quantities leave the store; the order is done.
        r.add("POST dobrovskyPackingShopStop", req -> {
            Models.DocDetail doc = body(req);
            Warehouse.Document order = document(wh, ESHOP_ORDER, doc.ID);
            if (!order.State.equals(PICKING) || !order.User_ID.equals(req.userId()))
                throw StubError.conflict("Objednávka " + order.doc.DisplayName + " není rozbalena tímto uživatelem.");
            List<Models.DocDetailRow> packed = picked(doc);
            if (packed.isEmpty())
                throw StubError.bad("Nic nebylo zabaleno.");
            requireAll(wh, packed);
            for (Models.DocDetailRow x : packed)
                wh.removeStock(x.StoreFrom_ID, x.StorePositionFrom_ID, x.StoreCard_ID, x.StoreBatch_ID, x.UnitQuantity);
            order.doc.rows = doc.rows;
            order.State = DONE;
            order.DocDate = new Date();
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // ---- recommended position: a code prefix (DobrovskyCommon.RecommendedPositionPrefix_*) ----
        r.add("GET dobrovskyGetRecommendedPosition/{StoreCard_ID}/{Store_ID}/{Doc_ID}/{Quantity}", req -> {
            wh.getCard(req.param("StoreCard_ID"));
            Models.StoreInfoHeader s = wh.getStore(req.param("Store_ID"));
            if (!req.param("Doc_ID").equals(NONE) && !req.param("Doc_ID").isEmpty())
                wh.getDocument(req.param("Doc_ID"));
            int quantity = req.intParam("Quantity");
            if (quantity <= 0)
                throw StubError.bad("Pro doporučenou pozici zadejte kladné množství.");
            boolean shop = isShop(user(wh, req), s.Store_ID);
            if (quantity >= PALLET)
                return plain(shop ? "PK" : "HS");
            return plain(shop ? "KN" : "KA");
        });

        // What the document orders of the card (main units): the input row warns above it.
        r.add("GET getSumQuantityForStoreCardAndStoreDocument/{StoreCard_ID}/{StoreDocument_ID}", req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCard_ID"));
            Models.AvailableQuantity a = new Models.AvailableQuantity();
            a.Available = BigDecimal.ZERO;
            for (Models.DocDetailRow x : wh.getDocument(req.param("StoreDocument_ID")).doc.rows)
                if (x.StoreCard_ID.equals(c.StoreCard_ID))
                    a.Available = a.Available.add(x.UnitQuantity.multiply(x.UnitRate.signum() == 0 ? BigDecimal.ONE : x.UnitRate));
            return a;
        });

        // ---- saves ----
        r.add("POST putDobrovskyInputQueueDocStopPicking/{ID}", req -> {
            Warehouse.Document d = wh.getDocument(req.param("ID"));
            if (d.State.equals(DONE))
                throw StubError.conflict("Doklad " + d.doc.DisplayName + " již byl uložen.");
            Models.DocDetail doc = body(req);
            receive(wh, wh.getStore(d.doc.Store_ID), doc);
            d.doc.rows = doc.rows;
            d.doc.AuxText = doc.AuxText;
            d.State = DONE;
            d.DocDate = new Date();
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // PurchaseType: the index of rgPurchaseType (0 fixed purchase, 1 commission).
        r.add("POST putDobrovskyInputWithoutDocStopPicking/{PurchaseType}", req -> {
            int type = req.intParam("PurchaseType");
            if (type != 0 && type != 1)
                throw StubError.bad("Neplatný typ nákupu: " + type + ".");
            Models.DocDetail doc = body(req);
            Models.FirmInfoHeader firm = wh.getFirm(doc.Firm_ID);
            Warehouse.User u = user(wh, req);
            String storeId = doc.rows.isEmpty() || doc.rows.get(0).StoreTo_ID.isEmpty() ? u.login.user_store_id : doc.rows.get(0).StoreTo_ID;
            Models.StoreInfoHeader s = wh.getStore(storeId);
            receive(wh, s, doc);
            doc.Store_ID = s.Store_ID;
            doc.StoreCode = s.StoreCode;
            doc.FirmName = firm.FirmName;
            Warehouse.Document d = record(wh, req, "20", doc);
            d.AuxInt = type;
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // The position holds exactly what was counted; cards not counted are gone from it.
        r.add("POST putDobrovskyPositionInventoryStopPicking", req -> {
            Models.DocDetail doc = body(req);
            Models.StoreInfoHeader s = wh.getStore(doc.Store_ID);
            Warehouse.Position p = wh.getPosition(s.Store_ID, doc.StorePositionFrom_ID);
            Map<String, BigDecimal> counted = new LinkedHashMap<>();
            for (Models.DocDetailRow x : doc.rows) {
                wh.getCard(x.StoreCard_ID);
                if (x.UnitQuantity.signum() < 0)
                    throw StubError.bad("Záporné množství u karty " + x.StoreCardCode + ".");
                String key = x.StoreCard_ID + "/" + x.StoreBatch_ID;
                counted.put(key, counted.getOrDefault(key, BigDecimal.ZERO).add(x.UnitQuantity.multiply(x.UnitRate.signum() == 0 ? BigDecimal.ONE : x.UnitRate)));
            }
            for (Warehouse.Stock st : wh.stockOf(s.Store_ID, p.StorePosition_ID, null, null))
                wh.removeStock(st.Store_ID, st.StorePosition_ID, st.StoreCard_ID, st.StoreBatch_ID, st.Quantity);
            for (Map.Entry<String, BigDecimal> e : counted.entrySet())
                if (e.getValue().signum() > 0) {
                    String[] key = e.getKey().split("/", -1);
                    wh.addStock(s.Store_ID, p.StorePosition_ID, key[0], key[1], e.getValue());
                }
            record(wh, req, "DOBR_Inventory", doc);
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // From the (commission) store in the header back to the row's store (the user's store),
        // on the row's position there or its aux position.
        r.add("POST putDobrovskyRefundFromStoreStopPicking", req -> {
            Models.DocDetail doc = body(req);
            Models.StoreInfoHeader from = wh.getStore(doc.Store_ID);
            if (doc.rows.isEmpty())
                throw StubError.bad("Doklad neobsahuje žádné položky.");
            Warehouse.User u = user(wh, req);
            List<Models.DocDetailRow> moves = new ArrayList<>();
            for (Models.DocDetailRow x : doc.rows) {
                Models.DocDetailRow m = Warehouse.copy(x, Models.DocDetailRow.class);
                m.StoreTo_ID = x.StoreFrom_ID.isEmpty() || x.StoreFrom_ID.equals(from.Store_ID) ? u.login.user_store_id : x.StoreFrom_ID;
                Models.StoreInfoHeader to = wh.getStore(m.StoreTo_ID);
                m.StorePositionTo_ID = !x.StorePositionFrom_ID.isEmpty() && wh.findPosition(to.Store_ID, x.StorePositionFrom_ID) != null
                        ? x.StorePositionFrom_ID : receivingPosition(wh, to, "");
                m.StoreFrom_ID = from.Store_ID;
                m.StorePositionFrom_ID = "";
                m.UnitQuantity = x.UnitQuantity.multiply(x.UnitRate.signum() == 0 ? BigDecimal.ONE : x.UnitRate);
                if (m.UnitQuantity.signum() <= 0)
                    throw StubError.bad("Množství u karty " + x.StoreCardCode + " musí být kladné.");
                moves.add(m);
            }
            requireAll(wh, moves);
            for (Models.DocDetailRow m : moves)
                wh.moveStock(m.StoreFrom_ID, "", m.StoreTo_ID, m.StorePositionTo_ID, m.StoreCard_ID, m.StoreBatch_ID, m.UnitQuantity);
            doc.StoreCode = from.StoreCode;
            record(wh, req, "DOBR_Refund", doc);
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // The card's locations in the store become the rows' locations (StorePositionFrom_ID = Location_ID).
        r.add("POST putDobrovskyTransferBetweenLocations", req -> {
            Models.DocDetail doc = body(req);
            Warehouse.Card c = wh.getCard(doc.StoreCard_ID);
            Models.StoreInfoHeader s = wh.getStore(doc.Store_ID);
            List<String> ids = new ArrayList<>();
            for (Models.DocDetailRow x : doc.rows) {
                String id = wh.getLocation(x.StorePositionFrom_ID).Location_ID;
                if (ids.contains(id))
                    throw StubError.conflict("Lokace " + x.StorePositionFromCode + " je v seznamu dvakrát.");
                ids.add(id);
            }
            wh.dobrovsky.cardLocations.removeIf(l -> l.Store_ID.equals(s.Store_ID) && l.StoreCard_ID.equals(c.StoreCard_ID));
            for (String id : ids) {
                CardLocation l = new CardLocation();
                l.Store_ID = s.Store_ID;
                l.StoreCard_ID = c.StoreCard_ID;
                l.Location_ID = id;
                wh.dobrovsky.cardLocations.add(l);
            }
            wh.dobrovsky.locationNotes.put(s.Store_ID + "/" + c.StoreCard_ID, doc.Description == null ? "" : doc.Description);
            dropDraft(wh, req, doc.tempID);
            return plain("");
        });

        // ---- store card screens; the identification is an ID, SC barcode, code or EAN ----
        r.add("GET storeCardInfoPositions/{StoreCardIdentification}/{StoreCardIsId}/{Store_ID}", req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCardIdentification"));
            Models.StoreInfoHeader s = wh.getStore(req.param("Store_ID"));
            Models.StoreCardInfoPositionsHeader h = positionsHeader(c);
            for (Warehouse.Position p : wh.positionsOf(s.Store_ID)) {
                BigDecimal q = wh.quantity(s.Store_ID, p.StorePosition_ID, c.StoreCard_ID, null);
                if (q.signum() > 0) {
                    Models.StoreCardInfoPositionsRow row = new Models.StoreCardInfoPositionsRow();
                    row.StorePosition_ID = p.StorePosition_ID;
                    row.StorePositionCode = p.StorePositionCode;
                    row.Available = q;
                    h.rows.add(row);
                }
            }
            return h;
        });

        // Rows are the card's locations in the store: StorePosition_ID/Code = Location_ID/Code.
        r.add("GET storeCardInfoLocations/{StoreCardIdentification}/{StoreCardIsId}/{Store_ID}", req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCardIdentification"));
            Models.StoreInfoHeader s = wh.getStore(req.param("Store_ID"));
            Models.StoreCardInfoPositionsHeader h = positionsHeader(c);
            String note = wh.dobrovsky.locationNotes.get(s.Store_ID + "/" + c.StoreCard_ID);
            h.Description = note == null ? "" : note;
            for (Models.LocationInfoHeader l : locationsOf(wh, s.Store_ID, c.StoreCard_ID)) {
                Models.StoreCardInfoPositionsRow row = new Models.StoreCardInfoPositionsRow();
                row.StorePosition_ID = l.Location_ID;
                row.StorePositionCode = l.LocationCode;
                h.rows.add(row);
            }
            return h;
        });

        // The card in the user's shop: its stock and locations there, dates, and its picture's URL.
        r.add("GET storeCardInfoShops/{StoreCardIdentification}/{StoreCardIsId}/{Store_ID}", req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCardIdentification"));
            Models.StoreInfoHeader s = wh.getStore(req.param("Store_ID"));
            Models.DobrovskyStoreCardInfo i = new Models.DobrovskyStoreCardInfo();
            i.ID = c.StoreCard_ID;
            i.EAN = firstEan(c);
            i.Name = c.StoreCardName;
            i.Author = extra(c, "Author");
            i.Price = c.Price;
            i.InStock = wh.quantity(s.Store_ID, null, c.StoreCard_ID, null);
            i.Supplier = extra(c, "Supplier");
            i.Publisher = extra(c, "Publisher");
            i.Locations = joinedLocations(wh, s.Store_ID, c.StoreCard_ID);
            i.ClearanceSale = extra(c, "ClearanceSale").equals("true");
            i.PublishedDate = extraDate(c, "PublishedDate", i.PublishedDate);
            i.LastSoldDate = lastDate(wh, s.Store_ID, c.StoreCard_ID, extraDate(c, "LastSoldDate", i.LastSoldDate), PICK_LIST, ESHOP_ORDER);
            i.LastReceiptDate = lastDate(wh, s.Store_ID, c.StoreCard_ID, extraDate(c, "LastReceiptDate", i.LastReceiptDate), "20");
            i.ImageURL = imageUrl(req, c, "storeCardInfoShops");
            return i;
        });

        // The picture itself, for the image loader (no API credentials).
        r.add("GET storeCardImage/{StoreCard_ID}", (Router.OpenHandler) req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCard_ID"));
            if (!c.HasPicture)
                throw StubError.notFound("Karta " + c.StoreCardCode + " nemá obrázek.");
            return new StubServer.Binary("image/png", picture(c));
        });
    }

    /** 409 when another user's call holds the KARDEX; the user's own open batch there is replaced. */
    static void kardexFree(Warehouse wh, int group, String userId, boolean batch) {
        for (KardexCall call : wh.dobrovsky.kardexCalls)
            if (call.isOpen() && call.Group == group) {
                if (!call.User_ID.equals(userId))
                    throw StubError.conflict("KARDEX " + group + " je přivolán jiným uživatelem.");
                if (batch && call.Kind.equals("batch"))
                    call.Dropped = true;
            }
    }
}
