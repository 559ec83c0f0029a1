Feature: Basket

  Scenario: Filling the basket
    Given I put 2 "apple" in the basket
    And I put 1 "pear" in the basket
    And I wait 1 seconds
    Then the basket holds 3 fruits
