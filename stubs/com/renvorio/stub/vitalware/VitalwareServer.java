// Stand-in for the VitalWare web API that the Sherpa ICD-10 search reaches (sign-in, keyword suggestions, concept
// searches), on 127.0.0.1 with its concepts and ICD-10 codes in memory.
package com.renvorio.stub.vitalware;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvorio.mdcoder.vitalware.model.AuthenticationCredentials;
import com.renvorio.mdcoder.vitalware.model.AuthenticationToken;
import com.renvorio.mdcoder.vitalware.model.Concept;
import com.renvorio.mdcoder.vitalware.model.ConceptSearch;
import com.renvorio.mdcoder.vitalware.model.ConceptSearchResult;
import com.renvorio.mdcoder.vitalware.model.ConceptType;
import com.renvorio.mdcoder.vitalware.model.Meta;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestion;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestionResult;
import com.renvorio.mdcoder.vitalware.model.SelectedConcepts;
import com.renvorio.mdcoder.vitalware.model.SelectedDiagnosisPageset;
import com.renvorio.mdcoder.vitalware.model.SelectedDiagnosisTotal;
import com.renvorio.mdcoder.vitalware.model.SherpaConcept;
import com.renvorio.mdcoder.vitalware.model.SherpaConcepts;
import com.renvorio.mdcoder.vitalware.model.SherpaDiagnosis;
import com.renvorio.mdcoder.vitalware.model.SherpaMessage;
import com.renvorio.mdcoder.vitalware.model.SherpaResults;
import com.renvorio.mdcoder.vitalware.model.SherpaSearchResult;
import com.renvorio.stub.sync.SyncServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the VitalWare web API that com.renvorio.mdcoder.vitalware.VitalwareApiUtil calls, on 127.0.0.1 only;
 * JSON in the shapes of the app's model classes (com.renvorio.mdcoder.vitalware.model), by Jackson. POSTs:
 * - /Authenticate/keycredentials.json: AuthenticationCredentials; for the four VitalWare values a sync seed user's
 *   login reply hands the app, an AuthenticationToken (meta.vwToken, sessionId) and the cookie "ss-id=SESSION".
 * - /json/reply/SherpaSearchSuggestions: SearchSuggestion; the concepts with a word starting with the request's word.
 * - /json/reply/SherpaSearch: ConceptSearch; the ICD-10 codes (rows startRow to endRow) that carry every chosen
 *   concept and every word of the search text, their total, and by type the other concepts they carry.
 * The last two answer only a session's cookie. Else 401 (404 for other paths). Point the app at it:
 * ApiConstants.VITALWARE_SERVER_URL = getUrl(). Start: java com.renvorio.stub.vitalware.VitalwareServer PORT [SEED_JSON]
 */
public class VitalwareServer {
    /** The concepts: id, text, type. */
    public static final String[][] CONCEPTS = {
            {"101", "Chest pain", "Diagnosis"}, {"102", "Hypertension", "Diagnosis"},
            {"103", "Type 2 diabetes mellitus", "Diagnosis"}, {"104", "Pneumonia", "Diagnosis"},
            {"201", "Precordial", "Site"}, {"202", "On breathing", "Context"},
            {"203", "Heart disease", "Complication"}, {"204", "Hyperglycemia", "Complication"}};
    /** The ICD-10 codes: code, code as the app shows it, description, the ids of the concepts it carries. */
    public static final String[][] CODES = {
            {"R079", "R07.9", "Chest pain, unspecified", "101"}, {"R071", "R07.1", "Chest pain on breathing", "101 202"},
            {"R072", "R07.2", "Precordial pain", "101 201"}, {"R0789", "R07.89", "Other chest pain", "101"},
            {"I10", "I10", "Essential (primary) hypertension", "102"},
            {"I119", "I11.9", "Hypertensive heart disease without heart failure", "102 203"},
            {"E119", "E11.9", "Type 2 diabetes mellitus without complications", "103"},
            {"E1165", "E11.65", "Type 2 diabetes mellitus with hyperglycemia", "103 204"},
            {"J189", "J18.9", "Pneumonia, unspecified organism", "104"}};

    /** Each account's cnonce, OAuth token, OAuth verifier and user name. */
    public final List<List<String>> accounts = new ArrayList<List<String>>();
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    public final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    public HttpServer http;
    public ExecutorService executor;

    /** The accounts are the VitalWare values of the sync seed's users (those with all four set). */
    public VitalwareServer(String syncSeedPath) throws IOException {
        for (Object user : (List) mapper.readValue(new File(syncSeedPath), Map.class).get("users")) {
            Map login = (Map) ((Map) user).get("login");
            List<String> account = Arrays.asList((String) login.get("VitalWareCnonce"), (String) login.get("VitalWareOauthToken"),
                    (String) login.get("VitalWareOauthVerifier"), (String) login.get("VitalWareUserName"));
            if (!account.contains(null) && !account.contains("")) {
                accounts.add(account);
            }
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object reply = null;
        int status = 401;
        if (path.equals("/Authenticate/keycredentials.json")) {
            reply = signIn(mapper.readValue(ex.getRequestBody(), AuthenticationCredentials.class), ex);
        } else if (path.equals("/json/reply/SherpaSearchSuggestions")) {
            reply = signedIn(ex) ? suggest(mapper.readValue(ex.getRequestBody(), SearchSuggestion.class)) : null;
        } else if (path.equals("/json/reply/SherpaSearch")) {
            reply = signedIn(ex) ? search(mapper.readValue(ex.getRequestBody(), ConceptSearch.class)) : null;
        } else {
            status = 404;
        }
        SyncServer.send(ex, reply == null ? status : 200, "application/json; charset=utf-8", reply == null ? new byte[0] : mapper.writeValueAsBytes(reply));
    }

    /** A token and a session cookie for an account's four values; null for any other. */
    public AuthenticationToken signIn(AuthenticationCredentials c, HttpExchange ex) {
        if (!accounts.contains(Arrays.asList(c.getCnonce(), c.getOauthToken(), c.getOauthVerifier(), c.getUserName()))) {
            return null;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        ex.getResponseHeaders().add("Set-Cookie", "ss-id=" + session + "; path=/");
        AuthenticationToken token = new AuthenticationToken();
        token.setMeta(new Meta());
        token.getMeta().setVwToken(UUID.randomUUID().toString());
        token.setSessionId(session);
        token.setUserName(c.getUserName());
        return token;
    }

    /** Whether a Cookie header sent carries a session's "ss-id". */
    public boolean signedIn(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList());
        for (String part : String.join(";", cookies).split(";")) {
            if (part.trim().startsWith("ss-id=") && sessions.contains(part.trim().substring(6))) {
                return true;
            }
        }
        return false;
    }

    public SearchSuggestionResult suggest(SearchSuggestion suggestion) {
        String word = suggestion.getWord() == null ? "" : suggestion.getWord().trim().toLowerCase();
        List<Concept> found = new ArrayList<Concept>();
        for (String[] c : CONCEPTS) {
            if (!word.isEmpty() && (" " + c[1].toLowerCase()).contains(" " + word)) {
                Concept concept = new Concept();
                concept.setConcept(c[1]);
                concept.setConceptBaseId(Long.valueOf(c[0]));
                found.add(concept);
            }
        }
        SearchSuggestionResult result = new SearchSuggestionResult();
        result.setRequest(suggestion);
        result.setResult(found);
        return result;
    }

    public ConceptSearchResult search(ConceptSearch search) {
        List<Long> chosen = search.getConceptIdList() == null ? new ArrayList<Long>() : search.getConceptIdList();
        String text = search.getSearch() == null ? "" : search.getSearch().trim().toLowerCase();
        List<SherpaDiagnosis> found = new ArrayList<SherpaDiagnosis>();
        Map<String, Map<Long, SherpaConcept>> others = new LinkedHashMap<String, Map<Long, SherpaConcept>>();
        for (String[] code : CODES) {
            List<Long> ids = new ArrayList<Long>();
            String words = code[2].toLowerCase();
            for (String id : code[3].split(" ")) {
                ids.add(Long.valueOf(id));
                words += " " + concept(id)[1].toLowerCase();
            }
            boolean match = ids.containsAll(chosen);
            for (String word : text.split("\\s+")) {
                match &= words.contains(word);
            }
            if (!match) {
                continue;
            }
            SherpaDiagnosis diagnosis = new SherpaDiagnosis();
            diagnosis.setKey(code[0]);
            diagnosis.setCode(code[0]);
            diagnosis.setCodeAlt(code[1]);
            diagnosis.setDesc(code[2]);
            found.add(diagnosis);
            for (Long id : ids) {
                if (!chosen.contains(id)) {
                    String[] c = concept(id.toString());
                    SherpaConcept concept = others.computeIfAbsent(c[2], k -> new LinkedHashMap<Long, SherpaConcept>())
                            .computeIfAbsent(id, k -> new SherpaConcept());
                    concept.setKey(id);
                    concept.setDesc(c[1]);
                    concept.setCount(concept.getCount() == null ? 1L : concept.getCount() + 1);
                }
            }
        }
        List<ConceptType> types = new ArrayList<ConceptType>();
        for (Map.Entry<String, Map<Long, SherpaConcept>> e : others.entrySet()) {
            ConceptType type = new ConceptType();
            type.setType(e.getKey());
            type.setTypeID((long) types.size() + 1);
            type.setCount((long) e.getValue().size());
            type.setConcepts(new SherpaConcepts());
            type.getConcepts().setConcept(new ArrayList<SherpaConcept>(e.getValue().values()));
            types.add(type);
        }
        int from = search.getStartRow() == null ? 0 : (int) Math.min(Math.max(search.getStartRow() - 1, 0), found.size());
        int to = search.getEndRow() == null ? found.size() : (int) Math.max(Math.min(search.getEndRow(), found.size()), from);
        SherpaResults results = new SherpaResults();
        results.setSelectedConcepts(new SelectedConcepts());
        results.getSelectedConcepts().setConceptType(types);
        results.setSelectedDiagnosisPageset(new SelectedDiagnosisPageset());
        results.getSelectedDiagnosisPageset().setDiagnosis(new ArrayList<SherpaDiagnosis>(found.subList(from, to)));
        results.setSelectedDiagnosisTotal(new SelectedDiagnosisTotal());
        results.getSelectedDiagnosisTotal().setCount((long) found.size());
        SherpaMessage message = new SherpaMessage();
        message.setMessage("Search executed succesfully");
        ConceptSearchResult result = new ConceptSearchResult();
        result.setRequest(search);
        result.setResult(new SherpaSearchResult());
        result.getResult().setMessages(Collections.singletonList(message));
        result.getResult().setResults(results);
        return result;
    }

    /** The concept of that id: id, text, type. */
    public static String[] concept(String id) {
        return Arrays.stream(CONCEPTS).filter(c -> c[0].equals(id)).findFirst().get();
    }

    /** Starts on the port given (default: a free one) with the accounts of the sync seed given (default: the stand-in's). */
    public static void main(String[] args) throws Exception {
        VitalwareServer server = new VitalwareServer(args.length > 1 ? args[1] : SyncServer.DEFAULT_SEED);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("VitalWare stand-in: " + server.getUrl());
    }
}
