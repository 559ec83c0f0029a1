Feature: Screens

  Scenario: Screenshots of each step unless disabled
    When I navigate to "$Pages::url(index.html)"
    Then I should be on HomePage
    When I do something without a screenshot
    And I do something quietly
