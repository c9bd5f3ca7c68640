package cz.dalrivan.skladovyterminal.stubserver;

import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Documents made on the terminal: STD_TransferWithoutDoc, STD_ReceiptCardWithoutDoc,
 * STD_BillOfDeliveryWithoutDoc, STD_PackageShipping and STD_TransferWholePositionContents: the
 * package look-up, getAuxField, the whole-position allowance and the saves (their firm and post
 * provider look-ups and lists are in LookupRoutes). A save checks the document, moves its stock,
 * records it in the warehouse's documents and drops the user's draft (header.tempID); on any error
 * nothing changes.
 */
public class WithoutDocRoutes implements RouteGroup {

    /** Position.extra key: its text forbids moving the position's contents whole, and is the answer. */
    public static final String BLOCKED = "WholeTransferBlocked";

    private Warehouse wh;

    @Override
    public void register(Router r, Warehouse warehouse) {
        wh = warehouse;

        // firmInfo, postProviderInfo, listFirms and listPostProviders are in LookupRoutes.

        // The provider's package with this number, else the package of another provider (the app
        // refuses it by its PostProvider_ID), else 404.
        r.add("GET packageInfo/{PostProvider_ID}/{PostNumber}", req -> {
            String number = req.param("PostNumber");
            Models.PackageInfoHeader p = wh.findPackage(req.param("PostProvider_ID"), number);
            for (int i = 0; p == null && i < wh.packages.size(); i++)
                if (wh.packages.get(i).PostNumber.equalsIgnoreCase(number))
                    p = wh.packages.get(i);
            if (p == null)
                throw StubError.notFound("Balík s podacím číslem '" + number + "' nebyl nalezen.");
            return p;
        });

        // Name of the documents' aux text field (seed auxField); "" would make the app hide it.
        r.add("GET getAuxField", req -> StubServer.plain(wh.auxField));

        r.add("GET getTransferWholePositionContentsAllowed/{StorePositionFrom_ID}", req -> {
            requireMovableWhole(wh.getPosition(null, req.param("StorePositionFrom_ID")));
            return StubServer.plain("");
        });

        r.add("POST putTransferWithoutDocStopPicking", req ->
                save(req, Kind.TRANSFER, TRANSFER));
        r.add("POST putReceiptCardWithoutDocStopPicking/{DocumentType}", req ->
                save(req, Kind.RECEIPT, req.param("DocumentType")));
        r.add("POST putBillOfDeliveryWithoutDocStopPicking/{DocumentType}", req ->
                save(req, Kind.ISSUE, req.param("DocumentType")));
        r.add("POST putPackageShipping", req -> save(req, Kind.SHIPPING, "EL"));
        r.add("POST putTransferWholePositionContents", req -> save(req, Kind.WHOLE_POSITION, TRANSFER));
    }

    /** Globals.DocumentType.dtTransfer.getValue(). */
    private static final String TRANSFER = "22";

    private enum Kind { TRANSFER, RECEIPT, ISSUE, SHIPPING, WHOLE_POSITION }

    private void requireMovableWhole(Warehouse.Position p) {
        if (p.extra.has(BLOCKED))
            throw StubError.conflict(p.extra.get(BLOCKED).getAsString());
        if (wh.stockOf(p.Store_ID, p.StorePosition_ID, null, null).isEmpty())
            throw StubError.conflict("Pozice " + p.StorePositionCode + " je prázdná, není co přesouvat.");
    }

    private Object save(Request req, Kind kind, String docType) {
        Models.DocDetail h = req.body(Models.DocDetail.class);
        // A repeated request (same saveRequestID, e.g. after a timeout) is already done.
        for (Warehouse.Document d : wh.documents)
            if (!h.saveRequestID.isEmpty() && d.extra.has("saveRequestID") && d.extra.get("saveRequestID").getAsString().equals(h.saveRequestID))
                return StubServer.plain("");
        if (h.rows.isEmpty() && kind != Kind.WHOLE_POSITION)
            throw StubError.bad("Doklad nemá žádné řádky.");
        if ((kind == Kind.RECEIPT || kind == Kind.ISSUE) && h.Firm_ID.isEmpty())
            throw StubError.bad("Není zadána firma.");
        if (kind == Kind.RECEIPT || kind == Kind.ISSUE)
            wh.getFirm(h.Firm_ID);

        List<Warehouse.Stock> stockBefore = new ArrayList<>();
        for (Warehouse.Stock s : wh.stock)
            stockBefore.add(Warehouse.copy(s, Warehouse.Stock.class));
        List<Models.StoreBatchInfoHeader> batchesBefore = new ArrayList<>(wh.batches);
        try {
            if (kind == Kind.SHIPPING)
                ship(h);
            else if (kind == Kind.WHOLE_POSITION)
                moveWholePosition(h);
            else
                for (Models.DocDetailRow row : h.rows)
                    moveRow(kind, row);
        } catch (RuntimeException e) {
            wh.stock.clear();
            wh.stock.addAll(stockBefore);
            wh.batches.clear();
            wh.batches.addAll(batchesBefore);
            throw e;
        }

        String prefix = kind == Kind.RECEIPT ? "PR" : kind == Kind.ISSUE ? "DL" : kind == Kind.SHIPPING ? "EL" : "PŘ";
        store(wh, req, h, docType, prefix);
        return StubServer.plain("");
    }

    /** Records the saved document as done, numbered by its type, and drops its draft. */
    static Warehouse.Document store(Warehouse wh, Request req, Models.DocDetail h, String docType, String prefix) {
        Warehouse.Document d = new Warehouse.Document();
        d.DocType = docType;
        d.State = "done";
        d.User_ID = req.userId();
        d.doc = h;
        h.ID = wh.nextId();
        h.DisplayName = prefix + "-" + (wh.documentsOf(docType).size() + 1) + "/" + Calendar.getInstance().get(Calendar.YEAR);
        for (Models.DocDetailRow row : h.rows) {
            row.StoreDocument_ID = h.ID;
            row.StoreDocumentType = docType;
            row.StoreDocument2_ID = wh.nextId();
        }
        d.extra.addProperty("saveRequestID", h.saveRequestID);
        d.extra.addProperty("Module", req.moduleCode());
        wh.documents.add(d);
        wh.draftDelete(h.tempID);
        return d;
    }

    /** Package shipping: closes the packages of the provider under one new closing. */
    private void ship(Models.DocDetail h) {
        Models.PostProviderInfoHeader provider = wh.getPostProvider(h.PostProvider_ID);
        List<Models.PackageInfoHeader> list = new ArrayList<>();
        for (Models.DocDetailRow row : h.rows) {
            Models.PackageInfoHeader p = null;
            for (Models.PackageInfoHeader x : wh.packages)
                if (x.Package_ID.equals(row.Package_ID))
                    p = x;
            if (p == null)
                throw StubError.notFound("Balík '" + row.PackagePostNumber + "' nebyl nalezen.");
            if (!p.PostProvider_ID.equals(provider.PostProvider_ID))
                throw StubError.conflict("Balík " + p.PostNumber + " patří jinému dopravci.");
            if (!p.Closing_ID.isEmpty())
                throw StubError.conflict("Balík " + p.PostNumber + " už je uzavřen.");
            if (list.contains(p))
                throw StubError.bad("Balík " + p.PostNumber + " je v seznamu dvakrát.");
            list.add(p);
        }
        String closing = wh.nextId();
        for (Models.PackageInfoHeader p : list)
            p.Closing_ID = closing;
    }

    /** Moves everything on the source position to the target; the rows become what was moved. */
    private void moveWholePosition(Models.DocDetail h) {
        Models.StoreInfoHeader store = wh.getStore(h.Store_ID);
        Warehouse.Position from = wh.getPosition(store.Store_ID, h.StorePositionFrom_ID);
        Warehouse.Position to = wh.getPosition(store.Store_ID, h.StorePositionTo_ID);
        if (from == to)
            throw StubError.bad("Zdrojová a cílová pozice jsou stejné.");
        requireMovableWhole(from);
        h.rows.clear();
        for (Warehouse.Stock s : wh.stockOf(store.Store_ID, from.StorePosition_ID, null, null)) {
            BigDecimal qty = s.Quantity;
            Warehouse.Card card = wh.getCard(s.StoreCard_ID);
            wh.moveStock(store.Store_ID, from.StorePosition_ID, store.Store_ID, to.StorePosition_ID, s.StoreCard_ID, s.StoreBatch_ID, qty);
            Models.DocDetailRow row = new Models.DocDetailRow();
            row.StoreFrom_ID = row.StoreTo_ID = store.Store_ID;
            row.StoreFromCode = row.StoreToCode = store.StoreCode;
            row.StorePositionFrom_ID = from.StorePosition_ID;
            row.StorePositionFromCode = from.StorePositionCode;
            row.StorePositionTo_ID = to.StorePosition_ID;
            row.StorePositionToCode = to.StorePositionCode;
            row.StoreCard_ID = card.StoreCard_ID;
            row.StoreCardCode = card.StoreCardCode;
            row.StoreCardName = card.StoreCardName;
            row.StoreBatch_ID = s.StoreBatch_ID;
            row.UnitQuantity = qty;
            row.UnitCode = card.MainUnitCode;
            h.rows.add(row);
        }
    }

    /** One row of a transfer, receipt or issue: by serial numbers, or its batch (any when none). */
    private void moveRow(Kind kind, Models.DocDetailRow row) {
        Warehouse.Card card = wh.getCard(row.StoreCard_ID);
        BigDecimal qty = mainQuantity(card, row);
        if (qty.signum() <= 0)
            throw StubError.bad("Množství karty " + card.StoreCardCode + " musí být větší než nula.");
        if (!card.StoreCardIsStockType)
            return;
        if (card.StoreCardCategory == 1) {
            if (row.sernums == null || qty.stripTrailingZeros().scale() > 0 || row.sernums.size() != qty.intValue())
                throw StubError.bad("Karta " + card.StoreCardCode + ": počet sériových čísel (" + (row.sernums == null ? 0 : row.sernums.size())
                        + ") neodpovídá množství " + qty.stripTrailingZeros().toPlainString() + ".");
            Set<String> seen = new HashSet<>();
            for (Models.DocDetailRowSerNum sn : row.sernums) {
                if (kind == Kind.RECEIPT && sn.SerNum_ID.isEmpty())
                    sn.SerNum_ID = newSerialNumber(card, sn);
                else
                    sn.SerNum_ID = wh.getBatch(card.StoreCard_ID, sn.SerNum_ID).StoreBatch_ID;
                if (!seen.add(sn.SerNum_ID))
                    throw StubError.bad("Sériové číslo " + sn.SerNumName + " je na řádku dvakrát.");
                move(kind, row, card, sn.SerNum_ID, BigDecimal.ONE);
            }
        } else {
            if (!row.StoreBatch_ID.isEmpty())
                wh.getBatch(card.StoreCard_ID, row.StoreBatch_ID);
            move(kind, row, card, kind == Kind.RECEIPT || !row.StoreBatch_ID.isEmpty() ? row.StoreBatch_ID : null, qty);
        }
    }

    /** A received serial number: a new batch of the card; an existing one must not be on stock. */
    private String newSerialNumber(Warehouse.Card card, Models.DocDetailRowSerNum sn) {
        Models.StoreBatchInfoHeader b = wh.findBatch(card.StoreCard_ID, sn.SerNumName);
        if (b == null)
            return wh.addBatch(card.StoreCard_ID, sn.SerNumName, sn.AuxText).StoreBatch_ID;
        if (wh.quantity(null, null, card.StoreCard_ID, b.StoreBatch_ID).signum() > 0)
            throw StubError.conflict("Sériové číslo " + sn.SerNumName + " karty " + card.StoreCardCode + " už je na skladě.");
        return b.StoreBatch_ID;
    }

    private void move(Kind kind, Models.DocDetailRow row, Warehouse.Card card, String batchId, BigDecimal qty) {
        List<Warehouse.Stock> taken = new ArrayList<>();
        if (kind == Kind.RECEIPT) {
            Warehouse.Stock s = new Warehouse.Stock();
            s.StoreBatch_ID = batchId;
            s.Quantity = qty;
            taken.add(s);
        } else
            taken = take(row.StoreFrom_ID, row.StorePositionFrom_ID, card, batchId, qty);
        if (kind == Kind.ISSUE)
            return;
        String positionTo = position(row.StoreTo_ID, row.StorePositionTo_ID, true);
        if (kind == Kind.TRANSFER && row.StoreTo_ID.equals(row.StoreFrom_ID) && positionTo.equals(row.StorePositionFrom_ID))
            throw StubError.bad("Zdrojové a cílové místo karty " + card.StoreCardCode + " je stejné.");
        for (Warehouse.Stock s : taken)
            wh.addStock(row.StoreTo_ID, positionTo, card.StoreCard_ID, s.StoreBatch_ID, s.Quantity);
    }

    /**
     * The position of a row in the store: "" in a plain store; in a logistic one the given position,
     * else (forAdding) the store's aux position or (taking) null = any position.
     */
    private String position(String storeId, String positionId, boolean forAdding) {
        Models.StoreInfoHeader store = wh.getStore(storeId);
        if (!store.IsLogistic)
            return "";
        if (!positionId.isEmpty())
            return wh.getPosition(store.Store_ID, positionId).StorePosition_ID;
        if (!forAdding)
            return null;
        if (store.AuxPosition_ID.isEmpty())
            throw StubError.bad("Sklad " + store.StoreCode + " je logistický, zadejte pozici.");
        return store.AuxPosition_ID;
    }

    /** Takes qty from the store (position, batch: null = any, in stock order); 409 when short. */
    private List<Warehouse.Stock> take(String storeId, String positionId, Warehouse.Card card, String batchId, BigDecimal qty) {
        String position = position(storeId, positionId, false);
        BigDecimal available = wh.quantity(storeId, position, card.StoreCard_ID, batchId);
        if (available.compareTo(qty) < 0) {
            Warehouse.Position p = position == null ? null : wh.findPosition(storeId, position);
            Models.StoreBatchInfoHeader b = batchId == null || batchId.isEmpty() ? null : wh.findBatch(card.StoreCard_ID, batchId);
            throw StubError.conflict("Nedostatek zásoby: " + card.StoreCardCode + (b == null ? "" : " (" + b.StoreBatchName + ")")
                    + " na " + wh.getStore(storeId).StoreCode + (p == null ? "" : " / " + p.StorePositionCode)
                    + ", k dispozici " + available.stripTrailingZeros().toPlainString() + ", požadováno " + qty.stripTrailingZeros().toPlainString() + ".");
        }
        List<Warehouse.Stock> taken = new ArrayList<>();
        BigDecimal rest = qty;
        for (Warehouse.Stock s : wh.stockOf(storeId, position, card.StoreCard_ID, batchId)) {
            if (rest.signum() <= 0)
                break;
            Warehouse.Stock piece = Warehouse.copy(s, Warehouse.Stock.class);
            piece.Quantity = s.Quantity.min(rest);
            s.Quantity = s.Quantity.subtract(piece.Quantity);
            rest = rest.subtract(piece.Quantity);
            taken.add(piece);
        }
        wh.stock.removeIf(s -> s.Quantity.signum() == 0);
        return taken;
    }

    /** The row's quantity in the card's main unit, by the rates in StoreCardUnits. */
    private static BigDecimal mainQuantity(Warehouse.Card card, Models.DocDetailRow row) {
        if (row.UnitCode.isEmpty() || row.UnitCode.equals(card.MainUnitCode))
            return row.UnitQuantity;
        return row.UnitQuantity.multiply(rate(card, row.UnitCode)).divide(rate(card, card.MainUnitCode), 3, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Warehouse.Card card, String unit) {
        for (String part : card.StoreCardUnits.split(";"))
            if (part.startsWith(unit + ":"))
                return new BigDecimal(part.substring(unit.length() + 1));
        throw StubError.bad("Karta " + card.StoreCardCode + " nemá jednotku '" + unit + "'.");
    }
}
