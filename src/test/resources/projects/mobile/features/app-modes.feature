Feature: App modes

  Scenario: TEXT of the changed screen
    When I prepare the app baseline
    And I compare the app screen with the baseline in TEXT mode

  Scenario: LAYOUT of the changed screen
    When I prepare the app baseline
    And I compare the app screen with the baseline in LAYOUT mode

  Scenario: IMAGE of the changed screen
    When I prepare the app baseline
    And I compare the app screen with the baseline in IMAGE mode
