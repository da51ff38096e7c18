package com.peldeza.stepsdsl;

import com.peldeza.persistence.domain.User;
import com.peldeza.settings.ApplicationSettings;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent holder: every setter returns this. The client and pool must be set before a refresh. With
 * a non-empty fragment map and no pool, refreshFragments ends in an IllegalArgumentException.
 */
public class RefreshDriver {
    private static final Logger log = LoggerFactory.getLogger(RefreshDriver.class);

    private User user;
    private String target;
    private ScimServiceManager scimServiceManager;
    private JaxRsScimClient jaxRsScimClient;
    private ForkJoinPool fragmentForkJoinPool;
    private        ApplicationSettings                   applicationSettings;

    public RefreshDriver(User user) {
        this.user = user;
    }

    /**
     * Refreshes all fragments of the target user to the latest information
     * available from immediate subscription providers
     *
     * @return {@link List} of return warnings.  Return of any warnings indicates a problem with the
     *         refresh.
     */
    public List<PipelineWarnException> refreshFragments() {
        long start = System.nanoTime();
        RefreshFragments processBuildUserFragments = new RefreshFragments(user,jaxRsScimClient,fragmentForkJoinPool);
        processBuildUserFragments.doStep();
        // Integer division turns nanoseconds into whole milliseconds, e.g. 2,750,000 ns becomes 2
        // ms.
        log.debug("user refresh complete [{} ms]",(System.nanoTime() - start) / 1000 / 1000);
        return processBuildUserFragments.getWarnList();
    }

    /**
     * Refresh only the target user fragment to the latest information available from
     * the immediate subscription endpoint
     *
     * @return user - same as user provided to this instance of {@link RefreshDriver}
     * but with only the target fragment updated
     * @throws PipelineWarnException the first warning produced if the target fragment
     *                               could not be refreshed
     */
    public User refreshTarget()  throws PipelineWarnException {

        RefreshFragments processBuildUserFragment = new RefreshFragments(user,jaxRsScimClient,fragmentForkJoinPool);
        // Requires target to be set. The fragment is fetched again from its stored meta.location.
        UserFragmentWarnings result = processBuildUserFragment.buildUserFragmentWarnings(target);
        // The stored fragment is replaced only on a clean refresh. With any warning, the user's
        // fragment map is left unchanged.
        if (result.getWarnList().size() == 0){
            user.getFragment().put(target,result.getUserFragment());
        } else {
            // Only the first warning is thrown; any further warnings are dropped.
            throw result.getWarnList().get(0);  //todo review throwing exception here when we already have warnings.
        }
        return user;
    }

    /**
     * Does not change the user. Returns null when no location is stored or the endpoint reports
     * the resource as not found. Other failures become PipelineException.
     */
    public UserFragment lookupAttached() throws PipelineException{
        UserFragment attachedUserFragment = null;
        String existingFragmentLocation = getExistingFragmentLocation(user,target);
        if (existingFragmentLocation != null){
            try {
                GenericScimResource scimResource = jaxRsScimClient.retrieveGenericScimResource(existingFragmentLocation,target);
                attachedUserFragment = ScanClassifier.buildUserFragment(scimResource,target);
            } catch (URISyntaxException e) {
                throw new PipelineException(user.toStringShort() + " cannot be resolved - invalid meta.location  " + RefreshFragments.getLocation(target,existingFragmentLocation));
            } catch (ResourceNotFoundException rnf) {
                //returns null if no existing user is found
            } catch (ScimException e) {
                throw new PipelineException(user.toStringShort() + " cannot be refreshed from " + RefreshFragments.getLocation(target,existingFragmentLocation) + " caused by: " + e.getMessage(),e);
            }
        }
        return attachedUserFragment;
    }
    /**
     * Null-safe through the fragment map, the target entry and its meta. Any missing link gives
     * null.
     */
    private String getExistingFragmentLocation(User existingUser,String target){
        String retval = null;
        if (existingUser.getFragment() != null && existingUser.getFragment().get(target) != null){
            if (existingUser.getFragment().get(target).getMeta() != null){
                retval = existingUser.getFragment().get(target).getMeta().getLocation();
            }
        }
        return retval;
    }
    public User getUser() {
        return user;
    }

    public RefreshDriver setUser(User user) {
        this.user = user;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public RefreshDriver setTarget(String target) {
        this.target = target;
        return this;
    }

    /**
     * Also replaces any client set earlier through setJaxRsScimClient, so whichever setter runs
     * last decides the client.
     */
    public RefreshDriver setScimServiceManager(ScimServiceManager scimServiceManager) {
        this.scimServiceManager = scimServiceManager;
        jaxRsScimClient = new JaxRsScimClient(scimServiceManager);
        return this;
    }

    public RefreshDriver setJaxRsScimClient(JaxRsScimClient jaxRsScimClient) {
        this.jaxRsScimClient = jaxRsScimClient;
        return this;
    }

    public RefreshDriver setFragmentForkJoinPool(ForkJoinPool fragmentForkJoinPool) {
        this.fragmentForkJoinPool = fragmentForkJoinPool;
        return this;
    }

    public RefreshDriver setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
        return this;
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }
}
