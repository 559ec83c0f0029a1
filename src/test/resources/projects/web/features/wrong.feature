Feature: Wrong

  Scenario: A wrong expectation
    When I navigate to "$Pages::url(index.html)"
    Then HomePage.title text should be "Goodbye"
