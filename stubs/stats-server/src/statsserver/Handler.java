// Stand-in statistics server (stubs/stats-server): one endpoint, computing its answer from the request.
package statsserver;

public interface Handler {
    Json handle(Request r);
}
