/*
 * AttributeServiceTest exercises AttributeService against a fresh temporary copy of the test
 * policy folder, so a test can add or delete Groovy files and reload without touching the
 * resources or the other tests. It checks which steps scripts, match classes and attribute classes
 * load, how targets are entitled and users made from fragments, and how compile and runtime
 * failures surface. Those failures appear as PolicyCompileException, PolicyExecutionException or
 * PipelineTerminateException.
 */
package com.peldeza.attributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.peldeza.persistence.domain.User;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.PipelineTerminateException;
import com.peldeza.stepsdsl.UserFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

/**
 * The policy engine on the small policy folder under test resources "policy".
 */
public class AttributeServiceTest {

    private Path groovyHome;
    private AttributeService attributeService;

    @Before
    public void loadTestPolicy() throws Exception {
        // A new temp directory for each test. Tests write Broken.groovy and Failing.groovy into
        // it, and a shared folder would let one test's file break another test's load.
        groovyHome = Files.createTempDirectory("policy");
        FileSystemUtils.copyRecursively(Paths.get(getClass().getResource("/policy").toURI()).toFile(), groovyHome.toFile());
        ApplicationSettings settings = new ApplicationSettings();
        settings.setGroovyHome(groovyHome.toString());
        // No reload is called before the first test's queries, so the service is usable straight
        // after construction.
        attributeService = new AttributeService(new ScriptRunner(settings));
    }

    @Test
    public void policyClassesAreFoundAndRunByTarget() throws Exception {
        assertThat(attributeService.getGroovyStepsScriptNames()).containsExactly("com.acme.test.steps");
        assertThat(attributeService.getStepsScript("com.acme.test.steps")).isNotNull();
        assertThat(attributeService.getStepsScript("com.acme.test.unknown")).isNull();
        assertThat(attributeService.getGroovyMatchClassMap()).containsOnlyKeys("com.acme.test.TestMatch");
        assertThat(attributeService.getGroovyClassMap()).containsOnlyKeys("com.acme.test.TestAttributes");

        User user = new User();
        user.setUserName("bob");
        Map<String, Object> crm = attributeService.getGeneratedObjectAttributesWithExceptions(user, "crm");
        // Title is present with a null value: an attribute that comes out null is kept as a key,
        // not dropped.
        assertThat(crm).containsEntry("login", "BOB").containsEntry("title", null);
        Map<String, Throwable> errors = new HashMap<>();
        assertThat(attributeService.getEntitledTargets(user, errors)).containsExactly("crm");
        // Entitlement failures are collected into the passed map, keyed by class and method name,
        // instead of being thrown, and the failing method does not stop crm from being entitled.
        assertThat(errors).containsOnlyKeys("com.acme.test.TestAttributes.failing");

        UserFragment crmFragment = fragment("crm", "bob");
        assertThat(attributeService.getQdslMatchExpression(crmFragment).toString()).isEqualTo("user.userName = bob");
        assertThat(attributeService.getJongoMatchExpression(crmFragment)).isEqualTo("{instanceName: 'ad'}");
        assertThat(attributeService.getNewUser(crmFragment).getUserName()).isEqualTo("bob");
        assertThat(attributeService.getNewUser(fragment("crm", "nobody"))).isNull();

        UserFragment hrFragment = fragment("hr", "bob");
        // For hr both calls give null rather than throwing, the same result as for a crm fragment
        // whose user is nobody.
        assertThat(attributeService.getQdslMatchExpression(hrFragment)).isNull();
        assertThat(attributeService.getNewUser(hrFragment)).isNull();
    }

    @Test
    public void throwingClosureIsAPolicyExecutionException() {
        User user = new User();
        user.setUserName("bob");
        try {
            attributeService.getGeneratedObjectAttributesWithExceptions(user, "broken");
            fail("a closure that throws must fail the attributes");
        } catch (PolicyExecutionException e) {
            assertThat(e.getScriptErrorCount()).isEqualTo(1);
        }
        // The same broken target gives an empty map from generateObjectAttributes, where the
        // WithExceptions variant threw with one script error.
        assertThat(attributeService.generateObjectAttributes(user, "broken", new HashMap<>())).isEmpty();
    }

    @Test
    public void fileThatDoesNotCompileIsReportedWhileTheOthersLoad() throws Exception {
        Path broken = groovyHome.resolve("com/acme/test/Broken.groovy");
        // The body ends in "def x =", which does not compile; the file sits in the same package
        // folder as the working policy classes.
        Files.write(broken, "package com.acme.test\nclass Broken { def x = }\n".getBytes());
        attributeService.reload();

        // Compile errors are keyed by the file's full path, and the rest of the policy still loads
        // beside the broken file.
        assertThat(attributeService.getCompileTimeErrors()).containsOnlyKeys(broken.toString());
        assertThat(attributeService.getGroovyStepsScriptNames()).containsExactly("com.acme.test.steps");
        assertThat(attributeService.getGroovyClassMap()).containsOnlyKeys("com.acme.test.TestAttributes");
        try {
            attributeService.checkCompileTimeErrors();
            fail("compile errors must be reported");
        } catch (PolicyCompileException e) {
            assertThat(e.getScriptErrorList()).containsOnlyKeys(broken.toString());
        }
        try {
            // A fragment that made a user before now fails with the compile error instead of
            // making bob.
            attributeService.getNewUser(fragment("crm", "bob"));
            fail("a policy that does not compile must not make users");
        } catch (PolicyCompileException expected) {
            // the compile error stops the NewUser method
        }

        Files.delete(broken);
        attributeService.reload();
        // Deleting the file and reloading clears the errors, so this check returns without
        // throwing.
        attributeService.checkCompileTimeErrors();
    }

    @Test
    public void throwingPolicyMethodTerminatesNamingIt() throws Exception {
        // A NewUser method for target erp whose body always throws.
        Files.write(groovyHome.resolve("com/acme/test/Failing.groovy"),
                    ("package com.acme.test\n"
                     + "class Failing {\n"
                     + "  @com.peldeza.attributes.NewUser(target = 'erp')\n"
                     + "  com.peldeza.persistence.domain.User make(com.peldeza.stepsdsl.UserFragment f) { throw new IllegalStateException('no') }\n"
                     + "}\n").getBytes());
        attributeService.reload();
        try {
            attributeService.getNewUser(fragment("erp", "bob"));
            fail("a NewUser method that throws must terminate");
        } catch (PipelineTerminateException e) {
            // The termination message names the throwing method as class name plus method name.
            assertThat(e.getMessage()).contains("com.acme.test.Failing.make");
        }
    }

    /**
     * Sets only instanceName and userName; every other field of the fragment stays null.
     */
    private static UserFragment fragment(String instanceName, String userName) {
        UserFragment fragment = new UserFragment();
        fragment.setInstanceName(instanceName);
        fragment.setUserName(userName);
        return fragment;
    }
}
