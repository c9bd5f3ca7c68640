/*
 * Each route maps a request to a Warehouse call or to a fixed plain answer. A refused login throws
 * StubError 401, and the idling route calls wh.wait, which needs the handler to already hold wh's
 * monitor.
 */
package cz.dalrivan.skladovyterminal.stubserver;

import cz.dalrivan.skladovyterminal.models.Models;

/**
 * Login, logout, drafts (TemporaryStorage), defaultSearchString and idlingResourceTest.
 */
public class BaseRoutes implements RouteGroup {

    @Override
    public void register(Router router, Warehouse wh) {
        router.add("POST login", req -> {
            Models.LoginRequest login = req.body(Models.LoginRequest.class);
            Warehouse.User user = login.username == null ? null : wh.findUser(login.username);
            // RESTConnection.login looks for BAD_CREDENTIALS in the body.
            if (user == null || !user.password.equals(login.password))
                throw new StubError(401, "BAD_CREDENTIALS: Neplatné uživatelské jméno nebo heslo.");
            return user.login;
        });

        router.add("POST logout", req -> StubServer.plain("OK"));

        // Nothing stored answers {id 0, data ""}: the app then starts a new document.
        router.add("GET temporaryStorage/{DataType}/{User_ID}", req ->
                wh.draftLoad(req.param("User_ID"), req.param("DataType")));

        router.add("PUT temporaryStorage/{DataType}/{User_ID}", req ->
                wh.draftSave(req.param("User_ID"), req.param("DataType"), req.body(Warehouse.Draft.class).data));

        router.add("POST temporaryStorage/{id}/N", req ->
                wh.draftUpdate(req.intParam("id"), req.body(Warehouse.Draft.class).data));

        router.add("POST temporaryStorage/{id}/A", req -> {
            wh.draftDelete(req.intParam("id"));
            Warehouse.Draft deleted = new Warehouse.Draft();
            deleted.id = req.intParam("id");
            return deleted;
        });

        // BaseQueueActivity asks at every queue start; the user's value from the seed, else "".
        router.add("GET defaultSearchString/{DocType}/{User_ID}", req -> {
            Warehouse.User user = wh.findUserById(req.param("User_ID"));
            String value = user == null ? null : user.defaultSearchStrings.get(req.param("DocType"));
            return StubServer.plain(value == null ? "" : value);
        });

        // Answers after the given seconds; wait() lets other requests run meanwhile.
        router.add("GET idlingResourceTest/{seconds}", req -> {
            long end = System.currentTimeMillis() + req.intParam("seconds") * 1000L;
            for (long left = end - System.currentTimeMillis(); left > 0; left = end - System.currentTimeMillis())
                wh.wait(left);
            return StubServer.plain("OK");
        });
    }
}
