/*
 * Stub of the book server, a small working replacement: on port 8765 of this machine it serves,
 * from a folder of books (a folder per book id), the book list at /v8/books and each book's files
 * at /<bookId>/<path>, 404 for what it lacks. A book's entry in the list is read from its
 * content.opf: its dc:language and its meta property availability (all when absent).
 */
package bookserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.calbedex.polyglutt.Config;

public class BookServer {

    public static HttpServer start(File books) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(books, path);
            byte[] body = null;
            if (path.equals("/" + Config.kEndpointMetadataForAllBooksPath)) {
                body = bookList(books).getBytes();
            } else if (file.isFile() && !path.contains("..")) {
                body = Files.readAllBytes(file.toPath());
            }
            System.out.println("BookServer: GET " + path + (body == null ? " 404" : " 200"));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String bookList(File books) throws IOException {
        StringJoiner list = new StringJoiner(",", "[", "]");
        File[] folders = books.listFiles((folder, name) -> name.matches("\\d+"));
        Arrays.sort(folders);
        for (File folder : folders) {
            File opf = new File(folder, "content.opf");
            String content = opf.exists() ? Files.readString(opf.toPath()) : "";
            list.add("{\"bookId\":" + folder.getName()
                    + ",\"availability\":\"" + find(content, "<meta property=\"availability\">", "all")
                    + "\",\"language\":\"" + find(content, "<dc:language>", "") + "\"}");
        }
        return list.toString();
    }

    private static String find(String content, String startTag, String otherwise) {
        Matcher matcher = Pattern.compile(Pattern.quote(startTag) + "([^<]*)<").matcher(content);
        return matcher.find() ? matcher.group(1).trim() : otherwise;
    }
}
