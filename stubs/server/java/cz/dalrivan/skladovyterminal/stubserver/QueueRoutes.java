/*
 * Registers queue routes that change the shared document state in Warehouse: State "" is free,
 * "picking" belongs to User_ID, and "done" is closed, and checkTakeable rejects done documents and
 * those another user is picking. answerDoc fills each row of a copied document with card, store,
 * position and batch data before it is returned or saved as a draft. stopPicking backs up the
 * stock list and the batch count, then applies every processed row through applyRow, which splits
 * the quantity in main units into per-batch parts. If any row throws, it restores the stock and
 * removes the batches added, so a failed save changes nothing. A repeated stop with the same
 * saveRequestID on a done document returns an empty answer without applying the rows again.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Queued documents (BaseQueueActivity and its DocDetail / DocRow screens): listDocQueue, start /
 * cancel picking, getStoreDocumentRow and the stop-picking routes of bills of delivery ("21"),
 * outgoing ("22") and incoming ("24") transfers, receipt cards ("20") and the generic one.
 * Start picking takes the document for the user (State "picking") and keeps it as the user's draft
 * of the module (ModuleCode header), whose id goes back as tempID; the rows screen updates that
 * draft. Stop picking moves the stock of the processed rows, drops the draft and sets State "done";
 * cancel releases the document and drops the draft.
 * A document with extra.Module is listed only in that module.
 */
public class QueueRoutes implements RouteGroup {

    /** Document types whose rows take goods off stock, and those that put them on. */
    public static final List<String> OUT_TYPES = Arrays.asList("21", "22", "27");
    public static final List<String> IN_TYPES = Arrays.asList("20", "24", "28", "29");

    /** As base.TemporaryStorage writes a draft. */
    static final Gson DRAFT_GSON = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().setDateFormat("yyyy-MM-dd HH:mm").create();

    @Override
    public void register(Router r, Warehouse wh) {
        r.add("GET listDocQueue/{DocType}/{Search}", req -> {
            List<Models.QueueDoc> list = new ArrayList<>();
            for (Warehouse.Document d : wh.documentsOf(req.param("DocType"))) {
                boolean free = d.State.isEmpty() || d.State.equals("picking") && d.User_ID.equals(req.userId());
                boolean module = !d.extra.has("Module") || d.extra.get("Module").getAsString().equals(req.moduleCode());
                if (free && module && Warehouse.matches(req.param("Search"), d.doc.DisplayName, d.doc.FirmName, d.doc.Description))
                    list.add(wh.toQueueDoc(d));
            }
            return list;
        });

        r.add("POST putQueueDocDetailStartPicking/{ID}", req -> {
            Warehouse.Document d = wh.getDocument(req.param("ID"));
            checkTakeable(d, req.userId());
            d.State = "picking";
            d.User_ID = req.userId();
            Models.DocDetail doc = answerDoc(wh, d.doc);
            String dataType = req.moduleCode().isEmpty() ? "Queue" + d.DocType : req.moduleCode();
            doc.tempID = wh.draftSave(req.userId(), dataType, "").id;
            wh.draftUpdate(doc.tempID, DRAFT_GSON.toJson(doc));
            return doc;
        });

        r.add("POST putQueueDocDetailCancelPicking/{ID}/{TemporaryStorageID}/{Inv}", req -> {
            Warehouse.Document d = wh.getDocument(req.param("ID"));
            checkTakeable(d, req.userId());
            d.State = "";
            d.User_ID = "";
            wh.draftDelete(req.intParam("TemporaryStorageID"));
            return StubServer.plain("");
        });

        r.add("GET getStoreDocumentRow/{StoreDocument2_ID}", req -> {
            List<Models.DocDetailRow> rows = new ArrayList<>();
            for (Warehouse.Document d : wh.documents)
                for (Models.DocDetailRow row : answerDoc(wh, d.doc).rows)
                    if (row.StoreDocument2_ID.equals(req.param("StoreDocument2_ID")))
                        rows.add(row);
            if (rows.isEmpty())
                throw StubError.notFound("Řádek dokladu '" + req.param("StoreDocument2_ID") + "' nebyl nalezen.");
            return rows;
        });

        r.add("POST putBillOfDeliveryStopPicking/{ID}", req -> stopPicking(wh, req, Arrays.asList("21")));
        r.add("POST putTransferStopPicking/{ID}", req -> stopPicking(wh, req, Arrays.asList("22", "24")));
        r.add("POST putReceiptCardStopPicking/{ID}", req -> stopPicking(wh, req, Arrays.asList("20")));
        r.add("POST putQueueDocDetailStopPicking/{ID}", req -> stopPicking(wh, req, null));
    }

    private static void checkTakeable(Warehouse.Document d, String userId) {
        if (d.State.equals("done"))
            throw StubError.conflict("Doklad " + d.doc.DisplayName + " už byl zpracován.");
        if (d.State.equals("picking") && !d.User_ID.equals(userId))
            throw StubError.conflict("Doklad " + d.doc.DisplayName + " právě zpracovává jiný uživatel.");
    }

    /**
     * A copy of the stored document whose rows get what the seed may leave out, from their card,
     * stores and positions: codes, names, units, the card's codes ";code;EAN;...;" for matching scans.
     */
    static Models.DocDetail answerDoc(Warehouse wh, Models.DocDetail stored) {
        Models.DocDetail doc = Warehouse.copy(stored, Models.DocDetail.class);
        for (Models.DocDetailRow row : doc.rows) {
            Warehouse.Card c = wh.findCard(row.StoreCard_ID);
            if (c != null) {
                if (row.StoreCardBarcode.isEmpty()) {
                    StringBuilder codes = new StringBuilder(";" + c.StoreCardCode + ";");
                    for (Warehouse.Ean e : c.EANs)
                        codes.append(e.EAN).append(';');
                    row.StoreCardBarcode = codes.toString();
                }
                row.StoreCardCode = c.StoreCardCode;
                row.StoreCardName = c.StoreCardName;
                row.StoreCardCategory = c.StoreCardCategory;
                row.StoreCardIsStockType = c.StoreCardIsStockType;
                row.StoreCardAuxInfoForSerNum = c.StoreCardAuxInfoForSerNum;
                row.HasStoreBatchStructure = c.HasStoreBatchStructure;
                row.StoreCardUnits = c.StoreCardUnits;
                if (row.UnitCode.isEmpty()) {
                    row.UnitCode = c.MainUnitCode;
                    row.UnitRate = c.MainUnitRate;
                }
            }
            Models.StoreInfoHeader from = wh.findStore(row.StoreFrom_ID), to = wh.findStore(row.StoreTo_ID);
            if (from != null) {
                row.StoreFromCode = from.StoreCode;
                row.StoreFromIsLogistic = from.IsLogistic;
            }
            if (to != null) {
                row.StoreToCode = to.StoreCode;
                row.StoreToIsLogistic = to.IsLogistic;
            }
            Warehouse.Position pf = wh.findPosition(row.StoreFrom_ID, row.StorePositionFrom_ID), pt = wh.findPosition(row.StoreTo_ID, row.StorePositionTo_ID);
            row.StorePositionFromCode = pf == null ? "" : pf.StorePositionCode;
            row.StorePositionToCode = pt == null ? "" : pt.StorePositionCode;
            Models.StoreBatchInfoHeader b = row.StoreBatch_ID.isEmpty() ? null : wh.findBatch(row.StoreCard_ID, row.StoreBatch_ID);
            row.StoreBatchName = b == null ? "" : b.StoreBatchName;
            if (row.UnitQuantityOrig.signum() == 0)
                row.UnitQuantityOrig = row.UnitQuantity;
        }
        return doc;
    }

    /**
     * Applies the processed rows of the sent document to the stock (all or nothing), drops the
     * draft and takes the document off its queue. types = the DocTypes the route accepts (null: any).
     */
    private static Models.PlainResponse stopPicking(Warehouse wh, Request req, List<String> types) {
        Warehouse.Document d = wh.getDocument(req.param("ID"));
        Models.DocDetail sent = req.body(Models.DocDetail.class);
        if (d.State.equals("done") && d.extra.has("saveRequestID") && d.extra.get("saveRequestID").getAsString().equals(sent.saveRequestID))
            return StubServer.plain("");    // the same save sent again
        if (types != null && !types.contains(d.DocType))
            throw StubError.bad("Doklad " + d.doc.DisplayName + " nelze uložit tímto požadavkem.");
        checkTakeable(d, req.userId());
        List<Warehouse.Stock> stockBackup = new ArrayList<>();
        for (Warehouse.Stock s : wh.stock)
            stockBackup.add(Warehouse.copy(s, Warehouse.Stock.class));
        int batchCount = wh.batches.size();
        try {
            List<Models.DocDetailRow> rest = new ArrayList<>();
            for (Models.DocDetailRow row : sent.rows)
                if (row.Processed)
                    applyRow(wh, d, sent, row);
                else
                    rest.add(row);
            if (sent.AskForNewDocumentCreation && !rest.isEmpty())
                newDocumentForRest(wh, d, rest);
        } catch (RuntimeException e) {
            wh.stock.clear();
            wh.stock.addAll(stockBackup);
            wh.batches.subList(batchCount, wh.batches.size()).clear();
            throw e;
        }
        if (sent.AuxText != null)
            d.doc.AuxText = sent.AuxText;
        d.State = "done";
        d.User_ID = req.userId();
        d.extra.addProperty("saveRequestID", sent.saveRequestID);
        wh.draftDelete(sent.tempID);
        return StubServer.plain("");
    }

    private static void applyRow(Warehouse wh, Warehouse.Document d, Models.DocDetail sent, Models.DocDetailRow row) {
        boolean out = OUT_TYPES.contains(d.DocType), in = IN_TYPES.contains(d.DocType);
        Warehouse.Card card = wh.getCard(row.StoreCard_ID);
        BigDecimal rate = row.UnitRate.signum() == 0 ? BigDecimal.ONE : row.UnitRate;
        BigDecimal qty = row.UnitQuantity.multiply(rate);
        if (qty.signum() <= 0 || !card.StoreCardIsStockType || !out && !in)
            return;
        String place = "Řádek " + card.StoreCardCode + ": ";
        requirePlace(wh, row.StoreFrom_ID, row.StorePositionFrom_ID, place);
        boolean toTarget = d.DocType.equals("22") && sent.CreateTransferIn && !row.StoreTo_ID.isEmpty();
        if (toTarget)
            requirePlace(wh, row.StoreTo_ID, row.StorePositionTo_ID, place);

        // batch ID → quantity in main units
        List<String[]> parts = new ArrayList<>();
        if (card.StoreCardCategory == 1) {
            if (row.sernums.isEmpty() && row.StoreBatch_ID.isEmpty())
                throw StubError.bad(place + "nejsou zadána sériová čísla.");
            for (Models.DocDetailRowSerNum sn : row.sernums) {
                Models.StoreBatchInfoHeader b = sn.SerNum_ID.isEmpty() ? wh.findBatch(card.StoreCard_ID, sn.SerNumName) : wh.findBatch(card.StoreCard_ID, sn.SerNum_ID);
                if (b == null && in && !sn.SerNumName.isEmpty())
                    b = wh.addBatch(card.StoreCard_ID, sn.SerNumName, sn.AuxText);
                if (b == null)
                    throw StubError.notFound(place + "sériové číslo '" + sn.SerNumName + "' neexistuje.");
                if (in && wh.quantity(null, null, card.StoreCard_ID, b.StoreBatch_ID).signum() > 0)
                    throw StubError.conflict(place + "sériové číslo '" + b.StoreBatchName + "' už je skladem.");
                parts.add(new String[]{b.StoreBatch_ID, "1"});
            }
            if (row.sernums.isEmpty())
                parts.add(new String[]{row.StoreBatch_ID, qty.toPlainString()});
        } else if (card.StoreCardCategory == 2 && row.StoreBatch_ID.isEmpty()) {
            if (in)     // a batch made by the card's batch structure
                parts.add(new String[]{wh.addBatch(card.StoreCard_ID, card.StoreCardCode + "-" + d.doc.DisplayName, "").StoreBatch_ID, qty.toPlainString()});
            else {      // any batches at the place, in stock order
                BigDecimal left = qty;
                for (Warehouse.Stock s : wh.stockOf(row.StoreFrom_ID, row.StorePositionFrom_ID, card.StoreCard_ID, null))
                    if (left.signum() > 0) {
                        BigDecimal take = s.Quantity.min(left);
                        parts.add(new String[]{s.StoreBatch_ID, take.toPlainString()});
                        left = left.subtract(take);
                    }
                if (left.signum() > 0)
                    wh.requireStock(row.StoreFrom_ID, row.StorePositionFrom_ID, card.StoreCard_ID, null, qty);
            }
        } else
            parts.add(new String[]{row.StoreBatch_ID, qty.toPlainString()});

        for (String[] p : parts) {
            BigDecimal q = new BigDecimal(p[1]);
            if (out)
                wh.removeStock(row.StoreFrom_ID, row.StorePositionFrom_ID, card.StoreCard_ID, p[0], q);
            if (toTarget)
                wh.addStock(row.StoreTo_ID, row.StorePositionTo_ID, card.StoreCard_ID, p[0], q);
            if (in)
                wh.addStock(row.StoreFrom_ID, row.StorePositionFrom_ID, card.StoreCard_ID, p[0], q);
        }
    }

    /** The store must exist; a logistic store needs one of its positions. */
    private static void requirePlace(Warehouse wh, String storeId, String positionId, String place) {
        if (storeId.isEmpty())
            throw StubError.bad(place + "není zadán sklad.");
        Models.StoreInfoHeader store = wh.getStore(storeId);
        if (store.IsLogistic && positionId.isEmpty())
            throw StubError.bad(place + "není zadána pozice ve skladu " + store.StoreCode + ".");
        if (!positionId.isEmpty())
            wh.getPosition(storeId, positionId);
    }

    /** The unprocessed rows become a new queued document of the same type. */
    private static void newDocumentForRest(Warehouse wh, Warehouse.Document d, List<Models.DocDetailRow> rest) {
        Warehouse.Document n = Warehouse.copy(d, Warehouse.Document.class);
        n.doc.ID = wh.nextId();
        n.doc.DisplayName = d.doc.DisplayName + " (zbytek)";
        n.doc.rows = new ArrayList<>();
        for (Models.DocDetailRow row : rest) {
            Models.DocDetailRow copy = Warehouse.copy(row, Models.DocDetailRow.class);
            copy.StoreDocument_ID = n.doc.ID;
            copy.StoreDocument2_ID = wh.nextId();
            n.doc.rows.add(copy);
        }
        n.State = "";
        n.User_ID = "";
        n.extra.remove("saveRequestID");
        wh.documents.add(n);
    }
}
