Feature: App

  Scenario: The application page
    Then I should be on HomePage
    And HomePage.title text should be "Welcome Home"
