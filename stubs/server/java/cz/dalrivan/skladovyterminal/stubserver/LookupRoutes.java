/*
 * Registers GET routes that answer look-ups and selection lists from the in-memory Warehouse given
 * to register. ID segments pass through any(), which turns "" and NONE into null wildcards for the
 * quantity filters, and through decoded(), which URL-decodes only values holding "%" or "+" and
 * returns the raw value if decoding fails. card() and batch() search the key as sent first, then
 * the decoded key through the get calls. cardInfo and positionInfo total stock with quantity and
 * stockOf, and positionInfo merges stock entries of the same card into one row by adding their
 * quantities. parseBarcodeForRow reads a 2D code as four ";"-separated "label:value" parts through
 * value(), then tries a card and, only for a non-2D code with no card, a batch, which it reports
 * as a serial number when the batch's card has category 1.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import cz.dalrivan.skladovyterminal.models.Models;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared look-ups and selection lists: store, position, store card and batch info by ID, barcode,
 * code or EAN; isStoreLogistic; availableQuantity; parseBarcodeForRow; firm, post provider and
 * location info; and the lists of rollselections/ (stores, positions, batches, store cards, firms,
 * post providers, locations).
 * "0000000000" (the app's "none") and "" in an ID segment mean "any".
 */
public class LookupRoutes implements RouteGroup {

    static final String NONE = "0000000000";

    /** null for "" or "0000000000", as Warehouse's stock filters read "any". */
    static String any(String id) {
        return id == null || id.isEmpty() || id.equals(NONE) ? null : id;
    }

    /** The app URL-encodes some segments itself (codes, batch names with %2F) before Retrofit does. */
    static String decoded(String value) {
        if (!value.contains("%") && !value.contains("+"))
            return value;
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** Tries the key as sent, then once more decoded. */
    static Warehouse.Card card(Warehouse wh, String key) {
        Warehouse.Card c = wh.findCard(key);
        return c != null ? c : wh.getCard(decoded(key));
    }

    static Models.StoreBatchInfoHeader batch(Warehouse wh, String cardId, String key) {
        Models.StoreBatchInfoHeader b = wh.findBatch(cardId, key);
        return b != null ? b : wh.getBatch(cardId, decoded(key));
    }

    /** The card with its stock per store (ExtendedInfo) and the total in SUM_Available. */
    static Models.StoreCardInfoHeader cardInfo(Warehouse wh, Warehouse.Card c, boolean extended) {
        Models.StoreCardInfoHeader h = wh.cardInfo(c);
        h.SUM_Available = wh.quantity(null, null, c.StoreCard_ID, null);
        h.SUM_CustomTitle = "Rezervováno";     // title of the CustomValue column (nothing is reserved here: "0")
        if (extended)
            for (Models.StoreInfoHeader s : wh.stores) {
                BigDecimal q = wh.quantity(s.Store_ID, null, c.StoreCard_ID, null);
                if (q.signum() != 0) {
                    Models.StoreCardInfoRow row = new Models.StoreCardInfoRow();
                    row.Store_ID = s.Store_ID;
                    row.StoreCode = s.StoreCode;
                    row.Available = q;
                    h.rows.add(row);
                }
            }
        return h;
    }

    /** The position with its store; the cards on it (ExtendedInfo); a preferred batch of the card. */
    static Models.StorePositionInfoHeader positionInfo(Warehouse wh, Warehouse.Position p, boolean extended, String cardId) {
        Models.StorePositionInfoHeader h = new Models.StorePositionInfoHeader();
        h.StorePosition_ID = p.StorePosition_ID;
        h.StorePositionCode = p.StorePositionCode;
        h.StorePositionName = p.StorePositionName;
        h.StorePositionType = p.StorePositionType;
        Models.StoreInfoHeader s = wh.getStore(p.Store_ID);
        h.Store_ID = s.Store_ID;
        h.StoreCode = s.StoreCode;
        h.StoreIsLogistic = s.IsLogistic;
        Models.StoreBatchInfoHeader preferred = p.PreferredStoreBatch_ID.isEmpty() ? null : wh.findBatch(cardId, p.PreferredStoreBatch_ID);
        if (preferred == null && cardId != null)
            for (Warehouse.Stock st : wh.stockOf(p.Store_ID, p.StorePosition_ID, cardId, null))
                if (!st.StoreBatch_ID.isEmpty() && preferred == null)
                    preferred = wh.findBatch(cardId, st.StoreBatch_ID);
        if (preferred != null) {
            h.PreferredStoreBatch_ID = preferred.StoreBatch_ID;
            h.PreferredStoreBatchName = preferred.StoreBatchName;
        }
        if (extended)
            for (Warehouse.Stock st : wh.stockOf(p.Store_ID, p.StorePosition_ID, null, null)) {
                Warehouse.Card c = wh.findCard(st.StoreCard_ID);
                Models.StorePositionInfoRow row = null;
                for (Models.StorePositionInfoRow r : h.rows)
                    if (r.StoreCard_ID.equals(st.StoreCard_ID))
                        row = r;
                if (row == null) {
                    row = new Models.StorePositionInfoRow();
                    row.StoreCard_ID = st.StoreCard_ID;
                    row.StoreCardCode = c == null ? "" : c.StoreCardCode;
                    row.StoreCardName = c == null ? "" : c.StoreCardName;
                    row.MainUnitCode = c == null ? "" : c.MainUnitCode;
                    h.rows.add(row);
                }
                row.Available = row.Available.add(st.Quantity);
            }
        return h;
    }

    @Override
    public void register(Router r, Warehouse wh) {
        // ---- stores and positions ----
        r.add("GET storeInfo/{Store_ID}", req -> wh.getStore(decoded(req.param("Store_ID"))));

        r.add("GET isStoreLogistic/{ID}", req -> StubServer.plain(String.valueOf(wh.getStore(req.param("ID")).IsLogistic)));

        r.add("GET storePositionInfo/{StorePosition_ID}/{ExtendedInfo}", req -> positionInfo(wh,
                wh.getPosition(null, decoded(req.param("StorePosition_ID"))), req.param("ExtendedInfo").equals("true"), null));

        r.add("GET storePositionInfo/{StorePosition_ID}/{ExtendedInfo}/{StoreCard_ID}", req -> positionInfo(wh,
                wh.getPosition(null, decoded(req.param("StorePosition_ID"))), req.param("ExtendedInfo").equals("true"), any(req.param("StoreCard_ID"))));

        r.add("GET auxStorePositionInfo/{Store_ID}", req -> {
            Warehouse.Position p = wh.auxPosition(wh.getStore(req.param("Store_ID")).Store_ID);
            if (p == null)
                throw StubError.notFound("Sklad '" + req.param("Store_ID") + "' nemá pomocnou pozici.");
            return positionInfo(wh, p, false, null);
        });

        // ---- store cards and batches ----
        // StoreCardIsId: the identification is an ID; either way an ID, SC barcode, code or EAN is found.
        r.add("GET storeCardInfo/{Module}/{StoreCardIdentification}/{StoreCardIsId}/{ExtendedInfo}", req ->
                cardInfo(wh, card(wh, req.param("StoreCardIdentification")), req.param("ExtendedInfo").equals("true")));

        r.add("GET storeBatchInfo/{StoreBatch_ID}", req -> wh.batchInfo(batch(wh, null, req.param("StoreBatch_ID"))));

        // By name (or ID, SB barcode) within the card; StoreCard_ID "0000000000" = any card.
        r.add("GET storeBatchInfo/{StoreBatchName}/{StoreCard_ID}", req ->
                wh.batchInfo(batch(wh, any(req.param("StoreCard_ID")), req.param("StoreBatchName"))));

        // Stock at the place (a "none" ID = any); the app itself adds the rows of its document.
        r.add("GET availableQuantity/{Store_ID}/{StoreCard_ID}/{StoreDocument2_ID}/{QuantityDifference}/{EnteredQuantity}/{StoreBatch_ID}/{StorePosition_ID}", req -> {
            Models.AvailableQuantity a = new Models.AvailableQuantity();
            String cardId = any(req.param("StoreCard_ID"));
            a.Available = cardId == null ? BigDecimal.ZERO : wh.quantity(any(req.param("Store_ID")), any(req.param("StorePosition_ID")), cardId, any(req.param("StoreBatch_ID")));
            return a;
        });

        // A scanned code for a document row: store card (ID, SC barcode, code, EAN with its unit),
        // batch or serial number (ID, SB barcode, name), 2D "SC_EAN:code;B:batch;U:unit;Q:qty".
        // Use=false (an unknown code) leaves the matching to the app.
        r.add("GET parseBarcodeForRow/{Barcode}/{SupportSpecial}/{Is2D}", req -> {
            Models.BarcodeForRow b = new Models.BarcodeForRow();
            b.OriginalBarcode = decoded(req.param("Barcode"));
            b.Is2D = req.param("Is2D").equals("true");
            String code = b.OriginalBarcode;
            String[] parts = code.split(";");
            if (b.Is2D) {
                if (parts.length < 4)
                    return b;
                code = value(parts[0]);
                b.StoreBatchName = value(parts[1]);
                b.QUnit = value(parts[2]);
                try {
                    b.UnitQuantity = new BigDecimal(value(parts[3]).replace(',', '.'));
                } catch (NumberFormatException e) {
                    b.UnitQuantity = BigDecimal.ZERO;
                }
            }
            Warehouse.Card c = wh.findCard(code);
            Models.StoreBatchInfoHeader batch = c != null || b.Is2D ? null : wh.findBatch(null, code);
            if (batch != null) {
                c = wh.findCard(batch.StoreCard_ID);
                if (c != null && c.StoreCardCategory == 1) {
                    b.SerNum = batch.StoreBatchName;
                    b.SerNum_ID = batch.StoreBatch_ID;
                } else {
                    b.StoreBatch_ID = batch.StoreBatch_ID;
                    b.StoreBatchName = batch.StoreBatchName;
                }
            }
            if (c == null)
                return b;
            b.Use = true;
            b.StoreCard_ID = c.StoreCard_ID;
            b.StoreCardCode = c.StoreCardCode;
            if (b.Is2D && b.QUnit.isEmpty())
                b.QUnit = c.MainUnitCode;
            return b;
        });

        // ---- firms, post providers, locations ----
        r.add("GET firmInfo/{Firm_ID}", req -> wh.getFirm(decoded(req.param("Firm_ID"))));
        r.add("GET postProviderInfo/{PostProvider_ID}", req -> wh.getPostProvider(decoded(req.param("PostProvider_ID"))));
        r.add("GET locationInfo/{LocationIdentification}", req -> wh.getLocation(decoded(req.param("LocationIdentification"))));

        // ---- selection lists (search in code and name, case ignored) ----
        r.add("GET listStores/{Search}", req -> {
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (Models.StoreInfoHeader s : wh.stores)
                if (Warehouse.matches(req.param("Search"), s.StoreCode, s.StoreName))
                    list.add(Warehouse.listRow(s.Store_ID, s.StoreCode, s.StoreName, null));
            return list;
        });

        // With a card: only the positions holding it (and the batch), with the quantity there.
        // Store_ID "XXXXXXXXXX" (the stock info screen) means every store's positions.
        r.add("GET listStorePositions/{Store_ID}/{StoreCard_ID}/{StoreBatch_ID}/{Search}", req -> {
            String cardId = any(req.param("StoreCard_ID")), batchId = any(req.param("StoreBatch_ID"));
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            String storeId = req.param("Store_ID");
            for (Warehouse.Position p : storeId.equals("XXXXXXXXXX") ? wh.positions : wh.positionsOf(wh.getStore(storeId).Store_ID)) {
                BigDecimal q = cardId == null ? null : wh.quantity(p.Store_ID, p.StorePosition_ID, cardId, batchId);
                if ((q == null || q.signum() > 0) && Warehouse.matches(req.param("Search"), p.StorePositionCode, p.StorePositionName))
                    list.add(Warehouse.listRow(p.StorePosition_ID, p.StorePositionCode, p.StorePositionName, q));
            }
            return list;
        });

        // With a store (and position): only the batches in stock there; otherwise all the card's batches.
        r.add("GET listStoreBatches/{StoreCard_ID}/{Store_ID}/{StorePosition_ID}/{Search}", req -> {
            String storeId = any(req.param("Store_ID")), positionId = any(req.param("StorePosition_ID"));
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (Models.StoreBatchInfoHeader b : wh.batchesOf(card(wh, req.param("StoreCard_ID")).StoreCard_ID)) {
                BigDecimal q = wh.quantity(storeId, positionId, b.StoreCard_ID, b.StoreBatch_ID);
                if ((storeId == null || q.signum() > 0) && Warehouse.matches(req.param("Search"), b.StoreBatchName, b.StoreBatchSpecification))
                    list.add(Warehouse.listRow(b.StoreBatch_ID, b.StoreBatchName, b.StoreBatchSpecification, q));
            }
            return list;
        });

        // Any module: every card whose code, name or EAN contains the search, with its total stock.
        r.add("GET listStoreCards/{Module}/{Search}", req -> {
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (Warehouse.Card c : wh.storeCards) {
                StringBuilder eans = new StringBuilder();
                for (Warehouse.Ean e : c.EANs)
                    eans.append(e.EAN).append(' ');
                if (Warehouse.matches(req.param("Search"), c.StoreCardCode, c.StoreCardName, eans.toString()))
                    list.add(Warehouse.listRow(c.StoreCard_ID, c.StoreCardCode, c.StoreCardName, wh.quantity(null, null, c.StoreCard_ID, null)));
            }
            return list;
        });

        r.add("GET listFirms/{Search}", req -> {
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (Models.FirmInfoHeader f : wh.firms)
                if (Warehouse.matches(req.param("Search"), f.FirmCode, f.FirmName))
                    list.add(Warehouse.listRow(f.Firm_ID, f.FirmCode, f.FirmName, null));
            return list;
        });

        r.add("GET listPostProviders/{Search}", req -> {
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (Models.PostProviderInfoHeader p : wh.postProviders)
                if (Warehouse.matches(req.param("Search"), p.PostProviderCode, p.PostProviderName))
                    list.add(Warehouse.listRow(p.PostProvider_ID, p.PostProviderCode, p.PostProviderName, null));
            return list;
        });

        r.add("GET listLocations/{Search}", req -> {
            List<Models.RollSelectionListViewRow> list = new ArrayList<>();
            for (Models.LocationInfoHeader l : wh.locations)
                if (Warehouse.matches(req.param("Search"), l.LocationCode))
                    list.add(Warehouse.listRow(l.Location_ID, l.LocationCode, l.LocationCode, null));
            return list;
        });
    }

    /** "label:value" → value, as the app splits 2D code parts; "" otherwise. */
    private static String value(String part) {
        String[] kv = part.split(":");
        return kv.length == 2 ? kv[1].trim() : "";
    }
}
