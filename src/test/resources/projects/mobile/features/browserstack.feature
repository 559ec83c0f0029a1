Feature: BrowserStack

  Scenario: Steps on a BrowserStack device
    When I navigate to "$Pages::url(app.html)"
    And I click AppPage.greet
    Then AppPage.greeting text should be "Hello"
    When I press the back button
