Feature: Broken

  Scenario: A failing check
    Given I put 1 "apple" in the basket
    Then the basket holds 4 fruits
