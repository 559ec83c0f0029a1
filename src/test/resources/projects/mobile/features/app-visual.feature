Feature: App visual

  Scenario: The app screen against its baseline
    When I prepare the app baseline
    And I compare the app screen with the baseline in LAYOUT mode
    And I compare the app screen with the baseline in IMAGE mode
    And I compare the app screen with the baseline in COMPARE mode
    And I save the app checkout
