// Stand-in API server (stubs/server): one area's requests. Each area has its own class named
// <Area>Routes in this package; ApiServer finds and registers every such class at start.
package stubs.server;

public interface Routes {
    void register(ApiServer server, Router router);
}
