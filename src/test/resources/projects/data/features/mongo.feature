Feature: Mongo

  Scenario: Locators from MongoDB
    When I download the locators from MongoDB
    Then the Mongo locators fill the page elements
