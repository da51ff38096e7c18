package com.peldeza.restv1;

import com.peldeza.attributes.AttributeService;
import com.peldeza.attributes.PolicyExecutionException;
import com.peldeza.data.FragmentUserOperations;
import com.peldeza.persistence.domain.User;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.PipelineWarnException;
import com.peldeza.stepsdsl.RefreshFragments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates json representing user data. MVC style view.
 * Each user is rendered from its "FRONTDOOR" generated attributes, as provided by
 * {@link com.peldeza.attributes.AttributeService}. Attribute values that look like
 * json objects are embedded as nested objects. Each user also gets the scim "schemas"
 * and "meta" elements.
 * <p>
 * A list of users is wrapped in a scim ListResponse with "Resources", "schemas"
 * and "totalResults".
 *
 * @see com.peldeza.attributes.AttributeService
 */
@Component
public class SCIMView {
    private static final Logger log = LoggerFactory.getLogger(SCIMView.class);

    /**
     * (?s) lets "." match newlines, so multi-line values count too. "  {\"a\":1}" matches, while
     * "[1]" and "x{" do not.
     */
    public static final String JSON_START = "^(?s)\\s*\\{.*";
    private final AttributeService attributeService;

    private ApplicationSettings applicationSettings;
    private FragmentUserOperations userOperations;

    @Autowired
    public SCIMView(AttributeService attributeService,
                    ApplicationSettings applicationSettings,
                    FragmentUserOperations userOperations) {
        this.attributeService = attributeService;
        this.applicationSettings = applicationSettings;
        this.userOperations = userOperations;
        log.info("constructing SCIMView");
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public void setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }


    /**
     * Generate singular JSON representation of a kelvin User. Create JSON
     * representing a single user from the attributes generated for the user.
     * The required "Resources" fragment is not part of the json structure this
     * method creates.
     *
     * @param u
     *     User
     * @return JSON for this user
     * @throws com.peldeza.attributes.PolicyExecutionException attribute compilation failed.
     */

    public String getUser(User u,List<PipelineWarnException> warnList,HttpServletRequest httpServletRequest) throws PolicyExecutionException {
        JSONObject js = new JSONObject();
        if (u != null) {
            Map<String, Object> attributes = attributeService.getGeneratedObjectAttributesWithExceptions(u,"FRONTDOOR");
            log.debug("attributes collected.");
            if (attributes != null) {
                log.debug("Frontdoor attributes: {}",attributes.size());
                for (String attributeName : attributes.keySet()) {
                    log.debug("Frontdoor attribute vals: {} {}",attributeName,attributes.get(attributeName));

                    if (attributes.get(attributeName) instanceof String) {
                        String input = (String) attributes.get(attributeName);
                        // Only values that look like objects are parsed. A value that starts with
                        // "{" but is not valid JSON makes JSONObject throw, and the whole user
                        // fails.
                        if (input.matches(JSON_START)) {
                            JSONObject innerObj = new JSONObject(input);
                            js.put(attributeName,innerObj);
                        } else {
                            js.put(attributeName,attributes.get(attributeName));
                        }
                    } else {
                        js.put(attributeName,attributes.get(attributeName));
                    }
                } // end for frontdoor attributes

                JSONArray coreUserSchema = new JSONArray(new String[]{"urn:ietf:params:scim:schemas:core:2.0:User"});
                js.put("schemas",coreUserSchema);

                js.put("meta",createMetaMap(u,warnList,httpServletRequest));
            }
            log.debug("thin user is\n{}",js.toString());
            log.debug("user is\n{}",js.toString(2));
            return js.toString(2);
        }
        return js.toString(2);
    }


    private Map<String, String> createMetaMap(User u,List<PipelineWarnException> warnList,HttpServletRequest httpServletRequest) {
        Map<String, String> meta = new HashMap<>();
        meta.put("resourceType","User");
        // "created" and "lastModified" are left out, with a warning logged, when the user lacks
        // them.
        if (u.getCreatedAt() != null) {
            meta.put("created",u.getCreatedAt().toString());
        } else {
            log.warn("created DateTime not found for user {}",u);
        }
        if (u.getLastModifiedDate() != null) {
            meta.put("lastModified",u.getLastModifiedDate().toString());
        } else {
            log.warn("lastModifed DateTime not found for user {}",u);
        }
        if (u.getLastRefreshed() != null) {
            meta.put("lastRefreshed",u.getLastRefreshed().toString());
        }
        if (warnList != null && warnList.size() > 0) {
            // Only the first warning is reported. An empty or null list adds no "warning".
            meta.put("warning",warnList.get(0).getMessage());
        }

        meta.put("location",appendLocation(httpServletRequest,u));
        return meta;
    }


    private String appendLocation(HttpServletRequest request,User user) {
        // On /Users/{id} the request URL already names the user.
        String url = request.getRequestURL().toString().replaceFirst("/*\\s*$","");
        return url.endsWith("/" + user.getId()) ? url : generateLocation(request,user.getId());
    }

    static String generateLocation(HttpServletRequest request,String userid) {
        return request.getRequestURL().toString().replaceFirst("/*\\s*$","") + "/" + userid;
    }

    private String getUsersURL() {
        String baseUrl = applicationSettings.getBaseUrl();
        return doGetUsersURL(baseUrl);
    }

    private String doGetUsersURL(String baseUrl) {
        baseUrl = (baseUrl != null) ? baseUrl.replaceFirst("/*\\s*$","") : "http://localhost:8080";
        return baseUrl + "/api/v1/Users/"; // trailing slashes of baseUrl are stripped; the result ends with "/"
    }

    /**
     * Generate a scim ListResponse json document for the users of the given refresh fragments.
     * See {@link #getUser(com.peldeza.persistence.domain.User, List, HttpServletRequest)}
     * for the JSON document structure of each user.
     *
     * @param refreshFragmentsList
     *     list of refreshed users and their warnings
     * @return JSON ListResponse of the users
     * @throws PolicyExecutionException policy failed for user
     */

    public String getAllRefreshedUsers(List<RefreshFragments> refreshFragmentsList,HttpServletRequest request) throws PolicyExecutionException {

        // Each user is rendered by getUser and parsed back into an object. totalResults is the
        // input size, so an empty list gives "Resources": [] and 0.
        JSONArray jsonArray = new JSONArray();
        for (RefreshFragments refreshFragments : refreshFragmentsList) {
            JSONObject jso = new JSONObject(getUser(refreshFragments.user,refreshFragments.getWarnList(),request));
            jsonArray.put(jso);
        }
        JSONObject listResponse = new JSONObject();
        listResponse.put("Resources",jsonArray);
        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:ListResponse"};
        listResponse.put("schemas",new JSONArray(schemas));
        listResponse.put("totalResults",refreshFragmentsList.size());

        // Written without indentation, unlike the single-user output.
        return listResponse.toString();
    }


    /**
     * Passes null warnings, so no user gets a "warning" in meta.
     */
    public String getAllUsers(List<User> allUsers,HttpServletRequest request) throws PolicyExecutionException {
        return getAllRefreshedUsers(allUsers.stream().map(
                user -> new RefreshFragments(user,null,null)
        ).collect(Collectors.toList()),request);
    }
}
