/*
 * Serves the IVAR routes of the stub server on the shared Warehouse, whose documents, cartons,
 * cards and drafts all routes read and change. Queues list documents that are free or taken by the
 * caller. start takes a document and keeps its answer as a draft, save checks that the caller
 * holds it, applies the module's stock and carton changes, marks it done and deletes the draft,
 * and cancel frees it. Rows sent back always pass through answerRow. Cartons and pallets share one
 * list and are told apart only by a "PL" code prefix.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import com.google.gson.JsonObject;

import cz.dalrivan.skladovyterminal.models.Models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IVAR modules: the removal-list ("RL"), packing ("EL", shipping list of cartons) and macrocard
 * production ("JP") queues with their start / save / cancel, document rows and position change;
 * carton and pallet info (Warehouse.ivarCartons); product units and EANs (ProductIdentification);
 * Completation (cartons onto a pallet). The IVAR receipt-card queue uses the standard queue routes.
 */
public class IvarRoutes implements RouteGroup {
    /**
     * Document types; they are compared with Document.DocType and key MODULES.
     */
    static final String REMOVAL = "RL", PACKING = "EL", PRODUCTION = "JP";
    /**
     * States of a document; an empty state means free, PICKING means taken by User_ID, DONE means
     * saved.
     */
    static final String PICKING = "picking", DONE = "done";
    /**
     * NO_DOC is what the app sends when it has no document. NO_PALLET is a placeholder pallet:
     * putOnPallet and forCustomer never give it a customer, and pallet weights are never written
     * to it.
     */
    private static final String NO_DOC = "0000000000", NO_PALLET = "PLXXXXXXXXXX";
    /**
     * Default draft module names used by start when the request gives none; its keys also decide
     * which documents count as IVAR ones in the row lookups.
     */
    private static final Map<String, String> MODULES = new HashMap<>();
    static {
        MODULES.put(REMOVAL, "IVAR_RemovalLists");
        MODULES.put(PACKING, "IVAR_Packing");
        MODULES.put(PRODUCTION, "IVAR_MacrocardProduction");
    }

    @Override
    public void register(Router r, Warehouse wh) {
        // Answers of putIvarChangePosition by changeRequestID (a repeated request moves nothing
        // again) and saveRequestIDs of saved completations; per server, like the warehouse.
        Map<String, Models.DocDetail> changes = new HashMap<>();
        // The check in putSaveCompletation skips an empty saveRequestID, so saves without an ID
        // are never treated as repeats even though the ID is still added here.
        List<String> completations = new ArrayList<>();
        // Each queue shows only the caller's view, see queue; the user comes from the request, not
        // the path.
        r.add("GET listIvarRemovalListsQueue", req -> queue(wh, REMOVAL, req.userId()));
        r.add("GET listIvarPackingQueue", req -> queue(wh, PACKING, req.userId()));
        r.add("GET listIvarMacrocardProductionQueue", req -> queue(wh, PRODUCTION, req.userId()));

        // The removal list takes its module name from the request's module code; the other two
        // modules take it from the path. An empty one falls back to MODULES in start.
        r.add("POST putIvarRemovalListsStart/{ID}", req -> start(wh, REMOVAL, req.param("ID"), req.moduleCode(), req.userId()));
        r.add("POST putIvarPackingStart/{ID}/{ModuleName}", req -> start(wh, PACKING, req.param("ID"), req.param("ModuleName"), req.userId()));
        r.add("POST putIvarMacrocardProductionStart/{ID}/{ModuleName}", req -> start(wh, PRODUCTION, req.param("ID"), req.param("ModuleName"), req.userId()));

        // The three modules share save and cancel; only the type, which picks the save branch and
        // must match the document, differs.
        r.add("POST putIvarRemovalListsSave/{ID}", req -> save(wh, REMOVAL, req));
        r.add("POST putIvarPackingSave/{ID}", req -> save(wh, PACKING, req));
        r.add("POST putIvarMacrocardProductionSave/{ID}", req -> save(wh, PRODUCTION, req));

        r.add("POST putIvarRemovalListsCancel/{ID}/{TemporaryStorageID}", req -> cancel(wh, REMOVAL, req));
        r.add("POST putIvarPackingCancel/{ID}/{TemporaryStorageID}", req -> cancel(wh, PACKING, req));
        r.add("POST putIvarMacrocardProductionCancel/{ID}/{TemporaryStorageID}", req -> cancel(wh, PRODUCTION, req));

        // The rows of a document line as the server has them now (the row "reset" of the app).
        r.add("GET getIvarStoreDocumentRow/{StoreDocument2_ID}", req -> {
            // Searches every IVAR document, so a row ID present in several documents gives several
            // rows.
            ArrayList<Models.DocDetailRow> rows = new ArrayList<>();
            for (Warehouse.Document d : wh.documents)
                if (MODULES.containsKey(d.DocType))
                    for (Models.DocDetailRow row : d.doc.rows)
                        if (row.StoreDocument2_ID.equals(req.param("StoreDocument2_ID")))
                            rows.add(answerRow(wh, d, row));
            if (rows.isEmpty())
                throw StubError.notFound("Řádek dokladu '" + req.param("StoreDocument2_ID") + "' nebyl nalezen.");
            return rows;
        });

        // A change that throws is not stored, so a retry with the same changeRequestID runs again;
        // only a successful answer is replayed.
        r.add("POST putIvarChangePosition/{StoreDocument2_ID}/{LogStorePosition_ID}/{Quantity}/{changeRequestID}", req -> {
            Models.DocDetail done = changes.get(req.param("changeRequestID"));
            if (done == null) {
                done = changePosition(wh, req.param("StoreDocument2_ID"), req.param("LogStorePosition_ID"), req.decimalParam("Quantity"), req.userId());
                changes.put(req.param("changeRequestID"), done);
            }
            return done;
        });

        // Both app forms: the one without a document sends 0000000000; CartonCode is a carton the
        // scanned one must go with (same customer), "" for none.
        r.add("GET getCartonPalletInfo/{CartonPalletCode}/{StoreDocument_ID}/{CartonCode}", req -> {
            // The scanned code must exist (case-insensitive); otherwise not found is thrown before
            // any customer check.
            Models.IvarCartonPalletInfo item = cartonByCode(wh, req.param("CartonPalletCode"));
            String firm = "", docId = req.param("StoreDocument_ID");
            // The document's customer applies only when a real document ID is given, neither empty
            // nor NO_DOC.
            if (!docId.isEmpty() && !docId.equals(NO_DOC))
                firm = wh.getDocument(docId).doc.Firm_ID;
            // A given CartonCode replaces the document's customer as the one to compare with.
            if (!req.param("CartonCode").isEmpty())
                firm = cartonByCode(wh, req.param("CartonCode")).Firm_ID;
            // A conflict needs both customers known and different: a carton with no Firm_ID yet,
            // or a request with no document and no CartonCode, always passes.
            if (!firm.isEmpty() && !item.Firm_ID.isEmpty() && !item.Firm_ID.equals(firm))
                throw StubError.conflict((isPallet(item) ? "Paleta " : "Karton ") + item.CartonPalletCode + " patří jinému odběrateli (" + item.FirmInfo + ").");
            return info(wh, item);
        });

        r.add("GET gerIvarCheckEan/{EAN}", req -> {
            // With no card, checkEan treats any card already holding the EAN as a conflict; only
            // validity and uniqueness are checked and nothing is stored.
            checkEan(wh, req.param("EAN"), null, "");
            return StubServer.plain("");
        });

        r.add("GET getIvarUnits/{StoreCard_ID}", req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCard_ID"));
            Models.IvarProductInformationHeader h = new Models.IvarProductInformationHeader();
            h.StoreCard_ID = c.StoreCard_ID;
            h.StoreCardCode = c.StoreCardCode;
            h.StoreCardName = c.StoreCardName;
            // Units come from the card's StoreCardUnits, see unitCodes; the unit ID is built as
            // card ID, "-" and unit code, e.g. "17-ks".
            for (String code : unitCodes(c)) {
                Models.IvarProductInformationUnit u = new Models.IvarProductInformationUnit();
                u.StoreUnit_ID = c.StoreCard_ID + "-" + code;
                u.StoreUnitCode = code;
                u.IsMainUnit = code.equals(c.MainUnitCode);
                // dims creates an empty entry for the unit if missing, so this read also writes to
                // the card's extra; missing values read as zero.
                JsonObject dims = dims(c, code);
                u.Width = num(dims, "Width");
                u.Height = num(dims, "Height");
                u.Depth = num(dims, "Depth");
                u.Weight = num(dims, "Weight");
                // An EAN without its own unit code belongs to the main unit, see unitOf.
                for (Warehouse.Ean e : c.EANs)
                    if (unitOf(c, e).equals(code)) {
                        Models.IvarProductInformationEan ean = new Models.IvarProductInformationEan();
                        ean.ID = ean.EAN = ean.EANEx = e.EAN;
                        u.eans.add(ean);
                    }
                h.units.add(u);
            }
            return h;
        });

        // The unit's dimensions and its whole EAN list (EANEx holds the code; EAN for older ones).
        r.add("POST putIvarUnitsSave/{StoreCard_ID}", req -> {
            Warehouse.Card c = wh.getCard(req.param("StoreCard_ID"));
            Models.IvarProductInformationUnit u = req.body(Models.IvarProductInformationUnit.class);
            // The unit must be one listed by unitCodes; a unit only present in the extra does not
            // count.
            if (!unitCodes(c).contains(u.StoreUnitCode))
                throw StubError.notFound("Karta " + c.StoreCardCode + " nemá jednotku '" + u.StoreUnitCode + "'.");
            String[] names = {"Width", "Height", "Depth", "Weight"};
            BigDecimal[] values = {u.Width, u.Height, u.Depth, u.Weight};
            // All values are checked before anything changes, so a negative one leaves the card
            // untouched; null values pass and are stored as zero.
            for (BigDecimal v : values)
                if (v != null && v.signum() < 0)
                    throw StubError.bad("Rozměry a hmotnost nesmí být záporné.");
            List<String> eans = new ArrayList<>();
            for (Models.IvarProductInformationEan e : u.eans) {
                // Blank codes and repeats are skipped, and every code is checked before the old
                // list is removed, so an invalid or taken EAN leaves the unit's list as it was.
                String ean = e.EANEx == null || e.EANEx.isEmpty() ? e.EAN : e.EANEx;
                if (ean != null && !ean.isEmpty() && !eans.contains(ean)) {
                    // Passing this card and unit lets the unit keep its own existing EANs; the
                    // same code on another unit or card is a conflict.
                    checkEan(wh, ean, c, u.StoreUnitCode);
                    eans.add(ean);
                }
            }
            // Removes every EAN that belongs to the unit, including unit-less ones when it is the
            // main unit; the new ones are stored with an explicit unit code.
            c.EANs.removeIf(e -> unitOf(c, e).equals(u.StoreUnitCode));
            for (String ean : eans) {
                Warehouse.Ean e = new Warehouse.Ean();
                e.EAN = ean;
                e.UnitCode = u.StoreUnitCode;
                c.EANs.add(e);
            }
            for (int i = 0; i < names.length; i++)
                dims(c, u.StoreUnitCode).addProperty(names[i], values[i] == null ? BigDecimal.ZERO : values[i]);
            return StubServer.plain("");
        });

        // Completation: rows are cartons (StoreFrom) put onto one pallet (StoreCard), StoreBatch
        // is the superior carton, UnitQuantity the carton's weight, AuxNum the pallet's weight.
        r.add("POST putSaveCompletation", req -> {
            Models.DocDetail body = req.body(Models.DocDetail.class);
            // A repeated save answers success without changing anything again.
            if (!body.saveRequestID.isEmpty() && completations.contains(body.saveRequestID))
                return StubServer.plain("");
            if (body.rows.isEmpty())
                throw StubError.bad("Kompletace neobsahuje žádný karton.");
            // The pallet is taken from the first row; every other row must name the same one.
            Models.IvarCartonPalletInfo pallet = cartonById(wh, body.rows.get(0).StoreCard_ID);
            if (!isPallet(pallet))
                throw StubError.bad("Kartony nejsou na paletě.");
            // All cartons and the common pallet are checked before any carton changes, so a bad
            // row leaves every carton as it was.
            for (Models.DocDetailRow row : body.rows) {
                cartonById(wh, row.StoreFrom_ID);
                if (!row.StoreCard_ID.equals(pallet.CartonPallet_ID))
                    throw StubError.conflict("Kartony musí být na stejné paletě.");
            }
            for (Models.DocDetailRow row : body.rows) {
                Models.IvarCartonPalletInfo carton = cartonById(wh, row.StoreFrom_ID);
                putOnPallet(carton, pallet);
                carton.SuperiorCarton_ID = row.StoreBatch_ID;
                carton.SuperiorCartonCode = row.StoreBatchName;
                carton.Weight = row.UnitQuantity;
            }
            // The placeholder pallet never gets a weight.
            if (!pallet.CartonPalletCode.equals(NO_PALLET))
                pallet.Weight = body.AuxNum;
            wh.draftDelete(body.tempID);
            completations.add(body.saveRequestID);
            return StubServer.plain("");
        });
    }

    // ---- queues ----

    private static List<Models.QueueDoc> queue(Warehouse wh, String type, String user) {
        // && binds tighter than ||, so a document is listed when it is free, or when it is taken
        // by this user; done documents and those of other users are hidden.
        List<Models.QueueDoc> list = new ArrayList<>();
        for (Warehouse.Document d : wh.documentsOf(type))
            if (d.State.isEmpty() || d.State.equals(PICKING) && d.User_ID.equals(user))
                list.add(wh.toQueueDoc(d));
        return list;
    }

    private static Warehouse.Document doc(Warehouse wh, String type, String id) {
        Warehouse.Document d = wh.findDocument(id);
        // A document of another type counts as not found, so an ID of one module cannot be handled
        // by another module's route.
        if (d == null || !d.DocType.equals(type))
            throw StubError.notFound("Doklad '" + id + "' nebyl nalezen.");
        return d;
    }

    private static void requireTaken(Warehouse.Document d, String user) {
        // Done is checked first, so a saved document reports that it is processed rather than that
        // the caller does not hold it.
        if (d.State.equals(DONE))
            throw StubError.conflict("Doklad " + d.doc.DisplayName + " je už zpracován.");
        if (!d.State.equals(PICKING) || !d.User_ID.equals(user))
            throw StubError.conflict("Doklad " + d.doc.DisplayName + " nemáte rozpracovaný.");
    }

    /** Marks the document taken by the user and keeps it as the user's draft of the module. */
    private static Models.DocDetail start(Warehouse wh, String type, String id, String module, String user) {
        Warehouse.Document d = doc(wh, type, id);
        if (d.State.equals(DONE))
            throw StubError.conflict("Doklad " + d.doc.DisplayName + " je už zpracován.");
        // A free document, or one already taken by the same user, can be started; starting it
        // again keeps it taken and saves a new draft.
        if (d.State.equals(PICKING) && !d.User_ID.equals(user))
            throw StubError.conflict("Doklad " + d.doc.DisplayName + " zpracovává jiný uživatel.");
        d.State = PICKING;
        d.User_ID = user;
        // The answer's rows are rebuilt by answerRow from the stored rows, so the app gets them
        // filled from cards, positions and, for packing, from cartons.
        Models.DocDetail answer = Warehouse.copy(d.doc, Models.DocDetail.class);
        answer.rows.clear();
        for (Models.DocDetailRow row : d.doc.rows)
            answer.rows.add(answerRow(wh, d, row));
        Warehouse.Draft draft = wh.draftSave(user, module == null || module.isEmpty() ? MODULES.get(type) : module, "");
        // tempID is set before the answer is serialized, so the stored draft holds its own ID.
        answer.tempID = draft.id;
        draft.data = QueueRoutes.DRAFT_GSON.toJson(answer);
        return answer;
    }

    /** A copy of a stored row filled from its card, store and position; a packing row (a carton) gets the carton's state. */
    private static Models.DocDetailRow answerRow(Warehouse wh, Warehouse.Document d, Models.DocDetailRow stored) {
        // Wraps the one row in a document so QueueRoutes.answerDoc can fill it; only its first row
        // is used.
        Models.DocDetail one = new Models.DocDetail();
        one.rows.add(stored);
        Models.DocDetailRow row = QueueRoutes.answerDoc(wh, one).rows.get(0);
        row.StoreDocument_ID = d.doc.ID;
        if (d.DocType.equals(PACKING)) {
            // In packing, StoreFrom_ID is the carton's ID and must exist, otherwise not found is
            // thrown.
            Models.IvarCartonPalletInfo carton = cartonById(wh, row.StoreFrom_ID);
            row.StoreFromCode = row.StoreCardBarcode = carton.CartonPalletCode;
            row.StoreCardIsStockType = true;
            row.UnitQuantity = carton.Weight;
            row.StoreBatch_ID = carton.SuperiorCarton_ID;
            row.StoreBatchName = carton.SuperiorCartonCode;
            // StoreCard_ID and the row's Pallet carry the carton's pallet, the form savePacking
            // reads back.
            row.StoreCard_ID = row.Pallet.CartonPallet_ID = carton.Pallet_ID;
            row.StoreCardCode = row.Pallet.CartonPalletCode = carton.PalletCode;
            row.auxItems.clear();
            for (Models.IvarCartonPalletInfoItem item : carton.items)
                row.auxItems.add(new Models.DocDetailRowAuxItem(item.StoreCardCode, item.StoreCardName, item.QUnit, item.UnitQuantity));
            // StorePositionFromOrder carries the number of goods lines in the carton, e.g. 3 for a
            // carton with three lines.
            row.StorePositionFromOrder = row.auxItems.size();
        }
        return row;
    }

    private static Models.PlainResponse cancel(Warehouse wh, String type, Request req) {
        Warehouse.Document d = doc(wh, type, req.param("ID"));
        // Only a taken document is released; a free or done one keeps its state and only the draft
        // is deleted.
        if (d.State.equals(PICKING)) {
            if (!d.User_ID.equals(req.userId()))
                throw StubError.conflict("Doklad " + d.doc.DisplayName + " zpracovává jiný uživatel.");
            d.State = "";
            d.User_ID = "";
        }
        wh.draftDelete(req.intParam("TemporaryStorageID"));
        return StubServer.plain("");
    }

    private static Models.PlainResponse save(Warehouse wh, String type, Request req) {
        Warehouse.Document d = doc(wh, type, req.param("ID"));
        Models.DocDetail body = req.body(Models.DocDetail.class);
        // The same save sent again (an answer lost on the way) is already done.
        if (d.State.equals(DONE) && !body.saveRequestID.isEmpty() && body.saveRequestID.equals(d.doc.saveRequestID))
            return StubServer.plain("");
        // Checked after the repeat test, because a repeated save finds the document already done
        // and would fail here.
        requireTaken(d, req.userId());
        if (type.equals(REMOVAL))
            saveRemovalList(wh, d, body);
        else if (type.equals(PACKING))
            savePacking(wh, body);
        else
            saveProduction(wh, d, body);
        // Set only after the module's save returns, so a save that throws leaves the document
        // taken and its draft kept for a retry.
        d.State = DONE;
        // The stored document becomes the body as sent by the app, rows included.
        d.doc = body;
        wh.draftDelete(body.tempID);
        return StubServer.plain("");
    }

    // ---- saving ----

    /** Takes the processed rows' quantities from their positions, all or nothing. */
    private static void takeStock(Warehouse wh, Warehouse.Document d, List<Models.DocDetailRow> rows) {
        Map<String, BigDecimal> need = new LinkedHashMap<>();
        // Only processed stock-type rows with a positive quantity count. The quantity is turned
        // into base units by UnitRate, or by 1 when the rate is not positive. Rows with the same
        // store, position, card and batch add up: 2 at rate 12 and 5 at rate 0 give 29.
        for (Models.DocDetailRow row : rows)
            if (row.Processed && row.StoreCardIsStockType && row.UnitQuantity.signum() > 0)
                need.merge((row.StoreFrom_ID.isEmpty() ? d.doc.Store_ID : row.StoreFrom_ID) + "|" + row.StorePositionFrom_ID + "|" + row.StoreCard_ID + "|" + row.StoreBatch_ID,
                        row.UnitQuantity.multiply(row.UnitRate.signum() > 0 ? row.UnitRate : BigDecimal.ONE), BigDecimal::add);
        for (Map.Entry<String, BigDecimal> e : need.entrySet()) {
            // The limit -1 keeps an empty trailing batch, so "S|P|C|" still splits into four
            // parts.
            String[] k = e.getKey().split("\\|", -1);
            wh.requireStock(k[0], k[1], k[2], k[3], e.getValue());
        }
        // Every requirement is checked in the loop above before any stock is removed here, in the
        // order the keys first appeared.
        for (Map.Entry<String, BigDecimal> e : need.entrySet()) {
            String[] k = e.getKey().split("\\|", -1);
            wh.removeStock(k[0], k[1], k[2], k[3], e.getValue());
        }
    }

    /** Stock leaves the positions; the goods go into their cartons and the cartons onto their pallets. */
    private static void saveRemovalList(Warehouse wh, Warehouse.Document d, Models.DocDetail body) {
        // The row cartons and the named pallets are looked up before takeStock, so a missing one
        // throws before stock moves.
        for (Models.DocDetailRow row : body.rows)
            for (Models.IvarCartonMinInfo m : row.cartons)
                cartonById(wh, m.ID);
        for (Models.IvarCartonPalletInfo c : body.cartons)
            if (!c.Pallet_ID.isEmpty())
                cartonById(wh, c.Pallet_ID);
        takeStock(wh, d, body.rows);
        for (Models.DocDetailRow row : body.rows)
            for (Models.IvarCartonMinInfo m : row.cartons) {
                // A carton with no customer takes the document's; the row's goods are added to it
                // as m.Quantity, merged by card code and unit.
                Models.IvarCartonPalletInfo carton = forCustomer(cartonById(wh, m.ID), d);
                addItem(carton, row, m.Quantity);
            }
        for (Models.IvarCartonPalletInfo c : body.cartons) {
            Models.IvarCartonPalletInfo carton = forCustomer(cartonById(wh, c.CartonPallet_ID), d);
            carton.SuperiorCarton_ID = c.SuperiorCarton_ID;
            carton.SuperiorCartonCode = c.SuperiorCartonCode;
            // The carton's superior carton and weight are taken from the app as sent.
            carton.Weight = c.Weight;
            if (!c.Pallet_ID.isEmpty())
                putOnPallet(carton, forCustomer(cartonById(wh, c.Pallet_ID), d));
        }
        // Pallet weights are written for real pallets only, not for an empty ID or the
        // placeholder.
        for (Models.IvarCartonPalletInfo p : body.pallets)
            if (!p.CartonPallet_ID.isEmpty() && !p.CartonPalletCode.equals(NO_PALLET))
                cartonById(wh, p.CartonPallet_ID).Weight = p.Weight;
    }

    /** Each row is a carton: its weight, superior carton and pallet; the pallets get their weights. */
    private static void savePacking(Warehouse wh, Models.DocDetail body) {
        for (Models.DocDetailRow row : body.rows) {
            // Every carton and its pallet (StoreCard_ID) are checked first, so a bad row changes
            // no carton.
            cartonById(wh, row.StoreFrom_ID);
            if (row.StoreCard_ID.isEmpty())
                throw StubError.conflict("Karton " + row.StoreFromCode + " nemá zadanou paletu.");
            cartonById(wh, row.StoreCard_ID);
        }
        for (Models.DocDetailRow row : body.rows) {
            Models.IvarCartonPalletInfo carton = cartonById(wh, row.StoreFrom_ID);
            carton.Weight = row.UnitQuantity;
            carton.SuperiorCarton_ID = row.StoreBatch_ID;
            carton.SuperiorCartonCode = row.StoreBatchName;
            putOnPallet(carton, cartonById(wh, row.StoreCard_ID));
        }
        for (Models.IvarCartonPalletInfo p : body.pallets)
            if (!p.CartonPallet_ID.isEmpty() && !p.CartonPalletCode.equals(NO_PALLET))
                cartonById(wh, p.CartonPallet_ID).Weight = p.Weight;
    }

    /** The components leave their positions; the produced macrocards come onto the target position. */
    private static void saveProduction(Warehouse wh, Warehouse.Document d, Models.DocDetail body) {
        // The target position comes from the body, but the produced card and quantity
        // (StoreCard_ID, AuxNum) are read from the stored document, before save replaces it with
        // the body.
        if (body.StorePositionTo_ID.isEmpty())
            throw StubError.bad("Není zadána cílová pozice.");
        Warehouse.Position to = wh.getPosition(d.doc.Store_ID, body.StorePositionTo_ID);
        takeStock(wh, d, body.rows);
        // Produced stock is added with an empty batch.
        wh.addStock(d.doc.Store_ID, to.StorePosition_ID, d.doc.StoreCard_ID, "", d.doc.AuxNum);
    }

    // ---- position change ----

    /**
     * Moves the row's quantity to other positions of its store that hold the card, in the order of
     * the positions; what they cannot hold stays where it was. None: ID "--..." and the row as is.
     */
    private static Models.DocDetail changePosition(Warehouse wh, String rowId, String fromId, BigDecimal quantity, String user) {
        Warehouse.Document d = null;
        Models.DocDetailRow row = null;
        for (Warehouse.Document doc : wh.documents)
            for (Models.DocDetailRow r : doc.doc.rows)
                if (row == null && MODULES.containsKey(doc.DocType) && r.StoreDocument2_ID.equals(rowId)) {
                    d = doc;
                    row = r;
                }
        if (row == null)
            throw StubError.notFound("Řádek dokladu '" + rowId + "' nebyl nalezen.");
        requireTaken(d, user);
        String store = row.StoreFrom_ID.isEmpty() ? d.doc.Store_ID : row.StoreFrom_ID;
        // quantity and rest are in the row's unit, while stored stock is in base units, hence the
        // division by rate below.
        BigDecimal rate = row.UnitRate.signum() > 0 ? row.UnitRate : BigDecimal.ONE, rest = quantity;
        List<Models.DocDetailRow> rows = new ArrayList<>();
        for (Warehouse.Position p : wh.positionsOf(store)) {
            // The source position is skipped, and once rest reaches zero the remaining positions
            // are skipped.
            if (p.StorePosition_ID.equals(fromId) || rest.signum() <= 0)
                continue;
            // With rate 6, a position holding 30 pieces offers 5.000 row units; rounding down to 3
            // decimals never offers more than it holds. An empty batch asks for the card in any
            // batch.
            BigDecimal free = wh.quantity(store, p.StorePosition_ID, row.StoreCard_ID, row.StoreBatch_ID.isEmpty() ? null : row.StoreBatch_ID)
                    .divide(rate, 3, RoundingMode.DOWN);
            if (free.signum() > 0) {
                // The first new row keeps the original row ID so the app's row is replaced; the
                // others get fresh IDs. For 10 units with 5.000 on position A and 2.000 on B, rows
                // are 5 from A and 2 from B, and 3 stay on the source.
                rows.add(movedRow(wh, row, p, free.min(rest), rows.isEmpty() ? row.StoreDocument2_ID : wh.nextId()));
                rest = rest.subtract(free.min(rest));
            }
        }
        Models.DocDetail answer = new Models.DocDetail();
        answer.ID = d.doc.ID;
        if (rows.isEmpty()) {
            // When no position can take anything, the "--" prefix on the ID and an unchanged copy
            // of the row are returned, and the document is left as it was.
            answer.ID = "--" + d.doc.ID;
            rows.add(Warehouse.copy(row, Models.DocDetailRow.class));
        } else {
            if (rest.signum() > 0)
                rows.add(movedRow(wh, row, wh.findPosition(store, fromId), rest, wh.nextId()));
            // The rows replace the original at its place, so the document keeps its order.
            int at = d.doc.rows.indexOf(row);
            d.doc.rows.remove(at);
            d.doc.rows.addAll(at, rows);
        }
        for (Models.DocDetailRow r : rows)
            answer.rows.add(answerRow(wh, d, r));
        return answer;
    }

    private static Models.DocDetailRow movedRow(Warehouse wh, Models.DocDetailRow row, Warehouse.Position p, BigDecimal qty, String id) {
        Models.DocDetailRow moved = Warehouse.copy(row, Models.DocDetailRow.class);
        moved.StoreDocument2_ID = id;
        // UnitQuantityOrig is set to the same quantity, so each new row starts unchanged against
        // its own amount.
        moved.UnitQuantity = moved.UnitQuantityOrig = qty;
        if (p != null) {
            moved.StorePositionFrom_ID = p.StorePosition_ID;
            moved.StorePositionFromCode = p.StorePositionCode;
            // The order is the position's 1-based place in the warehouse's whole position list,
            // not only in its store's.
            moved.StorePositionFromOrder = wh.positions.indexOf(p) + 1;
        }
        return moved;
    }

    // ---- cartons and pallets ----

    static boolean isPallet(Models.IvarCartonPalletInfo item) {
        // The prefix test is case-sensitive, and the placeholder NO_PALLET counts as a pallet.
        return item.CartonPalletCode.startsWith("PL");
    }

    static Models.IvarCartonPalletInfo cartonByCode(Warehouse wh, String code) {
        // Matched case-insensitively, unlike cartonById, which needs the exact ID.
        for (Models.IvarCartonPalletInfo c : wh.ivarCartons)
            if (c.CartonPalletCode.equalsIgnoreCase(code))
                return c;
        throw StubError.notFound("Karton ani paleta '" + code + "' neexistuje.");
    }

    static Models.IvarCartonPalletInfo cartonById(Warehouse wh, String id) {
        for (Models.IvarCartonPalletInfo c : wh.ivarCartons)
            if (c.CartonPallet_ID.equals(id))
                return c;
        throw StubError.notFound("Karton ani paleta s ID '" + id + "' neexistuje.");
    }

    /** A copy with its kind; a pallet lists the cartons on it (count) and their goods. */
    private static Models.IvarCartonPalletInfo info(Warehouse wh, Models.IvarCartonPalletInfo item) {
        Models.IvarCartonPalletInfo answer = Warehouse.copy(item, Models.IvarCartonPalletInfo.class);
        answer.ItemType = isPallet(item) ? Models.IvarCartonPalletItemInfoType.iitPallet : Models.IvarCartonPalletItemInfoType.iitCarton;
        // For a carton the count is its goods lines; for a pallet it becomes the number of cartons
        // pointing at it, and their goods are merged into the answer's list by code and unit.
        answer.ItemCount = item.items.size();
        if (isPallet(item)) {
            answer.ItemCount = 0;
            for (Models.IvarCartonPalletInfo c : wh.ivarCartons)
                if (c.Pallet_ID.equals(item.CartonPallet_ID)) {
                    answer.ItemCount++;
                    for (Models.IvarCartonPalletInfoItem i : c.items)
                        addItem(answer, i.StoreCardCode, i.StoreCardName, i.QUnit, i.UnitQuantity);
                }
        }
        return answer;
    }

    private static void addItem(Models.IvarCartonPalletInfo carton, Models.DocDetailRow row, BigDecimal qty) {
        addItem(carton, row.StoreCardCode, row.StoreCardName, row.UnitCode, qty);
        // Keeps the carton's ItemCount equal to its number of goods lines after the merge.
        carton.ItemCount = carton.items.size();
    }

    private static void addItem(Models.IvarCartonPalletInfo carton, String code, String name, String unit, BigDecimal qty) {
        // Lines merge only on equal card code and unit: 5 ks plus 3 ks give one line of 8 ks,
        // while the same card in another unit gets its own line.
        for (Models.IvarCartonPalletInfoItem i : carton.items)
            if (i.StoreCardCode.equals(code) && i.QUnit.equals(unit)) {
                i.UnitQuantity = i.UnitQuantity.add(qty);
                return;
            }
        Models.IvarCartonPalletInfoItem i = new Models.IvarCartonPalletInfoItem();
        i.StoreCardCode = code;
        i.StoreCardName = name;
        i.QUnit = unit;
        i.UnitQuantity = qty;
        carton.items.add(i);
    }

    private static void putOnPallet(Models.IvarCartonPalletInfo carton, Models.IvarCartonPalletInfo pallet) {
        carton.Pallet_ID = pallet.CartonPallet_ID;
        carton.PalletCode = pallet.CartonPalletCode;
        // A pallet without a customer takes the first carton's customer, transport and address;
        // the placeholder never does, so it can hold cartons of several customers.
        if (pallet.Firm_ID.isEmpty() && !pallet.CartonPalletCode.equals(NO_PALLET)) {
            pallet.Firm_ID = carton.Firm_ID;
            pallet.FirmInfo = carton.FirmInfo;
            pallet.TransportationType = carton.TransportationType;
            pallet.DeliveryAddress = carton.DeliveryAddress;
        }
    }

    /** A carton filled for a document belongs to the document's customer from then on. */
    private static Models.IvarCartonPalletInfo forCustomer(Models.IvarCartonPalletInfo item, Warehouse.Document d) {
        // Only a carton without a customer is set, so one already assigned keeps its customer; a
        // null AuxText gives an empty transport type.
        if (item.Firm_ID.isEmpty() && !item.CartonPalletCode.equals(NO_PALLET)) {
            item.Firm_ID = d.doc.Firm_ID;
            item.FirmInfo = d.doc.FirmName;
            item.TransportationType = d.doc.AuxText == null ? "" : d.doc.AuxText;
            item.DeliveryAddress = d.doc.Description;
        }
        return item;
    }

    // ---- units and EANs ----

    static List<String> unitCodes(Warehouse.Card c) {
        List<String> codes = new ArrayList<>();
        // Entries split by ";" count only with exactly one ":", and the part before it is the unit
        // code: "ks:1;bal:12;x" gives ks and bal. Because String.split drops a trailing empty
        // part, "ks:" is also skipped.
        for (String unit : c.StoreCardUnits.split(";"))
            if (unit.split(":").length == 2)
                codes.add(unit.split(":")[0]);
        return codes;
    }

    private static String unitOf(Warehouse.Card c, Warehouse.Ean e) {
        // An EAN without a unit code belongs to the card's main unit.
        return e.UnitCode.isEmpty() ? c.MainUnitCode : e.UnitCode;
    }

    /** The unit's dimensions, kept in the card's extra as ivarUnits.{unit}. */
    private static JsonObject dims(Warehouse.Card c, String unit) {
        if (!c.extra.has("ivarUnits"))
            c.extra.add("ivarUnits", new JsonObject());
        JsonObject units = c.extra.getAsJsonObject("ivarUnits");
        if (!units.has(unit))
            units.add(unit, new JsonObject());
        return units.getAsJsonObject(unit);
    }

    private static BigDecimal num(JsonObject o, String name) {
        // A missing value reads as zero, so a unit never saved reports zero dimensions.
        return o.has(name) ? o.get(name).getAsBigDecimal() : BigDecimal.ZERO;
    }

    /** A valid EAN-8/12/13/14 that no other card (or other unit of this card) has. */
    private static void checkEan(Warehouse wh, String ean, Warehouse.Card card, String unit) {
        // Only 8, 12, 13 or 14 digits pass the format check.
        boolean valid = ean.matches("\\d{8}|\\d{12,14}");
        if (valid) {
            int sum = 0;
            // Weights run from the digit before the check digit leftwards as 3, 1, 3, ... (4 - w
            // alternates them). For 96385074 the sum is 86, and (10 - 6) % 10 = 4 matches the last
            // digit.
            for (int i = ean.length() - 2, w = 3; i >= 0; i--, w = 4 - w)
                sum += (ean.charAt(i) - '0') * w;
            valid = (10 - sum % 10) % 10 == ean.charAt(ean.length() - 1) - '0';
        }
        if (!valid)
            throw StubError.bad("Neplatný EAN '" + ean + "' (chybná délka nebo kontrolní číslice).");
        // Any card holding the code is a conflict, except the same card with the same unit; with
        // card null there is no exception.
        for (Warehouse.Card c : wh.storeCards)
            for (Warehouse.Ean e : c.EANs)
                if (e.EAN.equals(ean) && (c != card || !unitOf(c, e).equals(unit)))
                    throw StubError.conflict("EAN " + ean + " už má karta " + c.StoreCardCode + " (" + c.StoreCardName + "), jednotka " + unitOf(c, e) + ".");
    }
}
