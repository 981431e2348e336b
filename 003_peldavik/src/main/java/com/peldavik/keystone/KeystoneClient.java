/*
 * Talks to a Keystone identity service over its v3 HTTP API through a shared Jetty HttpClient. A
 * token obtained with the admin credentials is cached in authToken. sendWithToken attaches that
 * token to each request and retries once with a refreshed token after a 401 or a failed send. The
 * list and resolve methods build GET requests, require status 200 and hand the JSON body to static
 * parsers, which turn it into ID-to-name maps, name lists, user objects or flattened credentials.
 * verifyPassword checks another user's password by requesting a token of its own, and most
 * failures reach callers as IOException.
 */
package com.peldavik.keystone;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class KeystoneClient {
    // Number of entries requested per page by list requests.
    private static final IntegerConstant LIST_ENTRY_LIMIT = new IntegerConstant("s3.keystone.list_entry_limit", 1000);

    private static final String AUTH_TOKENS_PATH = "v3/auth/tokens";
    private static final String CREDENTIALS_PATH = "v3/credentials";
    private static final String DOMAINS_PATH = "v3/domains";
    /**
     * The first %s takes the domain ID and the second the user ID, in the order getDomainRoleNames
     * passes them to String.format.
     */
    private static final String DOMAIN_USER_ROLES_PATH = "v3/domains/%s/users/%s/roles";
    private static final String PROJECTS_PATH = "v3/projects";
    /**
     * The first %s takes the project ID and the second the user ID; getProjectRoleNames fills them
     * in that order.
     */
    private static final String PROJECT_USER_ROLES_PATH = "v3/projects/%s/users/%s/roles";
    private static final String USERS_PATH = "v3/users";
    /**
     * The single %s takes the user ID whose group memberships are listed.
     */
    private static final String USER_GROUPS_PATH = "v3/users/%s/groups";
    // Carries the auth token on authenticated requests.
    private static final String AUTH_TOKEN_HEADER = "X-Auth-Token";
    // This header contains the auth token.
    private static final String SUBJECT_TOKEN_HEADER = "X-Subject-Token";

    /**
     * Sent with LIST_ENTRY_LIMIT on every GET in this class except testConnection and
     * getProjectRoleNames.
     */
    private static final String PER_PAGE_PARAM = "per_page";
    private static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Keys of the JSON request and response bodies. ACCESS_FIELD and SECRET_FIELD are looked up
     * inside each credential's decoded blob and then copied onto the credential itself.
     */
    private static final String ACCESS_FIELD = "access";
    private static final String AUTH_FIELD = "auth";
    private static final String BLOB_FIELD = "blob";
    private static final String CREDENTIALS_FIELD = "credentials";
    private static final String DEFAULT_PROJECT_ID_FIELD = "default_project_id";
    private static final String DOMAIN_ID_FIELD = "domain_id";
    private static final String DOMAINS_FIELD = "domains";
    private static final String EMAIL_FIELD = "email";
    private static final String ENABLED_FIELD = "enabled";
    private static final String GROUPS_FIELD = "groups";
    private static final String ID_FIELD = "id";
    private static final String IDENTITY_FIELD = "identity";
    private static final String METHODS_FIELD = "methods";
    private static final String NAME_FIELD = "name";
    /**
     * Used at two levels of the auth body: as the key of the method object, and as the key of the
     * user's password value inside it.
     */
    private static final String PASSWORD_FIELD = "password";
    private static final String PROJECT_FIELD = "project";
    private static final String PROJECTS_FIELD = "projects";
    private static final String ROLES_FIELD = "roles";
    private static final String SECRET_FIELD = "secret";
    private static final String SCOPE_FIELD = "scope";
    private static final String USER_FIELD = "user";
    private static final String USERS_FIELD = "users";

    /* When an error occurs during parsing of Keystone API responses, the content
     * is also stored in the logs for debug purposes. To limit logging we limit the length
     * of the content if it exceeds a certain value */
    private static final int MAX_LOGGED_VALUE_LENGTH = 50;

    private final HttpClient httpClient;
    private final String baseUrl;
    private final String adminUsername;
    private final String adminPassword;
    private final String scopeProject; // Used to request auth token without having to pass a project to "requestAuthToken"
    /**
     * Cached admin token; null until the first authenticated request. It is read and replaced only
     * inside the synchronized getValidToken, so all access shares that lock.
     */
    private String authToken;

    /**
     * No request is sent here; the first token is fetched lazily by the first sendWithToken call.
     * A missing scope project only logs a warning and does not stop construction.
     */
    public KeystoneClient(HttpClient httpClient, String url, String adminUsername, String adminPassword, String scopeProject, boolean disableHttpSupport) {
        this.httpClient = httpClient;
        this.baseUrl = buildBaseUrl(url, disableHttpSupport);
        this.adminUsername = adminUsername;
        this.scopeProject = scopeProject;
        this.adminPassword = adminPassword;

        if (Strings.isNullOrEmpty(scopeProject)) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "The keystone client is missing a scope project. "
                    + "Auth token creation will fail if there is no default project specified for the admin user (%s).", adminUsername);
        }
    }

    public boolean hasScopeProject() {
        return !Strings.isNullOrEmpty(scopeProject);
    }

    /**
     * Lists the normalised base URL, the admin user and, when set, the scope project; the admin
     * password is left out.
     */
    public String getConfiguration() {
        StringBuilder builder = new StringBuilder();
        builder.append("url: " + this.baseUrl + "\n");
        builder.append("user: " + this.adminUsername + "\n");
        if (hasScopeProject()) {
            builder.append("scopeProject: " + this.scopeProject + "\n");
        }
        return builder.toString();
    }

    /**
     * Plain GET on the base URL without any token. Both 200 and 300 count as reachable; any other
     * status is logged and thrown, and Jetty's send exceptions are wrapped in IOException.
     */
    public void testConnection() throws IOException {
        try {
            ContentResponse response = httpClient.newRequest(baseUrl)
                    .method(HttpMethod.GET)
                    .send();
            if (response.getStatus() != HttpStatus.OK_200 && response.getStatus() != HttpStatus.MULTIPLE_CHOICES_300) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", baseUrl, response.getStatus());
                throw new IOException("Connection failed. Status code: " + response.getStatus());
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Connection failed: " + ex, ex);
        }
    }

    /**
     * Issues several requests: the user list, then all projects and all domains used to resolve
     * names, then one group request per returned user. A failed project or domain lookup fails the
     * whole call.
     */
    public Map<String, KeystoneUser> listUsers() throws IOException {
        String url = baseUrl + USERS_PATH;
        try {
            ContentResponse response = sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get())));
                switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    // Arguments are evaluated left to right, so the user body is read before
                    // listProjects(null) fetches projects from every domain and listDomains runs.
                    // parseUsers drops users whose domain is not in that domain map.
                    Map<String, KeystoneUser> users = parseUsers(response.getContentAsString(), listProjects(null), listDomains());
                    for (String userId : users.keySet()) {
                        try {
                            // parseUsers returns a mutable HashMap, so the group list can be
                            // attached in place. If a group fetch fails, the user is kept and its
                            // groups field stays null.
                            users.get(userId).groups = getUserGroups(userId);
                        } catch (IOException ex) {
                            Logging.logMessage(Logging.LEVEL_INFO, this, "Couldn't fetch groups for user %s", userId);
                        }
                    }
                    return users;
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get users");
                }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get users: " + ex, ex);
        }
    }

    /**
     * Returns the distinct, non-empty group names in response order, or an immutable empty list
     * when the body has no groups.
     */
    public List getUserGroups(String userId) throws IOException {
        String url = baseUrl + String.format(USER_GROUPS_PATH, userId);
        try {
            ContentResponse response = sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get())));
                switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    return parseNames(response.getContentAsString(), GROUPS_FIELD);
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get groups for user " + userId);
                }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get user groups: " + ex, ex);
        }
    }

    /**
     * Returns a map from domain ID to domain name, built by parseDomains; it is immutable and
     * empty when no domains come back.
     */
    public Map listDomains() throws IOException {
        String url = baseUrl + DOMAINS_PATH;
        try {
            ContentResponse response = sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get())));

            switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    return parseDomains(response.getContentAsString());
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get domains");
            }
        }
        catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get domains: " + ex, ex);
        }
    }

    /**
     * Returns only credentials whose blob decodes to a non-empty access and secret; see
     * parseCredentials for how entries are flattened.
     */
    public List listCredentials() throws IOException {
        String url = baseUrl + CREDENTIALS_PATH;
        try {
            ContentResponse response =  sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get())));
                switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    return parseCredentials(response.getContentAsString());
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get credentials");
                }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get credentials: " + ex, ex);
        }
    }

    public Collection getUserRoleNames(String userId) throws IOException {
        // The assert only runs when the JVM has assertions enabled.
        assert hasScopeProject() : "No scope project configured.";
        return getProjectRoleNames(userId, scopeProject);
    }

    /**
     * Unlike the other GETs, this sends neither per_page nor a Content-Type header. Role names are
     * collected into a set, so duplicate names collapse into one entry.
     */
    Set getProjectRoleNames(String userId, String projectId) throws IOException {
        String url = baseUrl + String.format(PROJECT_USER_ROLES_PATH, projectId, userId);
        try {
            ContentResponse response =  sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE));
                switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    return parseRoleNames(response.getContentAsString());
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get role names for user " + userId + "@" + projectId);
                }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get role names: " + ex, ex);
        }
    }

    /**
     * Domain-level counterpart of getProjectRoleNames. It uses the same status handling and the
     * same parseRoleNames, but the path holds the domain ID.
     */
    public Set getDomainRoleNames(String userId, String domainId) throws IOException {
        String url = baseUrl + String.format(DOMAIN_USER_ROLES_PATH, domainId, userId);
        try {
            ContentResponse response =  sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get())));
                switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    return parseRoleNames(response.getContentAsString());
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get role names for user " + userId + "@" + domainId);
                }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get role names: " + ex, ex);
        }
    }

    /**
     * Returns a map from project ID to project name. A null or empty domainId adds no domain
     * filter, which is how listUsers gets projects across all domains.
     */
    public Map listProjects(String domainId) throws IOException {
        String url = baseUrl + PROJECTS_PATH;
        try {
            Request request = httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()));
            if (!Strings.isNullOrEmpty(domainId)) {
                request = request.param(DOMAIN_ID_FIELD, domainId);
            }
            ContentResponse response =  sendWithToken(request);

            switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    return parseProjects(response.getContentAsString());
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not get projects");
            }
        }
        catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not get projects: " + ex, ex);
        }
    }

    public String resolveUserId(String username, String domainId) throws IOException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "Username parameter missing.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(domainId), "Domain ID parameter missing.");

        /* Users are filtered by domain_id and name via query parameters, so we don't need to loop
         * through all users in order to find one with the required name. The name is not lowercased,
         * so exact matches still work; the resulting user names are compared case-insensitively.
         */
        String url = baseUrl + USERS_PATH;
        // Keystone filters by name and domain, so the loop below normally sees only a few
        // candidates. A 200 response with no match throws its own "No user" IOException, separate
        // from a bad status.
        try {
            ContentResponse response =  sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()))
                    .param(DOMAIN_ID_FIELD, domainId)
                    .param(NAME_FIELD, username));

            switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    Map<String, String> usersFromResponse = parseIdToNameMap(response.getContentAsString(), USERS_FIELD);
                    for (Map.Entry<String, String> entry: usersFromResponse.entrySet()) {
                        // Returns the first entry with a non-empty ID whose name matches ignoring
                        // case. Example: username "Alice" and a response mapping u1 to "alice"
                        // returns "u1". The map is a HashMap, so if several entries match, which
                        // one wins is not fixed.
                        if (!Strings.isNullOrEmpty(entry.getKey()) && username.equalsIgnoreCase(entry.getValue())) {
                            return entry.getKey();
                        }
                    }
                    throw new IOException("No user with name '" + username + "' in domain with ID '" + domainId + "'");
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not resolve username " + username + "@" + domainId);
            }
        }
        catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not resolve username: " + ex, ex);
        }
    }

    /**
     * Resolves a domain name to its ID with the same filter-then-compare approach as
     * resolveUserId: non-empty ID, name matched ignoring case.
     */
    public String resolveDomainId(String domainName) throws IOException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(domainName), "Domain name parameter missing.");

        String url = baseUrl + DOMAINS_PATH;
        try {
            ContentResponse response =  sendWithToken(httpClient.newRequest(url)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .param(PER_PAGE_PARAM, Integer.toString(LIST_ENTRY_LIMIT.get()))
                    .param(NAME_FIELD, domainName));

            switch (response.getStatus()) {
                case HttpStatus.OK_200:
                    Map<String, String> domainsFromResponse = parseIdToNameMap(response.getContentAsString(), DOMAINS_FIELD);
                    for (Map.Entry<String, String> entry: domainsFromResponse.entrySet()) {
                        if (!Strings.isNullOrEmpty(entry.getKey()) && domainName.equalsIgnoreCase(entry.getValue())) {
                            return entry.getKey();
                        }
                    }
                    throw new IOException("No domain with name '" + domainName + "'");
                default:
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Request to URL %s failed with Status Code %d", url, response.getStatus());
                    throw new IOException("Could not resolve domain name " + domainName);
            }
        }
        catch (InterruptedException | TimeoutException | ExecutionException ex) {
            throw new IOException("Could not resolve domain name: " + ex, ex);
        }
    }

    /**
     * Checks the provided username/password combination against Keystone.
     * To do this, this method tries to obtain an auth token for the provided user.
     * @throws AccessDeniedException If the check fails or username and password don't match.
     */
    public void verifyPassword(String username, String password) throws AccessDeniedException {
        final String url = baseUrl + AUTH_TOKENS_PATH;
        try {
            // Sent directly rather than through sendWithToken, so the cached admin token is
            // neither used nor refreshed. No scope is requested. buildAuthRequestBody puts the
            // username into the user's id field, so this check only matches when a user ID is
            // passed.
            final ContentResponse response = httpClient.newRequest(url)
                    .method(HttpMethod.POST)
                    .content(new StringContentProvider(buildAuthRequestBody(username, null, password)))
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .send();
            // Both 200 and 201 count as a successful login; every other status is turned into
            // AccessDeniedException.
            switch (response.getStatus()) {
                case HttpStatus.OK_200:
                case HttpStatus.CREATED_201:
                    break;
                default:
                    throw new AccessDeniedException("Authentication failed. Status Code: " + response.getStatus());
            }
        } catch (AccessDeniedException ex) {
            throw ex;
        } catch (Exception ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof HttpResponseException
                    && ((HttpResponseException) cause).getResponse().getStatus() == 401) {
                        throw new AccessDeniedException("Invalid username or password.");
                    }
            Logging.logMessage(Logging.LEVEL_WARN, this, "Failed to check username and password via URL %s due to connection error: %s",
                    url, ex.getMessage());
            throw new AccessDeniedException("Failed to check username and password. Check server logs for details.");
        }
    }

    /**
     * Keeps only the name values of the ID-to-name map in a HashSet, so two roles with the same
     * name count once.
     */
    static Set parseRoleNames(String responseText) throws IOException {
        return Sets.newHashSet(parseIdToNameMap(responseText, ROLES_FIELD).values());
    }
    
    /**
     * Each user needs a non-empty id, name and domain_id, and a domain_id whose name is in the
     * domains map; otherwise the user is skipped silently. The result is keyed by user ID, so a
     * repeated ID overwrites the earlier entry.
     */
    static Map parseUsers(String responseText, Map projects, Map domains) throws IOException {
        List userList = (List<Map>) parseJson(responseText).getOrDefault(USERS_FIELD, ImmutableList.of());
        Map usersFromResponse = Maps.newHashMap();
        for (Map m : (List<Map>) userList) {
            String id = (String) m.get(ID_FIELD);
            if (Strings.isNullOrEmpty(id)) {
                continue;
            }
            String userName = (String) m.get(NAME_FIELD);
            if (Strings.isNullOrEmpty(userName)) {
                continue;
            }
            String domainId = (String) m.get(DOMAIN_ID_FIELD);
            if (Strings.isNullOrEmpty(domainId)) {
                continue;
            }
            String domainName = (String) domains.get(domainId);
            if (Strings.isNullOrEmpty(domainName)) {
                continue;
            }
            String email = (String) m.get(EMAIL_FIELD);
            // The default project name stays "" when no projects map is given, the user has no
            // default project, or the ID is not among the listed projects.
            String defaultProjectName = "";
            String defaultProjectId = (String) m.get(DEFAULT_PROJECT_ID_FIELD);
            if (projects != null && !Strings.isNullOrEmpty(defaultProjectId)) {
                defaultProjectName = (String) projects.getOrDefault(defaultProjectId, defaultProjectName);
            }
            boolean enabled = true;
            // When the field is present, its value goes through String.valueOf and then
            // parseBoolean. So boolean true or the string "true" in any case gives true, while
            // anything else, including null or 1, gives false.
            if (m.containsKey(ENABLED_FIELD)) {
                // Users without this field count as enabled.
                enabled = Boolean.parseBoolean(String.valueOf(m.get(ENABLED_FIELD)));
            }
            KeystoneUser user = new KeystoneUser(id, userName, defaultProjectId, defaultProjectName, domainId, domainName, email, enabled);
            usersFromResponse.put(user.id, user);
        }
        return usersFromResponse;
    }

    static Map parseProjects(String responseText) throws IOException {
        return parseIdToNameMap(responseText, PROJECTS_FIELD);
    }

    static Map parseDomains(String responseText) throws IOException {
        return parseIdToNameMap(responseText, DOMAINS_FIELD);
    }

    /**
     * Skips empty names and any name already collected, keeping first-seen order. Example: entries
     * named a, b, a give [a, b].
     */
    private static List parseNames(String responseText, String fieldName) throws IOException {
        List<Map> entries = (List<Map>) parseJson(responseText).getOrDefault(fieldName, ImmutableList.of());
        if (entries.isEmpty()) {
            return ImmutableList.of();
        }
        List<String> names = Lists.newArrayList();
        for (Map m : entries) {
            String name = (String) m.get(NAME_FIELD);
            if (Strings.isNullOrEmpty(name) || names.contains(name)) {
                continue;
            }
            names.add(name);
        }
        return names;
    }

    /**
     * Maps the ID of each entry to its name. The ID is used as key since names are not unique
     * across domains.
     */
    private static Map parseIdToNameMap(String responseText, String fieldName) throws IOException {
        // Entries without id or name are still put, with null as the key or value. A later entry
        // with the same ID replaces the earlier one, and an empty or missing list gives an
        // immutable empty map.
        List<Map> entries = (List<Map>) parseJson(responseText).getOrDefault(fieldName, ImmutableList.of());
        if (entries.isEmpty()) {
            return ImmutableMap.of();
        }
        Map<String, String> idToName = Maps.newHashMap();
        for (Map m : entries) {
            idToName.put((String) m.get(ID_FIELD), (String) m.get(NAME_FIELD));
        }
        return idToName;
    }

    /**
     * Edits the parsed list in place through its iterator. Each kept credential loses its blob
     * string and gains the access and secret values decoded from it.
     */
    static List parseCredentials(String responseText) throws IOException {
        List<Map> entries = (List<Map>) parseJson(responseText).getOrDefault(CREDENTIALS_FIELD, ImmutableList.of());
        Iterator<Map> it = entries.iterator();
        while (it.hasNext()) {
            Map m = it.next();
            // Flatten blob field for each credential.
            String jsonBlob = (String) m.remove(BLOB_FIELD);
            // A credential with no blob is removed from the result rather than failing the whole
            // list.
            if (Strings.isNullOrEmpty(jsonBlob)) {
                it.remove();
                continue;
            }
            try {
                JsonSource data = new JsonSource(jsonBlob);
                Map blob = (Map) JsonCodec.parse(data);
                // Both values must be non-empty; a blob that decodes but lacks either one is
                // dropped.
                if (Strings.isNullOrEmpty((String) blob.get(ACCESS_FIELD))
                        || Strings.isNullOrEmpty((String) blob.get(SECRET_FIELD))) {
                            it.remove();
                            continue;
                        }
                m.put(ACCESS_FIELD, (String) blob.get(ACCESS_FIELD));
                m.put(SECRET_FIELD, (String) blob.get(SECRET_FIELD));
            } catch (JsonParseException ex) {
                // The blob holds access key and secret, so its content is not logged.
                Logging.logMessage(Logging.LEVEL_INFO, responseText, "Could not deserialize access key credentials blob: %s", ex);
                it.remove();
            }
        }
        return entries;
    }

    // Every request to Keystone must have a valid auth token included in the request header
    // to be successful; otherwise a HTTP 401 response code is received.
    // Requesting an auth token (through /auth/tokens) never requires an auth token.

    /**
     * This method sends the given request after adding an auth token to the request header. If the response code
     * is 401 or sending fails, we refresh the token and send again.
     * The response of the last attempt is returned as is.
     */
    private ContentResponse sendWithToken(Request request) throws IOException, InterruptedException, TimeoutException, ExecutionException {
        // Passing null never matches a cached token, so this only requests a token when none is
        // cached yet.
        String token = getValidToken(null);
        ContentResponse response = null;
        // Only ExecutionException is swallowed, leaving response null so the retry path runs.
        // InterruptedException and TimeoutException propagate at once.
        try {
            response = request.header(AUTH_TOKEN_HEADER, token).send();
        } catch (ExecutionException ex) {
            // Token may have expired, so we ignore this exception for now.
        }
        // Any status other than 401, including errors, is returned for the caller's own status
        // switch.
        if (response != null && response.getStatus() != 401) {
            return response;
        }

        // Refresh token, retry.
        return request.header(AUTH_TOKEN_HEADER, null).header(AUTH_TOKEN_HEADER, getValidToken(token)).send();
    }

    /**
     * This method tries to retrieve a valid token. It is synchronized since it is called from
     * different locations in the client. It will ignore the given token if it has already been updated.
     */
    private synchronized String getValidToken(String token) throws IOException {
        if (Strings.isNullOrEmpty(this.authToken) || this.authToken.equals(token)) {
            this.authToken = requestAuthToken();
        }
        return this.authToken;
    }

    /**
     * Retrieves an auth token from Keystone using the admin credentials provided on client creation.
     * @return token
     * @throws IOException If something goes wrong when retrieving the auth token.
     */
    String requestAuthToken() throws IOException {
        String url = baseUrl + AUTH_TOKENS_PATH;
        try {
            ContentResponse response = httpClient.newRequest(url)
                    .method(HttpMethod.POST)
                    .content(new StringContentProvider(buildAuthRequestBody(adminUsername, scopeProject, adminPassword)))
                    .header(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE)
                    .header(HttpHeader.ACCEPT, JSON_CONTENT_TYPE)
                    .send();
            switch (response.getStatus()) {
                case HttpStatus.OK_200:
                case HttpStatus.CREATED_201:
                    return response.getHeaders().get(SUBJECT_TOKEN_HEADER);
                default:
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Request to URL %s failed with Status Code: %d", url, response.getStatus());
                    throw new IOException("Retrieving a valid authentication token failed: " + response.getStatus());
            }
        } catch (InterruptedException | TimeoutException | ExecutionException | IOException ex) {
            throw new IOException("Could not get authentication token: " + ex, ex);
        }
    }

    /**
     * Builds
     * {"auth":{"identity":{"methods":["password"],"password":{"user":{"id":username,"password":third
     * argument}}}}}. It adds "scope":{"project":{"id":scopeProjectId}} only when a scope ID is
     * given.
     */
    private static String buildAuthRequestBody(String username, String scopeProjectId, String token) throws IOException {
        Map<String, Object> authenticationPart = Maps.newHashMap();
        Map<String, Object> identityPart = Maps.newHashMap();
        Map<String, Object> methodPasswordPart = Maps.newHashMap();


        Map<String, Object> userPart = Maps.newHashMap();
        userPart.put(ID_FIELD, username);
        userPart.put(PASSWORD_FIELD, token);

        methodPasswordPart.put(USER_FIELD, userPart);

        identityPart.put(METHODS_FIELD, Lists.newArrayList("password"));
        identityPart.put(PASSWORD_FIELD, methodPasswordPart);

        authenticationPart.put(IDENTITY_FIELD, identityPart);
        if (!Strings.isNullOrEmpty(scopeProjectId)) {
            authenticationPart.put(SCOPE_FIELD, ImmutableMap.of(PROJECT_FIELD, ImmutableMap.of(ID_FIELD, scopeProjectId)));
        }

        try {
            return JsonCodec.encode(ImmutableMap.of(AUTH_FIELD, authenticationPart));
        } catch (JsonParseException ex) {
            throw new IOException("Error building request content: " + ex, ex);
        }
    }

    /**
     * The given URL may already start with 'http://' or 'https://',
     * so the scheme is only prepended if it is not already there.
     */
    private static String buildBaseUrl(String keystoneUrl, boolean disableHttpSupport) {

        String url = "";
        if (!keystoneUrl.toLowerCase().startsWith("http://") && !keystoneUrl.toLowerCase().startsWith("https://")) {
            url += disableHttpSupport? "https://" : "http://";
        }
        url += keystoneUrl;
        // The trailing slash is needed because every path constant is appended without a leading
        // slash.
        if (!keystoneUrl.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    /**
     * A body whose top level is not a JSON object fails the Map cast and is reported as
     * IOException along with the shortened content.
     */
    private static Map parseJson(String content) throws IOException {
        try {
            final JsonSource data = new JsonSource(content);
            return (Map) JsonCodec.parse(data);
        } catch (ClassCastException | JsonParseException ex) {
            throw new IOException("Error parsing content string " + abbreviateForLog(content)
                    + ": " + ex, ex);
        }
    }

    /**
     * Example: a 60-character body is logged as its first 50 characters followed by "..." in
     * quotes. Null prints as 'null' through string concatenation, and an empty string prints as
     * ''.
     */
    private static String abbreviateForLog(final String s) {
        if (Strings.isNullOrEmpty(s)) {
            return "'" + s + "'";
        }
        else if (s.length() <= MAX_LOGGED_VALUE_LENGTH) {
            return "'" + s + "'";
        }
        else {
            return "'" + s.substring(0, MAX_LOGGED_VALUE_LENGTH) + "...'";
        }
    }
}
