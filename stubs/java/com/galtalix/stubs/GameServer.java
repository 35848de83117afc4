package com.galtalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the game's server (a game's server is not rebuilt): a small HTTP server on loopback
 * that speaks what the library's tasks send and read. Package lists, latest versions, the index
 * XML and the games, featured and notifications lists come from the data folder; purchases,
 * feedback, bug reports and scores are kept in memory (and printed), and the package list and the
 * score rankings are computed from them.
 *
 * Run: java stubs/java/com/galtalix/stubs/GameServer.java [port] [data folder]
 */
public class GameServer implements HttpHandler {
    private final HttpServer mServer;
    private final File mData;
    /** Every post received, as "path params", in order. */
    public final List<String> mPosted = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Set<String>> mPurchases = new HashMap<String, Set<String>>();
    private final List<Map<String, String>> mScores = new ArrayList<Map<String, String>>();

    public GameServer(int port, File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        GameServer server = new GameServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        server.start();
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = answer(path, params);
            }
        } catch (Exception e) {
            answer = e.toString();
            status = e instanceof IOException ? 404 : 500;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private String answer(String path, Map<String, String> params) throws Exception {
        String app = params.get("app_package_name");
        if (path.startsWith("/post") || path.equals("/purchasePackage") || path.equals("/addScore")) {
            mPosted.add(path + " " + params);
            System.out.println("posted " + path + " " + params);
        }
        if (path.equals("/getPackages")) {
            Set<String> bought = purchases(params.get("deviceid"));
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file("packages.xml"));
            NodeList packages = doc.getElementsByTagName("package");
            for (int i = 0; i < packages.getLength(); i++) {
                Element pkg = (Element) packages.item(i);
                if (bought.contains(pkg.getElementsByTagName("id").item(0).getTextContent().trim()))
                    pkg.setAttribute("purchased", "true");
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } else if (path.equals("/purchasePackage")) {
            purchases(params.get("deviceid")).add(params.get("package_id"));
        } else if (path.equals("/addScore")) {
            Long.parseLong(params.get("value"));
            mScores.add(params);
        } else if (path.equals("/getScoreByUser")) {
            List<String[]> ranking = rank(app, params.get("category"));
            StringBuilder xml = new StringBuilder("<result>");
            for (int i = 0; i < ranking.size(); i++) {
                if (ranking.get(i)[2].contains("|" + params.get("deviceid") + "|")) {
                    xml.append(score(i + 1, params.get("category"), ranking.get(i)));
                    break;
                }
            }
            return xml.append("<total>").append(ranking.size()).append("</total></result>").toString();
        } else if (path.equals("/getScoresByRange")) {
            List<String[]> ranking = rank(app, params.get("category"));
            StringBuilder xml = new StringBuilder("<result>");
            int to = Math.min(Integer.parseInt(params.get("to")), ranking.size());
            for (int pos = Math.max(Integer.parseInt(params.get("from")), 1); pos <= to; pos++) {
                xml.append(score(pos, params.get("category"), ranking.get(pos - 1)));
            }
            return xml.append("</result>").toString();
        } else if (path.equals("/getLatestVersion")) {
            Properties versions = new Properties();
            InputStream in = new FileInputStream(file("versions.properties"));
            versions.load(in);
            in.close();
            String version = versions.getProperty(app);
            if (version == null)
                throw new IOException("no version for " + app);
            return version;
        } else if (path.equals("/getIndexXML")) {
            return Files.readString(file("index.xml").toPath());
        } else if (!path.startsWith("/post")) {
            return Files.readString(file(new File(path).getName()).toPath());
        }
        return "OK";
    }

    private File file(String name) throws IOException {
        File file = new File(mData, name);
        if (!file.isFile())
            throw new IOException("not found: " + name);
        return file;
    }

    private Set<String> purchases(String deviceId) {
        if (!mPurchases.containsKey(deviceId))
            mPurchases.put(deviceId, new HashSet<String>());
        return mPurchases.get(deviceId);
    }

    /** The nicks of one app's category by the sum of their scores, highest first: nick, sum, |devices|. */
    private List<String[]> rank(String app, String category) {
        Map<String, String[]> byNick = new LinkedHashMap<String, String[]>();
        for (Map<String, String> score : mScores) {
            if (!score.get("app_package_name").equals(app) || !score.get("category").equals(category))
                continue;
            String[] entry = byNick.get(score.get("nick"));
            if (entry == null)
                byNick.put(score.get("nick"), entry = new String[] {score.get("nick"), "0", "|"});
            entry[1] = String.valueOf(Long.parseLong(entry[1]) + Long.parseLong(score.get("value")));
            entry[2] += score.get("deviceid") + "|";
        }
        List<String[]> ranking = new ArrayList<String[]>(byNick.values());
        Collections.sort(ranking, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1]));
            }
        });
        return ranking;
    }

    private static String score(int pos, String category, String[] entry) {
        return "<score><pos>" + pos + "</pos><category>" + escape(category) + "</category><nick>" + escape(entry[0])
                + "</nick><valueLong>" + entry[1] + "</valueLong></score>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
