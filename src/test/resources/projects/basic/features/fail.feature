Feature: Wrong basket

  Scenario: Counting wrong
    Given I put 2 "apple" in the basket
    Then the basket holds 5 fruits
    And I put 1 "pear" in the basket
