Feature: Locators

  Scenario: Locators from the file
    When I navigate to "$Pages::url(index.html)"
    Then HomePage.title text should be "generic text"
    And LoginPage.firstFruit text should be "Apple"
    And LoginPage.box should be visible
