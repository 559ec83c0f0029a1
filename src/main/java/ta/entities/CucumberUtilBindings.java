/*
 * Static hooks, each marked by an event annotation, that merge extra report output into the
 * Cucumber JSON before the report is built, clear test output folders after the main run, and
 * package an HTML failure page into a zip when a run fails.
 */
package ta.entities;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import ta.annotations.events.AfterMain;
import ta.annotations.events.BeforeReportCreation;
import ta.annotations.events.OnAnyFailure;
import ta.entities.constants.FailCodes;
import ta.formatters.ReportFormatter;

public class CucumberUtilBindings {
  @BeforeReportCreation
  private static void beforeReport() {
    // Merges only when Cucumber JSON output exists; an IO error is printed rather than rethrown.
    if (Util.cucumberOutputExists()) {
      try {
        Util.addAdditionalOutputToCucumberJson(ReportFormatter.getAdditionalCucumberOutput());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @AfterMain
  private static void afterMainBinding() {
    Util.deleteFolderFiles("test-output");
    Util.deleteTestFolders();
  }

  @OnAnyFailure
  private static void onAnyFailure(Throwable e, int failCode) {
    String failMessage = "Failed execution: <b>" + FailCodes.nameFromCode(failCode) + "</b><br>";

    // A driver failure also gets the exception message and stack trace
    if(failCode == FailCodes.DRIVER_FAILURE) {
      // String.valueOf turns a null message into the text null, and each stack frame goes on its
      // own indented HTML line.
      failMessage += "<br>" +
          String.valueOf(e.getMessage())
              .replace("\n", "<br>") + "<br>" +
          Arrays
              .stream(e.getStackTrace())
              .map(Object::toString)
              .collect(Collectors.joining("<br>&emsp;"));
    }
    try {
      Util.generateFailHtmlZip(failMessage);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }
}
