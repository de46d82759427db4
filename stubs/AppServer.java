// Stand-in for the company's app server (www.vendor.example) and download server (dl.vendor.example),
// which can't be had here. Both names are served over HTTPS on 127.0.0.1:443 with the self-signed
// certificate in stubs/vendor.p12. Start it from the project's root: java stubs/AppServer.java [folder]
// The folder (stubs/ by default) holds drivers.txt, one driver a line:
// mobile no.,IMEI,driver no.,driver name,site no.; and apk/, with APKs named like mdn-2.0.1.apk.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String NO_APK = "ERR no APK\r\n";
    private static Path folder;

    public static void main(String[] args) throws Exception {
        folder = Path.of(args.length > 0 ? args[0] : "stubs");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/vendor.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gcm/regTOKEN5.aspx", AppServer::register);
        server.createContext("/gcm/getEMPINFO.aspx", AppServer::employeeInfo);
        server.createContext("/gcm/chkAppVer.aspx", AppServer::checkVersion);
        server.createContext("/getAPK.aspx", AppServer::getApk);
        server.start();
        System.out.println("AppServer on 127.0.0.1:443, data in " + folder.toAbsolutePath());
    }

    // regTOKEN5: ERR1 unknown mobile no., ERR2 another IMEI, ERR3 a field left empty, else OK0 and the driver
    private static void register(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String[] driver = findDriver(0, form.get("MOB_NO"));
        String answer;
        if (driver == null) {
            answer = "{\"ret_c\":\"ERR1\"}";
        } else if (!driver[1].equals(form.get("IME_NO"))) {
            answer = "{\"ret_c\":\"ERR2\"}";
        } else if (Stream.of("APP_ID", "IME_NO", "TOKEN", "PACKAGE_NAME", "APP_VER", "MOB_NO")
                .anyMatch(f -> form.getOrDefault(f, "").isEmpty())) {
            answer = "{\"ret_c\":\"ERR3\"}";
        } else {
            System.out.println("registered driver " + driver[2] + ": token " + form.get("TOKEN")
                    + ", app version " + form.get("APP_VER"));
            answer = driverJson("OK0", driver);
        }
        send(ex, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // getEMPINFO: the driver with that IMEI, or ERR
    private static void employeeInfo(HttpExchange ex) throws IOException {
        String[] driver = findDriver(1, readForm(ex).get("IME_NO"));
        String answer = driver == null ? "{\"ret_c\":\"ERR\"}" : driverJson("OK", driver);
        send(ex, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // chkAppVer: the newest APK's version as the first line
    private static void checkVersion(HttpExchange ex) throws IOException {
        Path apk = newestApk();
        String answer = apk == null ? NO_APK : version(apk) + "\r\n";
        send(ex, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // getAPK: the newest APK's bytes as an attachment, or a text answer
    private static void getApk(HttpExchange ex) throws IOException {
        Path apk = newestApk();
        if (apk == null) {
            send(ex, "text/plain; charset=utf-8", NO_APK.getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + apk.getFileName());
        send(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk));
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // the driver whose field at index equals value: 0 mobile no., 1 IMEI
    private static String[] findDriver(int index, String value) throws IOException {
        if (value == null || value.isEmpty()) return null;
        for (String line : Files.readAllLines(folder.resolve("drivers.txt"), StandardCharsets.UTF_8)) {
            String[] driver = line.trim().split("\\s*,\\s*");
            if (driver.length == 5 && driver[index].equals(value)) return driver;
        }
        return null;
    }

    private static String driverJson(String retC, String[] driver) {
        return "{\"ret_c\":\"" + retC + "\",\"drv_no\":" + quote(driver[2]) + ",\"drv_na\":" + quote(driver[3])
                + ",\"sit_no\":" + quote(driver[4]) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Path newestApk() throws IOException {
        Path dir = folder.resolve("apk");
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().matches(".*-\\d+(\\.\\d+)*\\.apk"))
                    .max((a, b) -> Arrays.compare(versionNumbers(a), versionNumbers(b))).orElse(null);
        }
    }

    private static String version(Path apk) {
        String name = apk.getFileName().toString();
        return name.substring(name.lastIndexOf('-') + 1, name.length() - ".apk".length());
    }

    private static int[] versionNumbers(Path apk) {
        return Arrays.stream(version(apk).split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
