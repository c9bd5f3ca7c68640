package cz.dalrivan.skladovyterminal.stubserver;

/**
 * A group of routes (one class per group, listed in StubServer.GROUPS).
 */
public interface RouteGroup {
    void register(Router router, Warehouse warehouse);
}
