Feature: App visual

  Scenario: The app screen against its baseline
    When I compare the app screen with the baseline in LAYOUT mode
    And I compare the app screen with the baseline in IMAGE mode
    And I compare the app screen with the baseline in COMPARE mode
    And I save the app checkout
