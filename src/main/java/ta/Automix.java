/*
 * Parses the command line into the static state of AutomixArgs, then picks a mode: help, encrypt
 * or decrypt, a features list, or a full run. A full run needs a driver name and turns any tags
 * into the cucumber.options system property. It then runs the BeforeMain methods, runs CommonTest
 * through TestNG, runs the AfterMain methods, and exits with TestNG's status, or with NO_EXECUTION
 * when no feature ran.
 */
package ta;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.TestNG;

import ta.annotations.events.AfterMain;
import ta.annotations.events.BeforeMain;
import ta.common.CommonTest;
import ta.common.ScenarioListGenerator;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.entities.constants.FailCodes;
import ta.utilities.FileEncrypterDecrypter;
import ta.utilities.ReflectionUtils;

/**
 * Command line start of Automix: automix DRIVER [FEATURE] [options]
 */
public class Automix {

    private static final Logger LOG = LoggerFactory.getLogger(Automix.class);

    /**
     * Runs one class as the only test class, with TestNG's default listeners off, and returns the
     * runner so the caller can read getStatus.
     */
    private static TestNG runTestNG(Class<?> testClass) {
        TestNG testNG = new TestNG();
        testNG.setTestClasses(new Class[] { testClass });
        testNG.setUseDefaultListeners(false);
        testNG.run();
        return testNG;
    }

    public static void main(String[] args) throws Throwable {
        // expandAtSign(false) keeps arguments that start with @ as plain values instead of reading
        // them as argument files.
        JCommander commander = JCommander.newBuilder().addObject(new AutomixArgs()).programName("automix")
                .expandAtSign(false).build();
        try {
            commander.parse(args);
            // Each value in AutomixArgs.getParameters() that starts with "-" is rejected as an
            // unknown option, the same way as a parse error.
            for (String parameter : AutomixArgs.getParameters()) {
                if (parameter.startsWith("-")) {
                    throw new ParameterException("Unknown option: " + parameter);
                }
            }
        } catch (ParameterException e) {
            LOG.error(e.getMessage());
            commander.usage();
            Util.handleAutomixFailure(FailCodes.WRONG_ARGUMENTS, e);
        }

        if (AutomixArgs.isHelp()) {
            commander.usage();
            System.exit(FailCodes.NO_FAILURE);
        }

        if (AutomixArgs.isEncrypt() || AutomixArgs.isDecrypt()) {
            FileEncrypterDecrypter.encryptOrDecrypt();
        }

        if (AutomixArgs.isOnlyFeaturesList()) {
            runTestNG(ScenarioListGenerator.class);
            System.exit(FailCodes.NO_FAILURE);
        }

        if (AutomixArgs.getDriverName() == null) {
            LOG.error("The driver name is missing");
            commander.usage();
            Util.handleAutomixFailure(FailCodes.WRONG_ARGUMENTS, new ParameterException("The driver name is missing"));
        }

        if (AutomixArgs.getTags() != null) {
            // Tags are joined with spaces inside single quotes, so ["@smoke", "and", "not",
            // "@wip"] gives --tags '@smoke and not @wip'.
            System.setProperty("cucumber.options", "--tags '" + String.join(" ", AutomixArgs.getTags()) + "'");
        }

        ReflectionUtils.executeEveryMethodAnnotatedWith(BeforeMain.class);
        TestNG testNG = null;
        try {
            testNG = runTestNG(CommonTest.class);
        } catch (Throwable e) {
            LOG.error("Cucumber crashed", e);
            Util.handleAutomixFailure(FailCodes.CUCUMBER_CRASH_FAILURE, e);
        }
        ReflectionUtils.executeEveryMethodAnnotatedWith(AfterMain.class);

        // This check comes after the AfterMain methods, so those methods run even when nothing was
        // executed.
        if (CommonTest.getRunnedFeature() == 0) {
            LOG.error("No scenario was run");
            System.exit(FailCodes.NO_EXECUTION);
        }
        LOG.info("Run finished with TestNG status {}", testNG.getStatus());
        System.exit(testNG.getStatus());
    }
}
