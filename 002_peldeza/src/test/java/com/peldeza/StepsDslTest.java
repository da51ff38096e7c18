/*
 * Runs the steps DSL verbs through a test steps script that is copied into place before each test
 * and removed after it. The tests check the verbs' effects through scan results, stored fragments
 * and the outputlog the script prints. Each scan selects the script with the VERBS query
 * parameter; with save=true the scan writes, and without it the scan only previews. The first test
 * walks one hr user through three scans in a fixed order: save, then preview after the adsrc copy
 * drifts, then save again. Its later assertions depend on the state the earlier scans leave. The
 * second test checks that skip and a failing step stop only their own user.
 */
package com.peldeza;

import static org.assertj.core.api.Assertions.assertThat;

import com.peldeza.stepsdsl.UserFragment;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * S3: the steps DSL verbs, run from the test steps script stepsscripts/verbs.groovy, which prints
 * what each verb gives back.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class StepsDslTest extends ScanSupport {
    // Query part that restricts a scan to the verbs test script.
    private static final String VERBS = "scriptName=com.acme.test.verbs";
    private Path script;

    @Before
    public void addVerbsScript() {
        // installScript returns the installed path, which is kept so the After method removes the
        // same file.
        script = installScript("verbs.groovy", "com/acme/test/verbs.groovy");
    }

    @After
    public void removeVerbsScript() {
        removeScript(script);
    }

    @Test
    public void everyVerbDoesWhatItsStepSays() {
        postHrUser("s3-dora", "Dora", "Kim");
        // no match: createNewUser, then createNew creates the ad user
        Map<String, Object> created = resultFor(scan("?save=true&" + VERBS), "s3-dora");
        // The outputlog lists each verb's return value, one per line in the script's order; null
        // means nothing matched yet.
        assertThat((String) created.get("outputlog")).contains("matchFragment=null\npolicyMatch=null\ncreateNewUser=s3-dora");
        assertThat(previewAction(created, "createNew ad")).containsEntry("method", "POST");
        assertThat(fragmentUsers("adsrc", "s3-dora")).hasSize(1);
        // Kept to prove later that the preview scan leaves the stored ad fragment in place.
        String firstAdId = userFragmentRepo.findByUserNameAndInstanceName("s3-dora", "ad").getId();
        // the ad user changes on its service
        UserFragment adsrc = userFragmentRepo.findByUserNameAndInstanceName("s3-dora", "adsrc");
        // After this save, lookupAttached and refreshFragment should read back Drifted instead of
        // Dora.
        adsrc.getName().setGivenName("Drifted");
        userFragmentRepo.save(adsrc);

        // No save parameter, so this scan is a preview; the checks after the step list confirm it
        // wrote nothing.
        Map<String, Object> preview = resultFor(scan("?" + VERBS), "s3-dora");
        assertThat(preview.get("errorFree")).isEqualTo(true);
        assertThat((String) preview.get("outputlog")).contains("matchFragment=s3-dora\npolicyMatch=s3-dora\n" +
                "policyMatch(true)=s3-dora\nisChanged=false\nlookupAttached=Drifted\nlookupAttached(user)=Drifted\n" +
                "refreshFragment=Drifted\nrefreshFragment(user)=s3-dora\nrefreshAllFragments=s3-dora\n" +
                "toJson={\n  \"verb\" : \"toJson\"\n}");
        // Step names in order, each carrying the instance, user or flag its verb was given; the
        // two lookupAttached calls both name s3-dora ad.
        assertThat(stepNames(preview)).containsExactly("matchFragment", "policyMatch", "policyMatch overridePriorMatch",
                "isChanged", "lookupAttached s3-dora ad", "lookupAttached s3-dora ad", "createReplace ad",
                "refreshFragment s3-dora ad", "createReplace ad", "createReplace ad forceUpdate",
                "refreshFragment s3-dora ad", "refreshAllFragments s3-dora", "detach ad", "createNew ad");
        assertThat(steps(preview)).extracting(step -> step.get("finished")).containsOnly(true);
        // createReplace against the stored ad user: nothing to do; after refreshFragment: a replace
        List<Object> necessary = steps(preview).stream().filter(s -> s.get("previewAction") != null)
                .map(s -> ((Map) s.get("previewAction")).get("method") + " " + ((Map) s.get("previewAction")).get("actionNecessary"))
                .collect(Collectors.toList());
        // Only steps with a previewAction enter this list, so it has four entries rather than one
        // per step, in step order.
        assertThat(necessary).containsExactly("PUT false", "PUT true", "PUT true", "POST true");
        // adsrc is still drifted and the ad fragment keeps its id, so no preview step wrote.
        assertThat(userFragmentRepo.findByUserNameAndInstanceName("s3-dora", "adsrc").getName().getGivenName()).isEqualTo("Drifted");
        assertThat(userFragmentRepo.findByUserNameAndInstanceName("s3-dora", "ad").getId()).isEqualTo(firstAdId);

        // saved: the replace puts Dora back and detach drops the ad fragment; createNew is refused, as
        // the ad service holds a user of that userName still
        Map<String, Object> saved = resultFor(scan("?save=true&" + VERBS), "s3-dora");
        // errorFree is false because createNew was refused; the effects of the steps before it
        // still show below.
        assertThat(saved.get("errorFree")).isEqualTo(false);
        assertThat((String) ((Map) saved.get("pipelineException")).get("message")).contains("createNew ad", "already in use");
        List<Map<String, Object>> adUsers = fragmentUsers("adsrc", "s3-dora");
        // Exactly one ad user remains, and the replace has put its givenName back to Dora.
        assertThat(adUsers).hasSize(1);
        assertThat((Map) adUsers.get(0).get("name")).containsEntry("givenName", "Dora");
        // detach removed the stored ad fragment even though the ad service still holds the user.
        assertThat(userFragmentRepo.findByUserNameAndInstanceName("s3-dora", "ad")).isNull();
    }

    @Test
    public void skipAndAFailingStepEndTheScriptForThatUserOnly() {
        postHrUser("s3-skip", "Sam", "Skip");
        postHrUser("s3-skip-msg", "Sue", "Skip");
        postHrUser("s3-fail", "Fay", "Fail");
        // One saving scan covers all three users; each result is picked out by userName.
        List<Map<String, Object>> results = scan("?save=true&" + VERBS);

        Map<String, Object> skipped = resultFor(results, "s3-skip");
        assertThat(skipped.get("skipped")).isEqualTo(true);
        assertThat((List<String>) skipped.get("tags")).containsExactly("skipped");
        Map<String, Object> skippedWithMessage = resultFor(results, "s3-skip-msg");
        assertThat(skippedWithMessage.get("skipped")).isEqualTo(true);
        assertThat((String) skippedWithMessage.get("outputlog")).contains("skipped: asked to");
        assertThat(skippedWithMessage.get("scannedUserFragment")).isNull();

        Map<String, Object> failed = resultFor(results, "s3-fail");
        assertThat(failed.get("errorFree")).isEqualTo(false);
        assertThat((String) ((Map) failed.get("pipelineException")).get("message")).contains("createReplace hr");
        // The failing step is the only one recorded, and it is marked unfinished.
        assertThat(steps(failed)).hasSize(1);
        assertThat(steps(failed).get(0)).containsEntry("stepName", "createReplace hr").containsEntry("finished", false);

        // Neither skipping nor the failure left a stored user or hr fragment for these names.
        for (String userName : new String[]{"s3-skip", "s3-skip-msg", "s3-fail"}) {
            assertThat(autoUserRepo.findByUserName(userName)).isNull();
            assertThat(userFragmentRepo.findByUserNameAndInstanceName(userName, "hr")).isNull();
        }
    }
}
