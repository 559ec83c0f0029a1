Feature: Drivers

  Scenario: A second driver and back
    When I navigate to "$Pages::url(index.html)"
    And I wait 1 seconds
    And I switch driver to "CHROME" as "second"
    And I navigate to "$Pages::url(second.html)"
    Then I should be on SecondPage
    When I switch driver to "startDriver"
    Then I should be on HomePage
