Feature: Logs

  Scenario: Logging from a user step
    When I log to the report
    And I replace "AUTOMIX_BANNER" in the report with "banner-from-step"

  Scenario: Logging an error
    When I log an error to the report
