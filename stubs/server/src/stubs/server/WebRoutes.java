// Stand-in API server (stubs/server): a web page with its links and a file download, for the in-app web pages.
package stubs.server;

/**
 * GET /web/: a page linking to a second page of this server, to a host outside the whitelist and
 * to a download. GET /web/next: the second page. GET /web/download/{name}: a text file sent as an
 * attachment under that name.
 */
public class WebRoutes implements Routes {

    @Override
    public void register(ApiServer server, Router router) {
        router.get("/web", r -> Reply.text(200, "text/html; charset=utf-8", "<html><head><title>Portal</title></head><body>"
                + "<h1>Portal</h1><p><a href=\"/web/next\">Próxima página</a></p>"
                + "<p><a href=\"https://outside.example/\">Página externa</a></p>"
                + "<p><a href=\"/web/download/aviso.txt\">Baixar aviso</a></p></body></html>"));
        router.get("/web/next", r -> Reply.text(200, "text/html; charset=utf-8",
                "<html><head><title>Próxima</title></head><body><p>Segunda página.</p></body></html>"));
        router.get("/web/download/{name}", r -> {
            Reply reply = Reply.text(200, "text/plain; charset=utf-8", "Aviso: " + r.param("name") + "\n");
            reply.headers.put("Content-Disposition", "attachment; filename=\"" + r.param("name") + "\"");
            return reply;
        });
    }
}
