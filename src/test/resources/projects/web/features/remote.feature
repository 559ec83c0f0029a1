Feature: Remote

  Scenario: A page on a remote driver
    When I navigate to "$Pages::url(index.html)"
    Then I should be on HomePage
