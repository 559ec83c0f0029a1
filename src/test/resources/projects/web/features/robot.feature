Feature: Robot

  Scenario: Typing and pasting into the focused field
    When I navigate to "$Pages::url(index.html)"
    And I type "ada" with the robot in HomePage.typed
    Then HomePage.typed holds "ada"
    When I paste "grace" with the robot in HomePage.typed
    Then HomePage.typed holds "adagrace"
