// Stand-in for the IMO terminology server (raw TCP) the code searches reach, on 127.0.0.1 with its codes in memory.
package stubs.imo;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IMO terminology server that the ICD-10 and CPT search screens reach over raw
 * TCP (app.ui.handlers.SearchIcdTcpClient / SearchCPTTcpClient). Each connection sends one line
 * "search^<max>|...^<text>|ShowFields(<fields>)^<orgId>"; the answer is a 4-byte big-endian
 * length and ASCII JSON {"data":{"items":[...],"page","pagerequested","size","totalsize"}}, then
 * the connection closes. Codes are held in memory; an item answers a request that asks for one of
 * its *_CODE fields when every word of the text is found in its values. Listens on 127.0.0.1.
 */
public class ImoServer {

    public final List<Map<String, String>> items = new CopyOnWriteArrayList<Map<String, String>>();
    public ServerSocket serverSocket;
    public Thread thread;

    /** Adds one item from field/value pairs, e.g. "ICD10CM_CODE", "I10", "title", "Hypertension". */
    public void add(String... fieldsAndValues) {
        Map<String, String> item = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            item.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        items.add(item);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                answer(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "ImoServer");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public void answer(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            byte[] reply = search(in.readLine()).getBytes(StandardCharsets.US_ASCII);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Answers one request line with the JSON text (non-ASCII escaped as \\uXXXX). */
    public String search(String request) throws IOException {
        String[] parts = request.split("\\^", 4);
        int max = Integer.parseInt(parts[1].split("\\|")[0]);
        int cut = parts[2].lastIndexOf("|ShowFields(");
        String[] words = parts[2].substring(0, cut).trim().toLowerCase().split("\\s+");
        List<String> fields = Arrays.asList(parts[2].substring(cut + 12, parts[2].lastIndexOf(')')).split(",\\s*"));
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> item : items) {
            boolean asked = false;
            for (String field : fields) {
                asked |= field.endsWith("_CODE") && item.containsKey(field);
            }
            String text = item.values().toString().toLowerCase();
            for (String word : words) {
                asked &= text.contains(word);
            }
            if (asked) {
                Map<String, String> shown = new LinkedHashMap<String, String>();
                for (String field : fields) {
                    if (item.containsKey(field)) {
                        shown.put(field, item.get(field));
                    }
                }
                found.add(shown);
            }
        }
        List<Map<String, String>> page = found.subList(0, Math.min(max, found.size()));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("items", page);
        data.put("page", "1");
        data.put("pagerequested", "1");
        data.put("size", String.valueOf(page.size()));
        data.put("totalsize", String.valueOf(found.size()));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("data", data);
        return new ObjectMapper().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true).writeValueAsString(result);
    }

    /** A few ICD-10 and CPT codes. */
    public void addSampleCodes() {
        add("title", "High blood pressure", "ICD10CM_CODE", "I10", "ICD10CM_TITLE", "Essential (primary) hypertension");
        add("title", "Type 2 diabetes", "ICD10CM_CODE", "E11.9", "ICD10CM_TITLE", "Type 2 diabetes mellitus without complications",
                "ICD10CM_HCC_MODEL_CAT", "19", "ICD10CM_HCC_COMM_FACTORS", "0.105", "ICD10CM_HCC_INST_FACTORS", "0.166");
        add("title", "Asthma", "ICD10CM_CODE", "J45.909", "ICD10CM_TITLE", "Unspecified asthma, uncomplicated");
        add("title", "Chest pain", "ICD10CM_CODE", "R07.9", "ICD10CM_TITLE", "Chest pain, unspecified");
        add("title", "Office visit, established patient", "CPT_CODE", "99213", "CPT_DESC_SHORT", "Office visit est pt low");
        add("title", "Subsequent hospital care", "CPT_CODE", "99232", "CPT_DESC_SHORT", "Subsequent hospital care moderate");
        add("title", "Total knee replacement", "CPT_CODE", "27447", "CPT_DESC_SHORT", "Total knee arthroplasty");
        add("title", "Annual wellness visit", "HCPCS_CODE", "G0439", "HCPCS_DESC_SHORT", "Annual wellness visit, subsequent");
    }

    /** Starts on the port given (default: a free one) with the sample codes. */
    public static void main(String[] args) throws Exception {
        ImoServer server = new ImoServer();
        server.addSampleCodes();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("IMO stand-in listening on 127.0.0.1:" + port);
        server.thread.join();
    }
}
