Feature: Desktop

  Scenario: Desktop session and top level windows
    When I open the desktop session
    And I attach to the top level window "Calculator"
    Then I should be on SecondPage
    When I attach to the top level window 777
    Then I should be on HomePage
