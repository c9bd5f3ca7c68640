package cz.dalrivan.skladovyterminal.stubserver;

import com.google.gson.JsonElement;

import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stock information, inventories and transfers between positions: storeCardPicture (base64 of
 * DobrovskyRoutes.picture); partial ("dtInventorizationByDIP", positions in extra.Positions) and
 * main ("dtInventorizationFree") inventory protocols: lists, start picking (takes the protocol, keeps
 * it as the user's draft of the module), storePositionInfo2 and the protocol's cards and positions,
 * stop (the counted quantities of the processed rows become the stock of their places); new batches
 * and serial numbers; saveTransferBetweenPositions (moves stock between two positions of a store, the
 * Aux modules to or from the store's aux position). Served elsewhere: the cancel (QueueRoutes'
 * putQueueDocDetailCancelPicking), auxStorePositionInfo (LookupRoutes), storeCardInfoPositions
 * (DobrovskyRoutes).
 */
public class StockRoutes implements RouteGroup {

    static final String DIP = "dtInventorizationByDIP", MAIN = "dtInventorizationFree";

    @Override
    public void register(Router r, Warehouse wh) {
        Set<String> savedTransfers = new HashSet<>();   // saveRequestIDs already applied

        r.add("GET storeCardPicture/{StoreCard_ID}", req -> {
            Warehouse.Card c = LookupRoutes.card(wh, req.param("StoreCard_ID"));
            if (!c.HasPicture)
                throw StubError.notFound("Skladová karta " + c.StoreCardCode + " nemá obrázek.");
            Models.Picture p = new Models.Picture();
            p.Title = c.StoreCardName;
            p.Data = Base64.getEncoder().encodeToString(DobrovskyRoutes.picture(c));
            return p;
        });

        // ---- inventory protocols ----
        r.add("GET listPartialInvProtocols/{Search}", req -> protocols(wh, req, DIP));
        r.add("GET listMainInvProtocols/{Search}", req -> protocols(wh, req, MAIN));
        r.add("POST putPartialInvProtocolDocDetailStartPicking/{ID}", req -> start(wh, req, DIP));
        r.add("POST putMainInvProtocolDocDetailStartPicking/{ID}", req -> start(wh, req, MAIN));
        r.add("POST putPartialInvProtocolDocDetailStopPicking/{ID}", req -> stop(wh, req, req.param("ID"), DIP));
        r.add("POST saveInventorizationFree", req -> stop(wh, req, req.body(Models.DocDetail.class).ID, MAIN));

        // A position scanned in a partial inventory must be one of the protocol's positions.
        r.add("GET storePositionInfo2/{StorePosition_ID}/{dip_ID}", req -> {
            Warehouse.Document d = protocol(wh, req.param("dip_ID"), DIP);
            Warehouse.Position p = wh.getPosition(null, LookupRoutes.decoded(req.param("StorePosition_ID")));
            if (!positionsOf(wh, d).contains(p.StorePosition_ID))
                throw StubError.conflict("Pozice " + p.StorePositionCode + " nepatří do inventurního protokolu " + d.doc.DisplayName + ".");
            return LookupRoutes.positionInfo(wh, p, false, null);
        });

        // The protocol's cards: those of its rows and those lying on its positions, with that stock.
        r.add("GET listStoreCardsForInv/{ID}/{Search}", req -> {
            Warehouse.Document d = wh.getDocument(req.param("ID"));
            Set<String> positions = positionsOf(wh, d), cards = new LinkedHashSet<>();
            for (Models.DocDetailRow row : d.doc.rows)
                cards.add(row.StoreCard_ID);
            for (Warehouse.Stock st : wh.stockOf(d.doc.Store_ID, null, null, null))
                if (positions.contains(st.StorePosition_ID))
                    cards.add(st.StoreCard_ID);
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (String id : cards) {
                Warehouse.Card c = wh.findCard(id);
                if (c == null || !Warehouse.matches(req.param("Search"), c.StoreCardCode, c.StoreCardName))
                    continue;
                BigDecimal q = BigDecimal.ZERO;
                for (String p : positions)
                    q = q.add(wh.quantity(d.doc.Store_ID, p, id, null));
                list.add(Warehouse.listRow(id, c.StoreCardCode, c.StoreCardName, q));
            }
            return list;
        });

        r.add("GET listStorePositionsInv/{ID}/{Search}", req -> {
            Warehouse.Document d = wh.getDocument(req.param("ID"));
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (String id : positionsOf(wh, d)) {
                Warehouse.Position p = wh.findPosition(d.doc.Store_ID, id);
                if (p != null && Warehouse.matches(req.param("Search"), p.StorePositionCode, p.StorePositionName))
                    list.add(Warehouse.listRow(id, p.StorePositionCode, p.StorePositionName, null));
            }
            return list;
        });

        // ---- new batches and serial numbers ----
        r.add("POST putNewStoreBatch", req -> {
            Models.StoreBatchInfoHeader b = req.body(Models.StoreBatchInfoHeader.class);
            Warehouse.Card c = wh.getCard(b.StoreCard_ID);
            String name = b.StoreBatchName == null ? "" : b.StoreBatchName.trim();
            if (c.StoreCardCategory != 1 && c.StoreCardCategory != 2)
                throw StubError.bad("Skladová karta " + c.StoreCardCode + " nemá šarže.");
            if (name.isEmpty())
                throw StubError.bad("Zadejte název šarže.");
            if (wh.findBatch(c.StoreCard_ID, name) != null)
                throw StubError.conflict("Šarže '" + name + "' karty " + c.StoreCardCode + " už existuje.");
            return wh.addBatch(c.StoreCard_ID, name, b.StoreBatchSpecification);
        });

        // An existing serial number of the card is answered as it is.
        r.add("POST putNewStoreBatches", req -> {
            Models.StoreBatchListInfoHeaders sent = req.body(Models.StoreBatchListInfoHeaders.class);
            Models.StoreBatchListInfoHeaders answer = new Models.StoreBatchListInfoHeaders();
            for (Models.StoreBatchInfoHeader b : sent.serialNumbers) {
                Warehouse.Card c = wh.getCard(b.StoreCard_ID);
                String name = b.StoreBatchName == null ? "" : b.StoreBatchName.trim();
                if (name.isEmpty())
                    throw StubError.bad("Zadejte sériové číslo karty " + c.StoreCardCode + ".");
                Models.StoreBatchInfoHeader found = wh.findBatch(c.StoreCard_ID, name);
                answer.serialNumbers.add(found != null ? wh.batchInfo(found) : wh.addBatch(c.StoreCard_ID, name, b.StoreBatchSpecification));
            }
            return answer;
        });

        // ---- transfer between positions ----
        r.add("POST saveTransferBetweenPositions", req -> {
            Models.DocDetail sent = req.body(Models.DocDetail.class);
            if (!sent.saveRequestID.isEmpty() && savedTransfers.contains(sent.saveRequestID))
                return StubServer.plain("");    // the same save sent again
            if (sent.rows.isEmpty())
                throw StubError.bad("Převod neobsahuje žádné položky.");
            List<Warehouse.Stock> backup = stockCopy(wh);
            try {
                for (Models.DocDetailRow row : sent.rows)
                    transferRow(wh, req.moduleCode(), row);
            } catch (RuntimeException e) {
                wh.stock.clear();
                wh.stock.addAll(backup);
                throw e;
            }
            savedTransfers.add(sent.saveRequestID);
            wh.draftDelete(sent.tempID);
            return StubServer.plain("");
        });
    }

    private static void transferRow(Warehouse wh, String module, Models.DocDetailRow row) {
        Warehouse.Card c = wh.getCard(row.StoreCard_ID);
        String place = "Řádek " + c.StoreCardCode + ": ";
        if (row.StoreFrom_ID.isEmpty())
            throw StubError.bad(place + "není zadán sklad.");
        Models.StoreInfoHeader s = wh.getStore(row.StoreFrom_ID);
        if (row.StorePositionFrom_ID.isEmpty() || row.StorePositionTo_ID.isEmpty())
            throw StubError.bad(place + "není zadána zdrojová nebo cílová pozice.");
        Warehouse.Position from = wh.getPosition(s.Store_ID, row.StorePositionFrom_ID), to = wh.getPosition(s.Store_ID, row.StorePositionTo_ID);
        if (from == to)
            throw StubError.bad(place + "zdrojová a cílová pozice jsou stejné.");
        Warehouse.Position aux = wh.auxPosition(s.Store_ID);
        if (module.equals("STD_TransferBetweenPositionsToAux") && to != aux)
            throw StubError.bad(place + "cílem musí být pomocná pozice skladu " + s.StoreCode + ".");
        if (module.equals("STD_TransferBetweenPositionsFromAux") && from != aux)
            throw StubError.bad(place + "zdrojem musí být pomocná pozice skladu " + s.StoreCode + ".");
        if (!c.StoreCardIsStockType)
            throw StubError.bad(place + "karta není skladová.");
        if (c.StoreCardCategory == 2 && row.StoreBatch_ID.isEmpty())
            throw StubError.bad(place + "není zadána šarže.");
        if (c.StoreCardCategory == 1 && row.sernums != null && !row.sernums.isEmpty()) {
            for (Models.DocDetailRowSerNum sn : row.sernums) {
                Models.StoreBatchInfoHeader b = wh.getBatch(c.StoreCard_ID, sn.SerNum_ID.isEmpty() ? sn.SerNumName : sn.SerNum_ID);
                wh.moveStock(s.Store_ID, from.StorePosition_ID, s.Store_ID, to.StorePosition_ID, c.StoreCard_ID, b.StoreBatch_ID, BigDecimal.ONE);
            }
        } else {
            if (c.StoreCardCategory == 1 && row.StoreBatch_ID.isEmpty())
                throw StubError.bad(place + "nejsou zadána sériová čísla.");
            wh.moveStock(s.Store_ID, from.StorePosition_ID, s.Store_ID, to.StorePosition_ID, c.StoreCard_ID, row.StoreBatch_ID, mainQuantity(c, row));
        }
    }

    /** The row's quantity in the card's main unit, by the rates in StoreCardUnits ";code:rate;". */
    static BigDecimal mainQuantity(Warehouse.Card c, Models.DocDetailRow row) {
        BigDecimal q = row.UnitQuantity.multiply(unitRate(c, row.UnitCode)).divide(unitRate(c, c.MainUnitCode), 6, RoundingMode.HALF_UP).stripTrailingZeros();
        return q.scale() < 0 ? q.setScale(0) : q;
    }

    private static BigDecimal unitRate(Warehouse.Card c, String unit) {
        for (String u : c.StoreCardUnits.split(";"))
            if (u.split(":").length == 2 && u.split(":")[0].equals(unit))
                return new BigDecimal(u.split(":")[1]);
        return BigDecimal.ONE;
    }

    private static List<Warehouse.Stock> stockCopy(Warehouse wh) {
        List<Warehouse.Stock> copy = new ArrayList<>();
        for (Warehouse.Stock s : wh.stock)
            copy.add(Warehouse.copy(s, Warehouse.Stock.class));
        return copy;
    }

    private static Warehouse.Document protocol(Warehouse wh, String id, String type) {
        Warehouse.Document d = wh.findDocument(id);
        if (d == null || !d.DocType.equals(type))
            throw StubError.notFound("Inventurní protokol '" + id + "' nebyl nalezen.");
        return d;
    }

    /** extra.Positions, else the positions of its rows, else (a main protocol) every position of its store. */
    private static Set<String> positionsOf(Warehouse wh, Warehouse.Document d) {
        Set<String> ids = new LinkedHashSet<>();
        if (d.extra.has("Positions"))
            for (JsonElement e : d.extra.getAsJsonArray("Positions"))
                ids.add(e.getAsString());
        for (Models.DocDetailRow row : d.doc.rows)
            if (!row.StorePositionFrom_ID.isEmpty())
                ids.add(row.StorePositionFrom_ID);
        if (ids.isEmpty())
            for (Warehouse.Position p : wh.positionsOf(d.doc.Store_ID))
                ids.add(p.StorePosition_ID);
        return ids;
    }

    private static void checkTakeable(Warehouse.Document d, String userId) {
        if (d.State.equals("done"))
            throw StubError.conflict("Inventurní protokol " + d.doc.DisplayName + " už byl uložen.");
        if (d.State.equals("picking") && !d.User_ID.equals(userId))
            throw StubError.conflict("Inventurní protokol " + d.doc.DisplayName + " právě zpracovává jiný uživatel.");
    }

    private static List<Models.QueueDoc> protocols(Warehouse wh, Request req, String type) {
        List<Models.QueueDoc> list = new ArrayList<>();
        for (Warehouse.Document d : wh.documentsOf(type)) {
            boolean free = d.State.isEmpty() || d.State.equals("picking") && d.User_ID.equals(req.userId());
            if (free && Warehouse.matches(req.param("Search"), d.doc.DisplayName, d.doc.Description, d.doc.StoreCode))
                list.add(wh.toQueueDoc(d));
        }
        return list;
    }

    private static Models.DocDetail start(Warehouse wh, Request req, String type) {
        Warehouse.Document d = protocol(wh, req.param("ID"), type);
        checkTakeable(d, req.userId());
        d.State = "picking";
        d.User_ID = req.userId();
        Models.DocDetail doc = QueueRoutes.answerDoc(wh, d.doc);
        Models.StoreInfoHeader s = wh.getStore(doc.Store_ID);
        doc.StoreCode = s.StoreCode;
        doc.StoreIsLogistic = s.IsLogistic;
        String dataType = req.moduleCode().isEmpty() ? "Inv" + type : req.moduleCode();
        doc.tempID = wh.draftSave(req.userId(), dataType, "").id;
        wh.draftUpdate(doc.tempID, QueueRoutes.DRAFT_GSON.toJson(doc));
        return doc;
    }

    /**
     * The processed rows' counts (summed per store, position, card and batch) replace the stock of
     * those places; a counted serial number lies on its row's position afterwards. All or nothing.
     */
    private static Models.PlainResponse stop(Warehouse wh, Request req, String id, String type) {
        Warehouse.Document d = protocol(wh, id, type);
        Models.DocDetail sent = req.body(Models.DocDetail.class);
        if (d.State.equals("done") && d.extra.has("saveRequestID") && d.extra.get("saveRequestID").getAsString().equals(sent.saveRequestID))
            return StubServer.plain("");    // the same save sent again
        checkTakeable(d, req.userId());
        Set<String> positions = positionsOf(wh, d);
        List<Warehouse.Stock> backup = stockCopy(wh);
        int batchCount = wh.batches.size();
        try {
            Map<String, BigDecimal> counts = new LinkedHashMap<>();
            List<String[]> serials = new ArrayList<>();     // store, position, card, batch
            for (Models.DocDetailRow row : sent.rows) {
                if (!row.Processed)
                    continue;
                Warehouse.Card c = wh.getCard(row.StoreCard_ID);
                String place = "Řádek " + c.StoreCardCode + ": ";
                String store = row.StoreFrom_ID.isEmpty() ? d.doc.Store_ID : row.StoreFrom_ID;
                if (!store.equals(d.doc.Store_ID))
                    throw StubError.bad(place + "sklad neodpovídá inventurnímu protokolu.");
                Models.StoreInfoHeader s = wh.getStore(store);
                String position = row.StorePositionFrom_ID;
                if (s.IsLogistic && position.isEmpty())
                    throw StubError.bad(place + "není zadána pozice.");
                if (!position.isEmpty() && !positions.contains(wh.getPosition(store, position).StorePosition_ID))
                    throw StubError.conflict(place + "pozice nepatří do inventurního protokolu " + d.doc.DisplayName + ".");
                if (c.StoreCardCategory == 2 && row.StoreBatch_ID.isEmpty())
                    throw StubError.bad(place + "není zadána šarže.");
                if (c.StoreCardCategory == 1 && row.sernums != null && !row.sernums.isEmpty()) {
                    for (Models.DocDetailRowSerNum sn : row.sernums) {
                        Models.StoreBatchInfoHeader b = wh.findBatch(c.StoreCard_ID, sn.SerNum_ID.isEmpty() ? sn.SerNumName : sn.SerNum_ID);
                        if (b == null && !sn.SerNumName.isEmpty())
                            b = wh.addBatch(c.StoreCard_ID, sn.SerNumName, sn.AuxText);
                        if (b == null)
                            throw StubError.bad(place + "chybí sériové číslo.");
                        serials.add(new String[]{store, position, c.StoreCard_ID, b.StoreBatch_ID});
                    }
                } else {
                    if (c.StoreCardCategory == 1 && row.StoreBatch_ID.isEmpty())
                        throw StubError.bad(place + "nejsou zadána sériová čísla.");
                    if (!row.StoreBatch_ID.isEmpty())
                        wh.getBatch(c.StoreCard_ID, row.StoreBatch_ID);
                    counts.merge(store + "|" + position + "|" + c.StoreCard_ID + "|" + row.StoreBatch_ID, mainQuantity(c, row), BigDecimal::add);
                }
            }
            for (Map.Entry<String, BigDecimal> e : counts.entrySet()) {
                String[] k = e.getKey().split("\\|", -1);
                wh.stock.removeAll(wh.stockOf(k[0], k[1], k[2], k[3]));
                if (e.getValue().signum() > 0)
                    wh.addStock(k[0], k[1], k[2], k[3], e.getValue());
            }
            for (String[] sn : serials) {
                wh.stock.removeAll(wh.stockOf(sn[0], null, sn[2], sn[3]));
                wh.addStock(sn[0], sn[1], sn[2], sn[3], BigDecimal.ONE);
            }
        } catch (RuntimeException e) {
            wh.stock.clear();
            wh.stock.addAll(backup);
            wh.batches.subList(batchCount, wh.batches.size()).clear();
            throw e;
        }
        d.State = "done";
        d.User_ID = req.userId();
        d.extra.addProperty("saveRequestID", sent.saveRequestID);
        wh.draftDelete(sent.tempID);
        return StubServer.plain("");
    }
}
