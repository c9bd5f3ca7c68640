/*
 * Saves end in WithoutDocRoutes. record checks the rows and the firm and then calls
 * WithoutDocRoutes.store. The two bill-of-delivery routes rerun the handler the Router finds for
 * putBillOfDeliveryWithoutDocStopPicking/21, so WithoutDocRoutes must be registered on the same
 * Router. record and the plan route answer a saveRequestID already recorded without saving again.
 * The plan route sums the rows per card and refuses any card above planned(); after the save it
 * takes each sum off the plan rows in list order, so rows of 4 and 6, delivering 7, end at 0 and
 * 3. Unit rates convert quantities: 2 bal at ;ks:1;bal:100; is 200.000 ks.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Customer modules. The queues (SWISS material distribution "27" and product reception "28", ABRA
 * ref. material distribution "29" and receipt by EAN "20") are served by QueueRoutes; here:
 * getStoreBatchesByEAN (Warehouse.batchEans), the saves of ABRA received orders and orders/requests
 * (recorded with their rows, no stock moves), the ASP bill of delivery checked against the firm's
 * plan (documents of type "ASP_PLAN": rows = quantity of a card still to deliver), which shrinks by
 * what is delivered, and the ROKA bill of delivery, answered by its ID, for which
 * putRokaCreateFAVOrPP records an issued invoice ("FAV") or a cash receipt ("PP").
 * Both bills of delivery are saved as STD's (WithoutDocRoutes: firm, stock, record, draft).
 */
public class CustomerRoutes implements RouteGroup {

    public static final String PLAN = "ASP_PLAN";
    /** DocType of a recorded ABRA order/request (the app's type is undefined there). */
    public static final String ORDER_REQUEST = "ORQ";

    @Override
    public void register(Router r, Warehouse wh) {
        // The batches marked by a scanned "LH" EAN, as messages with their IDs; an unknown EAN marks none.
        r.add("GET getStoreBatchesByEAN/{EAN}", req -> {
            List<Models.PlainResponse> list = new ArrayList<>();
            for (String id : wh.batchEans.getOrDefault(req.param("EAN"), Collections.emptyList()))
                list.add(StubServer.plain(wh.getBatch(null, id).StoreBatch_ID));
            return list;
        });

        r.add("POST putReceivedOrdersWithoutDocStopPicking/{DocumentType}", req -> {
            if (req.param("DocumentType").isEmpty())
                throw StubError.bad("Není zadán typ dokladu.");
            record(wh, req, req.body(Models.DocDetail.class), req.param("DocumentType"), "OP");
            return StubServer.plain("");
        });

        r.add("POST putOrdersRequestsWithoutDocStopPicking", req -> {
            record(wh, req, req.body(Models.DocDetail.class), ORDER_REQUEST, "POZ");
            return StubServer.plain("");
        });

        r.add("GET getAsperaAvailableQuantityInFirmPlan/{Firm_ID}/{StoreCard_ID}", req -> {
            Models.AvailableQuantity a = new Models.AvailableQuantity();
            a.Available = planned(wh, wh.getFirm(req.param("Firm_ID")).Firm_ID, wh.getCard(req.param("StoreCard_ID")).StoreCard_ID);
            return a;
        });

        // The plan is checked for the whole document first; it shrinks only after the save succeeded.
        r.add("POST putAsperaBillOfDeliveryWithoutDocStopPicking", req -> {
            Models.DocDetail h = req.body(Models.DocDetail.class);
            if (bySaveRequest(wh, h.saveRequestID) != null)
                return StubServer.plain("");    // the same save sent again
            if (h.Firm_ID.isEmpty())
                throw StubError.bad("Není zadána firma.");
            Models.FirmInfoHeader firm = wh.getFirm(h.Firm_ID);
            Map<String, BigDecimal> wanted = new LinkedHashMap<>();     // card → quantity, as the app sums it
            for (Models.DocDetailRow row : h.rows)
                wanted.merge(wh.getCard(row.StoreCard_ID).StoreCard_ID, row.UnitQuantity, BigDecimal::add);
            for (Map.Entry<String, BigDecimal> e : wanted.entrySet()) {
                BigDecimal planned = planned(wh, firm.Firm_ID, e.getKey());
                if (planned.compareTo(e.getValue()) < 0)
                    throw StubError.conflict("Karta " + wh.getCard(e.getKey()).StoreCardCode + ": množství " + plain(e.getValue())
                            + " překračuje plán firmy " + firm.FirmCode + ", zbývá " + plain(planned) + ".");
            }
            Object answer = saveBillOfDelivery(r, req);
            for (Map.Entry<String, BigDecimal> e : wanted.entrySet()) {
                BigDecimal rest = e.getValue();
                for (Models.DocDetailRow p : planRows(wh, firm.Firm_ID, e.getKey())) {
                    BigDecimal take = p.UnitQuantity.min(rest);
                    p.UnitQuantity = p.UnitQuantity.subtract(take);
                    rest = rest.subtract(take);
                }
            }
            return answer;
        });

        // Success is the new bill's ID (10 characters), which the app passes to putRokaCreateFAVOrPP.
        r.add("POST putRokaBillOfDeliveryWithoutDocStopPicking", req -> {
            Models.DocDetail h = req.body(Models.DocDetail.class);
            saveBillOfDelivery(r, req);
            Warehouse.Document bill = h.saveRequestID.isEmpty() ? wh.documents.get(wh.documents.size() - 1) : bySaveRequest(wh, h.saveRequestID);
            return StubServer.plain(bill.doc.ID);
        });

        r.add("POST putRokaCreateFAVOrPP/{ID}/{Firm_ID}/{isFav}", req -> {
            Warehouse.Document bill = wh.getDocument(req.param("ID"));
            if (!bill.DocType.equals("21") || !bill.State.equals("done"))
                throw StubError.conflict("Doklad " + bill.doc.DisplayName + " není uložený dodací list.");
            Models.FirmInfoHeader firm = wh.getFirm(req.param("Firm_ID"));
            if (!firm.Firm_ID.equals(bill.doc.Firm_ID))
                throw StubError.conflict("Dodací list " + bill.doc.DisplayName + " není pro firmu " + firm.FirmCode + ".");
            if (bill.extra.has("Invoice_ID"))
                throw StubError.conflict("K dodacímu listu " + bill.doc.DisplayName + " už byl vystaven doklad "
                        + wh.getDocument(bill.extra.get("Invoice_ID").getAsString()).doc.DisplayName + ".");
            boolean fav = req.param("isFav").equals("true");
            Models.DocDetail h = Warehouse.copy(bill.doc, Models.DocDetail.class);
            h.Description = (fav ? "Faktura k dodacímu listu " : "Pokladní příjem k dodacímu listu ") + bill.doc.DisplayName;
            h.AuxNum = BigDecimal.ZERO;     // the total price
            for (Models.DocDetailRow row : h.rows) {
                Warehouse.Card c = wh.getCard(row.StoreCard_ID);
                row.StoreCardPrice = c.Price;
                h.AuxNum = h.AuxNum.add(mainQuantity(c, row).multiply(c.Price));
            }
            h.saveRequestID = "";
            Warehouse.Document d = record(wh, req, h, fav ? "FAV" : "PP", fav ? "FAV" : "PP");
            bill.extra.addProperty("Invoice_ID", d.doc.ID);
            return StubServer.plain("");
        });
    }

    /**
     * Records a document made on the terminal with its rows (no stock moves) and drops the user's
     * draft; a save already recorded (same saveRequestID) is answered by that document.
     */
    static Warehouse.Document record(Warehouse wh, Request req, Models.DocDetail h, String docType, String prefix) {
        Warehouse.Document done = bySaveRequest(wh, h.saveRequestID);
        if (done != null)
            return done;
        if (h.rows.isEmpty())
            throw StubError.bad("Doklad nemá žádné řádky.");
        if (h.Firm_ID.isEmpty())
            throw StubError.bad("Není zadána firma.");
        h.FirmName = wh.getFirm(h.Firm_ID).FirmName;
        for (Models.DocDetailRow row : h.rows) {
            Warehouse.Card c = wh.getCard(row.StoreCard_ID);
            if (row.UnitQuantity.signum() <= 0)
                throw StubError.bad("Množství karty " + c.StoreCardCode + " musí být větší než nula.");
            if (!row.StoreFrom_ID.isEmpty())
                row.StoreFromCode = wh.getStore(row.StoreFrom_ID).StoreCode;
        }
        return WithoutDocRoutes.store(wh, req, h, docType, prefix);
    }

    /** The document saved with this saveRequestID (not ""), or null. */
    static Warehouse.Document bySaveRequest(Warehouse wh, String saveRequestID) {
        for (Warehouse.Document d : wh.documents)
            if (!saveRequestID.isEmpty() && d.extra.has("saveRequestID") && d.extra.get("saveRequestID").getAsString().equals(saveRequestID))
                return d;
        return null;
    }

    /** Saves the sent bill of delivery as STD_BillOfDeliveryWithoutDoc does (WithoutDocRoutes). */
    private static Object saveBillOfDelivery(Router r, Request req) throws Exception {
        Map<String, String> params = new HashMap<>();
        Router.Handler save = r.find("POST", "/putBillOfDeliveryWithoutDocStopPicking/21", params);
        if (save == null)
            throw new IllegalStateException("WithoutDocRoutes is not registered.");
        return save.handle(new Request(req.method, req.path, params, req.body, req.headers));
    }

    static List<Models.DocDetailRow> planRows(Warehouse wh, String firmId, String cardId) {
        List<Models.DocDetailRow> list = new ArrayList<>();
        for (Warehouse.Document d : wh.documentsOf(PLAN))
            if (d.doc.Firm_ID.equals(firmId))
                for (Models.DocDetailRow row : d.doc.rows)
                    if (row.StoreCard_ID.equals(cardId))
                        list.add(row);
        return list;
    }

    /** What the firm's plan still holds of the card; 0 when the plan has no such card. */
    static BigDecimal planned(Warehouse wh, String firmId, String cardId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Models.DocDetailRow row : planRows(wh, firmId, cardId))
            sum = sum.add(row.UnitQuantity);
        return sum;
    }

    /** The row's quantity in the card's main unit, by the rates in StoreCardUnits (";ks:1;bal:100;"). */
    static BigDecimal mainQuantity(Warehouse.Card c, Models.DocDetailRow row) {
        if (row.UnitCode.isEmpty() || row.UnitCode.equals(c.MainUnitCode))
            return row.UnitQuantity;
        return row.UnitQuantity.multiply(rate(c, row.UnitCode)).divide(rate(c, c.MainUnitCode), 3, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Warehouse.Card c, String unit) {
        for (String part : c.StoreCardUnits.split(";"))
            if (part.startsWith(unit + ":"))
                return new BigDecimal(part.substring(unit.length() + 1));
        throw StubError.bad("Karta " + c.StoreCardCode + " nemá jednotku '" + unit + "'.");
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
