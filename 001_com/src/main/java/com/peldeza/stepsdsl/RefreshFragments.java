/*
 * Brings every fragment of one user up to date by fetching it again from its recorded location and
 * replacing the entry in the user's fragment map. doStep hands the map to doStream, which runs
 * buildUserFragmentWarnings for every key in parallel on the supplied ForkJoinPool and merges the
 * results back. Failures of the caught kinds become PipelineWarnException entries in warnList
 * instead of exceptions. Callers read them through getWarnList, getWarningCount or logWarnings.
 * The constructing thread's logging context is captured once and reapplied on each worker thread.
 */
package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.User;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RefreshFragments  extends PipelineStep {
    private static final Logger log = LoggerFactory.getLogger(RefreshFragments.class);
    /**
     * Must be non-null before doStep runs on a non-empty map, or fetchResults throws
     * IllegalArgumentException.
     */
    private       ForkJoinPool forkJoinPool;
    private final Map<String,String>                    MDCmap;
    private final List<PipelineWarnException> warnList;

    public RefreshFragments(User user,ScimClient scimClient,ForkJoinPool forkJoinPool) {
        super();
        this.forkJoinPool = forkJoinPool;
        // user and scimClient are fields not declared in this class; they are set here before any
        // step method reads them.
        this.user = user;
        this.scimClient = scimClient;
        warnList = new ArrayList<>();
        // Captured on the constructing thread because parallel-stream workers do not carry its
        // MDC; it may be null when no context was set, which initMDC allows for.
        MDCmap = MDC.getCopyOfContextMap();
    }
    /**
     * Returns the live list, not a copy, so callers see later warnings and any change they make
     * affects getWarningCount.
     */
    public List<PipelineWarnException> getWarnList() {
        return this.warnList;
    }

    /**
     * A null fragment map leaves the user untouched and adds no warnings.
     */
    public void doStep(){
        Map<String,UserFragment> fragmentMap = user.getFragment();
        if (fragmentMap != null){
            doStream(fragmentMap);
        }
    }

    /**
     * fetch attached fragments from their various endpoints.  fetched fragments are built
     * into {@link UserFragment} and attached to the master user object and are wrapped with any
     * error conditions in a {@link UserFragmentWarnings}.
     *
     * @param fragmentMap map of current known fragments for this user - existing fragments will be updated to the latest version available if this method can make a connection.
     */

    void doStream(Map<String, UserFragment> fragmentMap){
        // An empty map is skipped, so no pool work is submitted.
        if (fragmentMap.size() > 0) {
            try {
                Map<String, UserFragmentWarnings> fragmentWarnings = fetchResults(fragmentMap);
                for (String instanceName : fragmentWarnings.keySet()) {
                    // A fragment is replaced only when a new one was built, so a failed fetch
                    // keeps the old one: for keys a and b where only b lacks a location, a is
                    // replaced and b stays.
                    if (instanceName != null && fragmentWarnings.get(instanceName).getUserFragment() != null) {
                        fragmentMap.put(instanceName, fragmentWarnings.get(instanceName).getUserFragment());
                    }
                }
                // Concatenates the per-fragment warning lists into one, starting from a fresh
                // list, before appending them to warnList.
                warnList.addAll(fragmentWarnings.values().stream().map(UserFragmentWarnings::getWarnList).reduce(new ArrayList<>(), (list1, list2) -> {
                    list1.addAll(list2);
                    return list1;
                }));
            } catch (ExecutionException e) {
                // The whole task failed before the merge loop, so no fragment in the map is
                // replaced.
                warnList.add(new PipelineWarnException("Refresh of " + user.toStringShort() + " was aborted.  User was not refreshed."));
            } catch (InterruptedException e) {
                warnList.add(new PipelineWarnException("Refresh of " + user.toStringShort() + " was interrupted.  User was not refreshed."));
            }
        }
    }



    private Map<String,UserFragmentWarnings> fetchResults(Map<String,UserFragment> fragmentMap) throws ExecutionException, InterruptedException {

        Map<String,UserFragmentWarnings> wresult = null;
        long start = System.nanoTime();
        final Set<String> fragmentKeys = fragmentMap.keySet();
        // A snapshot of the keys, so the parallel stream does not iterate the live key set that
        // doStream later writes to.
        List<String> fragmentKeysList = new ArrayList<>(fragmentKeys);
        if (forkJoinPool == null) throw new IllegalArgumentException("ForkJoinPool cannot be null");
        if (fragmentKeysList.size() > 0) {
            // The parallel stream starts inside a task of this pool, so its work runs on this pool
            // rather than the common pool. Results are keyed by instance name; the collector
            // throws on a duplicate key, which get reports as ExecutionException.
            ForkJoinTask<Map<String, UserFragmentWarnings>> submit = forkJoinPool.submit(() -> fragmentKeysList.parallelStream()
                                                                                                                .map(this::initMDC)
                                                                                                                .map(this::buildUserFragmentWarnings)
                                                                                                                .map(this::clearMDC)
                                                                                                                .collect(Collectors.toConcurrentMap(UserFragmentWarnings::getInstanceName,Function.identity())));
            wresult = submit.get();
            log.debug("finished fetching " + Vutils.millis(start));
        }
        return wresult;
    }
    /**
     * Same outcome as doStream but one fragment at a time on the calling thread, without the pool
     * or MDC handling.
     */
    private void doSingleThreaded(Map<String, UserFragment> fragmentMap) {
        for (String fragmentInstanceName : fragmentMap.keySet()) {
            UserFragmentWarnings userFragmentWarnings = buildUserFragmentWarnings(fragmentInstanceName);
            if (userFragmentWarnings.getUserFragment() != null) {
                fragmentMap.put(fragmentInstanceName,userFragmentWarnings.getUserFragment());
            }
            warnList.addAll(userFragmentWarnings.getWarnList());
        }
    }

    private String initMDC(String fragmentInstanceName) {
        if (MDCmap != null) MDC.setContextMap(MDCmap);
        return fragmentInstanceName;
    }
    private UserFragmentWarnings clearMDC(UserFragmentWarnings warnings) {
        // Clears the context so the pool thread does not keep this user's values when it later
        // runs other work.
        MDC.clear();
        return warnings;
    }
    /**
     * use {@link ScimClient} to retrieve a fragment of the given {@link User}
     * from the immediate endpoint for the given fragment instance name.
     *
     * @param fragmentInstanceName look up this endpoint using scim
     * @return wrapper holding the fragment, or no fragment if a problem occurs doing the lookup.
     *  In that situation a warning will be added to the wrapper's list of warnings
     */
    UserFragmentWarnings buildUserFragmentWarnings(String fragmentInstanceName) {
        String location = this.getExistingFragmentLocation(user,fragmentInstanceName);
        // For the exception types caught below, failures are recorded as warnings on this wrapper
        // instead of being thrown.
        UserFragmentWarnings userFragmentWarnings = new UserFragmentWarnings(fragmentInstanceName);

        if (location == null) {
            userFragmentWarnings.addWarning(new PipelineWarnException("local user " + user.toStringShort() + " cannot be refreshed.  meta.location does not exist for " + fragmentInstanceName));
        } else {
            try {
                long startTime = System.nanoTime();
                GenericScimResource result = null;
                try {
                    result = scimClient.retrieveGenericScimResource(location,fragmentInstanceName);
                } catch (PipelineException e) {
                    userFragmentWarnings.addWarning(new PipelineWarnException(user.toStringShort() + " cannot be refreshed from " + getLocation(fragmentInstanceName,location) + " " + e.getMessage()));
                }
                // Integer division truncates, e.g. 2,700,000 ns logs as 2 ms.
                log.debug("SCIM response received [{} ms]",(System.nanoTime() - startTime) / 1000 / 1000);
                userFragmentWarnings.setUserFragment(ScanClassifier.buildUserFragment(result,fragmentInstanceName));
            } catch (ResourceNotFoundException e) {
                userFragmentWarnings.addWarning(new PipelineWarnException(user.toStringShort() + " cannot be found on " + getLocation(fragmentInstanceName,location),e));
            } catch (URISyntaxException urie) {
                userFragmentWarnings.addWarning(new PipelineWarnException(user.toStringShort() + " cannot be resolved - invalid meta.location  " + getLocation(fragmentInstanceName,location),urie));
            } catch (PipelineException pe) {
                userFragmentWarnings.addWarning(new PipelineWarnException("user fragment " + user.toStringShort() + " is invalid and will be ignored " + getLocation(fragmentInstanceName,location)));
            } catch (ProcessingException pe) {
                userFragmentWarnings.addWarning(new PipelineWarnException(user.toStringShort() + " cannot be refreshed from " + getLocation(fragmentInstanceName,location)));
            } catch (ScimException e) {
                userFragmentWarnings.addWarning(new PipelineWarnException(user.toStringShort() + " cannot be refreshed from " + getLocation(fragmentInstanceName,location) + " caused by: " + e.getMessage()));
            }
        }
        return userFragmentWarnings;
    }
    /**
     * Formats a fragment name and location for messages, e.g. ("hr", "/Users/42") gives "[hr:
     * /Users/42]".
     */
    static String getLocation(String fragmentInstanceName,String location) {
        return "[" + fragmentInstanceName + ": " + location + "]";
    }

    /**
     * Logs nothing when there are no warnings; otherwise it logs each warning with its stack trace
     * under an empty message.
     */
    public void logWarnings() {
        if (warnList.size() > 0){
            log.warn("warnings found:");
            for (PipelineWarnException pipelineWarnException : warnList) {
                log.warn("",pipelineWarnException);
            }
        }
    }
    int getWarningCount(){
        return warnList.size();
    }
    

}
