/*
 * Holds the command-line options as static fields that JCommander fills in when it parses the
 * arguments, and static getters hand them to the rest of the program. Because every field is
 * static, one parse sets the values for the whole process, so parsing must run before any getter
 * is read. Positional arguments collect in one list: getDriverName returns its first entry and
 * getFeatureName its second. setDeviceId is the one setter, letting code replace the parsed device
 * id afterwards.
 */
package ta.entities;

import com.beust.jcommander.DynamicParameter;
import com.beust.jcommander.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ta.utilities.Configuration;

/**
 * Unwraps commands received from command line
 *
 */

public class AutomixArgs {

  @Parameter
  private static List<String> parameters = new ArrayList<String>();

  @Parameter(names = {"--help", "-h"}, description = "Shows an help of Cucumber TAF CLI parameters", help = true)
  private static boolean help;

  @Parameter(names = {"--web", "-w"}, description = "If this parameter is present then Appium will execute a browser test (Safari on iOS, Chrome on Android)")
  private static boolean web = false;

  /**
   * This stays null when the option is absent. setDeviceId can overwrite it later.
   */
  @Parameter(names = {"--udid", "-d"}, description = "Optional device adb/ios serial, has priority over env 'udid' and config file 'devid' vars")
  private static String deviceId = null;

  @Parameter(names = {"--no-stack-trace", "-t"}, description = "Hides the stack trace from the cucumber report")
  private static boolean noStackTrace = false;

  /**
   * The default comes from configuration when the class is initialized, so the config key decides
   * the value unless the flag is given. Any configured text other than "true" (case ignored)
   * parses to false.
   */
  @Parameter(names = {"--nojs", "-n"}, description = "Disables javascript executor, usefull with native applications")
  private static boolean nojs = Boolean.parseBoolean(Configuration.get("javascript.disabled", "false"));

  @Parameter(names = {"--pt-instance", "-pti"}, description = "Create a run on PractiTest for the given test instance")
  private static String practiTestInstanceId;

  @Parameter(names = {"--light-report", "-l"}, description = "Groups ExtentReport steps, refer to the documentation for a more in-depth explanation")
  private static boolean lightReport = false;

  @Parameter(names = {"--hide-request-data", "-r"}, description = "Hides JSON/XML data from the ExtentReport")
  private static boolean hideRequestData = false;

  /**
   * Each "-Dkey=value" token adds one map entry. For example "-Denv=qa" stores key env with value
   * qa, and a repeated key keeps the last value.
   */
  @DynamicParameter(names = "-D", description = "Key -> Value parameters")
  private static Map<String, String> dynamicParams = new HashMap<>();

  /**
   * --encrypt and --decrypt are two separate booleans, read through isEncrypt and isDecrypt.
   */
  @Parameter(names = "--encrypt", description = "If it should encrypt the specified file with the passed secret key. Default is decrypt")
  private static boolean encrypt = false;

  @Parameter(names = "--decrypt", description = "If it should encrypt the specified file with the passed secret key. Default is decrypt")
  private static boolean decrypt = false;

  @Parameter(names = "--feature-list", description = "Generate a features list based on cucumber.options and exit")
  private static boolean isOnlyFeaturesList = false;

  @Parameter(names = "--use-proxy", description = "Use proxy by getting the configuration from config.properties")
  private static boolean useProxy = false;

  @Parameter(names = "--auth-proxy", description = "Configure proxy authentication")
  private static boolean authProxy = false;

  /**
   * variableArity makes this option take the tokens after it until the next option. The field
   * stays null, not empty, when the option is absent.
   */
  @Parameter(names = "--tags", description = "Set filter for scenarios based on tag expression", variableArity = true)
  private static List<String> tags = null;

  @Parameter(names = {"--no-app", "-na"}, description = "Starts the mobile test without opening an app")
  private static boolean noApp = false;

  @Parameter(names = {"--no-screenshots", "-ns"}, description = "Disable all the screenshots")
  private static boolean noScreenshots = false;

  @Parameter(names = {"--ordered-features", "-of"}, description = "Orders the features alphabetically based on the file name before executing them")
  private static boolean orderedFeatures = false;

  /**
   * Absent means null, and isUseExistingExtentJson treats null as "start a new report".
   */
  @Parameter(names = {"--extent-json", "-ej"}, description = "Use the given extent json to keep appending report data. The file must be located in a folder", arity = 1)
  private static String extentJson;

  @Parameter(names = {"--app-activity", "-aa"}, description = "The android app activity to be used with the driver", arity = 1)
  private static String appActivity;

  @Parameter(names = {"--app-package", "-ap"}, description = "The android app package to be used with the driver", arity = 1)
  private static String appPackage;

  @Parameter(names = {"--app-wait-activity", "-awa"}, description = "The android app activity to be awaited", arity = 1)
  private static String appWaitActivity;

  @Parameter(names = {"--app-wait-package", "-awp"}, description = "The android app package to be awaited", arity = 1)
  private static String appWaitPackage;

  @Parameter(names = {"--app-bundle-id", "-abi"}, description = "The iOS app bundle id to be used", arity = 1)
  private static String appBundleId;


  public static List<String> getParameters() {
    return parameters;
  }

  public static String getDeviceId() {
    return deviceId;
  }

  public static boolean isHelp() {
    return help;
  }

  public static String getPractiTestInstanceId() {
    return practiTestInstanceId;
  }

  public static boolean isNoStackTrace() {
    return noStackTrace;
  }

  public static boolean isWeb() {
    return web;
  }

  public static boolean isNoApp() {
    return noApp;
  }

  public static boolean isJsDisabled() {
    return nojs;
  }

  public static boolean isLightReport() {
    return lightReport;
  }

  public static boolean isRequestDataHidden() {
    return hideRequestData;
  }

  /**
   * Returns null when no positional argument was given. With positionals android, login it returns
   * android.
   */
  public static String getDriverName() {
    return parameters.isEmpty() ? null : parameters.get(0);
  }

  /**
   * Needs at least two positionals and returns null otherwise. With android, login it returns
   * login, and with android alone it returns null.
   */
  public static String getFeatureName() {
    return parameters.size() < 2 ? null : parameters.get(1);
  }

  public static boolean isEncrypt() {
    return encrypt;
  }

  public static boolean isDecrypt() {
    return decrypt;
  }

  public static boolean isNoScreenshots() {
    return noScreenshots;
  }

  public static boolean isOnlyFeaturesList() {
    return isOnlyFeaturesList;
  }

  /**
   * Returns the backing map itself, so changes a caller makes are seen by every later reader.
   */
  public static Map<String, String> getDynamicParams() {
    return dynamicParams;
  }

  public static boolean useProxy() {
    return useProxy;
  }

  public static boolean authProxy() {
    return authProxy;
  }

  public static boolean isOrderedFeatures() {
    return orderedFeatures;
  }

  public static List<String> getTags() {
    return tags;
  }

  /**
   * Derived only from whether --extent-json supplied a path.
   */
  public static boolean isUseExistingExtentJson() {
    return extentJson != null;
  }

  public static String getExtentJson() {
    return extentJson;
  }

  public static String getAppActivity() {
    return appActivity;
  }

  public static String getAppPackage() {
    return appPackage;
  }

  public static String getAppWaitActivity() {
    return appWaitActivity;
  }

  public static String getAppWaitPackage() {
    return appWaitPackage;
  }

  public static String getAppBundleId() {
    return appBundleId;
  }

  /**
   * Overwrites the parsed or default value for the whole process, since the field is static.
   */
  public static void setDeviceId(String deviceId) {
    AutomixArgs.deviceId = deviceId;
  }

}
