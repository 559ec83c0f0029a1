Feature: Oracle

  Scenario: Rows in and out of the Oracle database
    When I fill the fruit table of the Oracle database
    Then the Oracle database gives back the fruits
    And an Oracle database with no server refuses the connection
